/*
 * Keeps the address book's contacts in one list that lookups, edits, toXML and load all work on;
 * the mutating methods and toXML are synchronized on the book, while the lookups and
 * getContactList are not. The nested Provider builds a separate Addressbook from the server's XML,
 * and load then copies it into the live book, turning on uploads only when that copy was readable.
 * toXML writes the same shape back, and only ExtendedContact entries are ever written.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.android.util.StringUtils;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.Map;

import org.jivesoftware.smackx.packet.PrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The user's personal address book. It is kept as private XML on the XMPP server (XEP-0049):
 * a contact element per entry, its fields as attributes, its JIDs and numbers as child elements.
 */
public class Addressbook implements PrivateData {

    public static final String ELEMENT_NAME = "addressbook";
    public static final String NAMESPACE = "storage:addressbook";

    /**
     * Id 0 of the favorites group; getGroups numbers the named groups from 1, so the two never
     * collide.
     */
    static final int FAVORITES_GROUP_ID = 0;

    private final ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
    private final Group favorites = new Group(this, FAVORITES_GROUP_ID, "favorites");
    /**
     * Set once the book was read from the server, so that an upload can't replace a stored book
     * that this client couldn't read.
     */
    private boolean loaded;
    /** False for a stored book with content this client doesn't know. */
    private boolean readable = true;

    public ArrayList<AbstractContact> getContactList() {
        return contacts;
    }

    /**
     * Matches any of a contact's JIDs ignoring case and stops at the first hit, so each contact
     * appears at most once in the result.
     */
    public ArrayList<ExtendedContact> getContactsByJid(String jid) {
        ArrayList<ExtendedContact> result = new ArrayList<ExtendedContact>();
        for (AbstractContact contact : contacts) {
            if (contact instanceof ExtendedContact) {
                for (String contactJid : ((ExtendedContact) contact).getJidList()) {
                    if (contactJid.equalsIgnoreCase(jid)) {
                        result.add((ExtendedContact) contact);
                        break;
                    }
                }
            }
        }
        return result;
    }

    public ExtendedContact getContactById(int id) {
        for (AbstractContact contact : contacts) {
            if (contact instanceof ExtendedContact && contact.getId() == id) {
                return (ExtendedContact) contact;
            }
        }
        return null;
    }

    public ExtendedContact getContactByNumber(String number) {
        for (AbstractContact contact : contacts) {
            if (contact instanceof ExtendedContact) {
                for (Communication communication : ((ExtendedContact) contact).getAllNumbers()) {
                    // Each contact's numbers from getAllNumbers are compared with
                    // StringUtils.isPhoneMatch, and the first contact with a match is returned.
                    if (StringUtils.isPhoneMatch(number, communication.getNumber())) {
                        return (ExtendedContact) contact;
                    }
                }
            }
        }
        return null;
    }

    public Group getFavorites() {
        return favorites;
    }

    /**
     * The groups named by the contacts' group ids, numbered from 1 in the order they appear.
     */
    public ArrayList<Group> getGroups() {
        ArrayList<Group> groups = new ArrayList<Group>();
        ArrayList<String> names = new ArrayList<String>();
        // Group names are compared exactly, and the id is the list size after adding: group ids
        // "work", "home", "work" give Group 1 "work" and Group 2 "home".
        for (AbstractContact contact : contacts) {
            if (contact instanceof ExtendedContact) {
                String name = ((ExtendedContact) contact).getGroupId();
                if (!StringUtils.isEmpty(name) && !names.contains(name)) {
                    names.add(name);
                    groups.add(new Group(this, names.size(), name));
                }
            }
        }
        return groups;
    }

    /**
     * Adds the contact, or replaces the one with its id. A new contact (id -1) gets the next free
     * id.
     */
    public synchronized void updateContact(ExtendedContact contact) {
        // A negative id marks a new contact: it gets one more than the highest id held, so the
        // first contact of an empty book gets 1. A contact with an id replaces the stored one, or
        // is simply added if none has that id.
        if (contact.getId() < 0) {
            int maxId = 0;
            for (AbstractContact stored : contacts) {
                maxId = Math.max(maxId, stored.getId());
            }
            contact.setId(maxId + 1);
        } else {
            removeContact(contact);
        }
        contacts.add(contact);
    }

    public synchronized void removeContact(ExtendedContact contact) {
        // Found by id rather than by identity, so a different object with the same id removes the
        // stored entry.
        ExtendedContact stored = getContactById(contact.getId());
        if (stored != null) {
            contacts.remove(stored);
        }
    }

    /**
     * Takes every contact out of the group; the group goes with its last contact.
     */
    public void removeGroup(Group group) {
        for (ExtendedContact contact : group.getContacts()) {
            group.removeContact(contact);
        }
    }

    public boolean canUploadAddressBook() {
        return loaded;
    }

    /**
     * Replaces the contacts with those read from the server; uploads are allowed from now on
     * unless the stored book was unreadable.
     */
    public synchronized void load(Addressbook stored) {
        contacts.clear();
        if (stored != null) {
            contacts.addAll(stored.contacts);
        }
        // A null stored book counts as an empty but readable one, so uploads are allowed; a book
        // the Provider marked unreadable keeps uploads blocked while its readable part is still
        // copied in.
        loaded = stored == null || stored.readable;
    }

    public void clear() {
        contacts.clear();
        // Resetting loaded blocks uploads until the next load.
        loaded = false;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public synchronized String toXML() {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
        for (AbstractContact abstractContact : contacts) {
            if (!(abstractContact instanceof ExtendedContact)) {
                continue;
            }
            ExtendedContact contact = (ExtendedContact) abstractContact;
            // Every contact element carries id, favorite and active, then each extra field as an
            // attribute of the same name.
            xml.append("<contact id=\"").append(contact.getId()).append("\" favorite=\"").append(contact.isFavorite())
                    .append("\" active=\"").append(contact.isActive()).append('"');
            for (Map.Entry<String, String> field : contact.getFields().entrySet()) {
                xml.append(' ').append(field.getKey()).append("=\"").append(escape(field.getValue())).append('"');
            }
            xml.append('>');
            for (String jid : contact.getJidList()) {
                xml.append("<jid>").append(escape(jid)).append("</jid>");
            }
            // Numbers are written grouped in the order of NUMBER_TYPES, and only types listed
            // there are written at all; pins appear only when set.
            for (String type : ExtendedContact.NUMBER_TYPES) {
                for (Communication number : contact.getNumbers(type)) {
                    xml.append("<number type=\"").append(type).append('"');
                    if (number.getPin1() != null) {
                        xml.append(" pin1=\"").append(escape(number.getPin1())).append('"');
                    }
                    if (number.getPin2() != null) {
                        xml.append(" pin2=\"").append(escape(number.getPin2())).append('"');
                    }
                    xml.append('>').append(escape(number.getNumber())).append("</number>");
                }
            }
            xml.append("</contact>");
        }
        xml.append("</").append(ELEMENT_NAME).append('>');
        return xml.toString();
    }

    private static String escape(String text) {
        return org.jivesoftware.smack.util.StringUtils.escapeForXML(text);
    }

    /**
     * Reads the stored address book. A book with an element or value this client doesn't know is
     * read as far as it goes and marked unreadable, so that it is never replaced by an upload.
     */
    public static class Provider implements PrivateDataProvider {

        @Override
        public PrivateData parsePrivateData(XmlPullParser parser) throws Exception {
            Addressbook book = new Addressbook();
            ExtendedContact contact = null;
            // Depth of the addressbook element itself; only its direct contact children count, and
            // the end tag at this depth ends the parse.
            int depth = parser.getDepth();
            while (true) {
                int event = parser.next();
                // Checking depth, not name, keeps the end tag of a nested element from ending the
                // parse early.
                if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    return book;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                try {
                    if ("contact".equals(name) && parser.getDepth() == depth + 1) {
                        contact = new ExtendedContact();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            if ("id".equals(key)) {
                                // A non-numeric id throws here, and the catch below marks the book
                                // unreadable.
                                contact.setId(Integer.parseInt(value));
                            } else if ("favorite".equals(key)) {
                                contact.setFavorite(Boolean.parseBoolean(value));
                            } else if ("active".equals(key)) {
                                contact.setActive(Boolean.parseBoolean(value));
                            } else {
                                // Attributes other than id, favorite and active are kept as
                                // fields, so toXML writes them back unchanged.
                                contact.setField(key, value);
                            }
                        }
                        book.contacts.add(contact);
                    } else if ("jid".equals(name) && contact != null) {
                        // nextText moves the parser to the jid's end tag, so the loop never sees
                        // that end tag.
                        contact.addJid(parser.nextText());
                    } else if ("number".equals(name) && contact != null
                            && contact.getNumbers(parser.getAttributeValue("", "type")) != null) {
                        ArrayList<Communication> list = contact.getNumbers(parser.getAttributeValue("", "type"));
                        String pin1 = parser.getAttributeValue("", "pin1");
                        String pin2 = parser.getAttributeValue("", "pin2");
                        list.add(new Communication(parser.nextText(), pin1, pin2));
                    } else {
                        // Any other element lands here: a contact below the top level, a jid or
                        // number before the first contact, or a number of a type getNumbers
                        // doesn't know. Reading goes on, but the book can no longer be uploaded.
                        book.readable = false;
                    }
                } catch (Exception e) {
                    // A parse failure within one element only marks the book unreadable; the loop
                    // then continues with the next event.
                    book.readable = false;
                }
            }
        }
    }
}
