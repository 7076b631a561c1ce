/*
 * Turns the app's contact sources into names, initials and directory data. The sources are address
 * book entries, XMPP buddies, XSI directory and call log entries, the user's own profile, and
 * group chat occupants. Most methods pick the source by its runtime type and then hand its name
 * fields to SipUtils' extractName, extractShortName or getInitials. The address book, the roster
 * and the XSI request manager are reached through the ClientCommonApplication singleton. Directory
 * lookups swallow XSI errors and return null, and populateContactInformation writes directory data
 * into an address book entry, reporting whether anything changed.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.fragments.ContactUIDetails;
import com.belrito.android.util.SipUtils;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Names, initials and directory data of the contacts. The rules for names and initials are
 * SipUtils', which this class extends to the address book and XMPP contacts.
 */
public class ContactUtils extends SipUtils {

    public static String getDisplayName(ExtendedContact contact) {
        // The name order follows isDisplayByLastName, and the comma form is always requested here.
        return extractName(contact.getName(), contact.getFirstName(), contact.getLastName(), isDisplayByLastName(),
                true);
    }

    public static String getDisplayName(AbstractContact contact) {
        if (contact instanceof ExtendedContact) {
            return getDisplayName((ExtendedContact) contact);
        }
        // Any other contact type shows its plain name.
        return contact instanceof XMPPContact ? ((XMPPContact) contact).getDisplayName() : contact.getName();
    }

    public static String getDisplayName(ContactUIDetails details) {
        Object contact = details.getOriginalContact();
        // The UI details are sorted by the type of the contact they came from; a source of any
        // other type gets an empty name.
        if (contact instanceof AbstractContact) {
            return getDisplayName((AbstractContact) contact);
        } else if (contact instanceof ContactInfo) {
            return getDisplayName((ContactInfo) contact);
        } else if (contact instanceof CallLogInfo) {
            return getCallLogName((CallLogInfo) contact);
        }
        return "";
    }

    public static String getDisplayName(UserProfileData profile) {
        // A profile has no full-name field, so only the first and last names are given.
        return extractName(null, profile.getFirstName(), profile.getLastName(), isDisplayByLastName(), true);
    }

    public static String getShortName(ExtendedContact contact, boolean useComma) {
        // The comma form is chosen by the caller, and the full name is built first and then
        // shortened using the first and last names.
        String name = extractName(contact.getName(), contact.getFirstName(), contact.getLastName(),
                isDisplayByLastName(), useComma);
        return extractShortName(name, contact.getFirstName(), contact.getLastName());
    }

    /**
     * The address book name of the call's party, else the name the call log gives, else its
     * number.
     */
    public static String getCallLogName(CallLogInfo callLogInfo) {
        // Only a positive contact id is looked up in the address book.
        if (callLogInfo.getContactId() > 0) {
            ExtendedContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .getContactById(callLogInfo.getContactId());
            // An id whose entry is no longer in the address book falls through to the call log's
            // own name.
            if (contact != null) {
                return getDisplayName(contact);
            }
        }
        String name = callLogInfo.getEnhancedName();
        // A null or empty name falls back to the number.
        return TextUtils.isEmpty(name) ? callLogInfo.getEnhancedNumber() : name;
    }

    public static String getInitials(ExtendedContact contact) {
        return extractInitials(contact.getName(), contact.getFirstName(), contact.getLastName());
    }

    /**
     * The address book entry's initials, else the buddy's.
     */
    public static String getInitials(ExtendedContact contact, XMPPContact xmppContact) {
        if (contact != null) {
            return getInitials(contact);
        }
        // With neither entry nor buddy the initials are empty.
        return xmppContact != null ? getInitials(xmppContact.getDisplayName()) : "";
    }

    /**
     * The initials of a 1:1 chat's buddy; a room has none.
     */
    public static String getInitials(ChatBean chat) {
        return chat instanceof GroupChatBean ? "" : getInitials(chat.getTitle());
    }

    public static String getInitials(ContactUIDetails details) {
        Object contact = details.getOriginalContact();
        // A source other than an address book entry or a directory entry gets the initials of its
        // display name, so a call log row takes them from its name or, failing that, its number.
        if (contact instanceof ExtendedContact) {
            return getInitials((ExtendedContact) contact);
        } else if (contact instanceof ContactInfo) {
            return getInitials((ContactInfo) contact);
        }
        return getInitials(getDisplayName(details));
    }

    /**
     * The user's initials from the profile, else from the XMPP account.
     */
    public static String getOwnInitials() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UserProfileData profile = app.getUserProfileData();
        // Without a profile, the configuration's XMPP user name must be present; its parsed name
        // gives the initials.
        if (profile != null) {
            return extractInitials(null, profile.getFirstName(), profile.getLastName());
        }
        return getInitials(com.belrito.android.util.StringUtils.parseName(app.getUCConfiguration().getXmppUserName()));
    }

    /**
     * @return the buddy of the address book entry's first JID, or null
     */
    public static XMPPContact getXMPPContact(ExtendedContact contact) {
        // Only the first JID of the entry is used.
        if (contact == null || contact.getJidList().isEmpty()) {
            return null;
        }
        return ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(
                contact.getJidList().get(0));
    }

    /**
     * @return the only directory entry with this number, or null
     */
    public static ContactInfo getContactByNumberFromXsiDirectory(String number) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        try {
            // The configured directory sources are searched, and the first match is returned; an
            // empty result and an XSI error both give null, so callers cannot tell them apart.
            ArrayList<ContactInfo> contacts = app.getXsiRequestManager().getContactInfoByNumber(number,
                    app.getUCConfiguration().getXsiDirectorySources());
            return contacts == null || contacts.isEmpty() ? null : contacts.get(0);
        } catch (XsiException e) {
            return null;
        }
    }

    /**
     * @return the name of the directory entry with this IM address, or null
     */
    public static String getNameByEmailFromXsiDirectory(String email) {
        try {
            ArrayList<ContactInfo> contacts = ClientCommonApplication.getInstance().getXsiRequestManager()
                    .getContactInfoByEmail(email);
            // As above, only the first match is used, and an error gives null.
            return contacts == null || contacts.isEmpty() ? null : getDisplayName(contacts.get(0));
        } catch (XsiException e) {
            return null;
        }
    }

    public static void populateContactInformation(ExtendedContact contact, ArrayList<ContactInfo> contactData) {
        // Passes false, so the result tells only whether this call changed the entry.
        populateContactInformation(false, contact, contactData);
    }

    /**
     * Fills the address book entry with the directory's data: names, e-mail and numbers.
     *
     * @param toUpdate whether the entry was changed already
     * @return toUpdate, or true when the directory changed the entry
     */
    public static boolean populateContactInformation(boolean toUpdate, ExtendedContact contact,
            ArrayList<ContactInfo> contactData) {
        if (contactData == null || contactData.isEmpty()) {
            return toUpdate;
        }
        // Only the first directory record is used.
        ContactInfo info = contactData.get(0);
        // The old values are kept so that the change can be detected after the overwrite.
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        String email = contact.getEmail();
        contact.setFirstName(info.getFirstName());
        contact.setLastName(info.getLastName());
        // The hg names are copied but do not count as a change.
        contact.setHgFirstName(info.getHgFirstName());
        contact.setHgLastName(info.getHgLastName());
        contact.setEmail(info.getEmailAddress());
        // TextUtils.equals treats two nulls as equal, so a null name replaced by null is no
        // change.
        boolean changed = !TextUtils.equals(firstName, contact.getFirstName())
                || !TextUtils.equals(lastName, contact.getLastName())
                || !TextUtils.equals(email, contact.getEmail());
        // The non-short-circuit |= makes all three lists get replaced, even after an earlier
        // change was found.
        changed |= replaceNumber(contact.getWorkPhoneList(), info.getNumber());
        changed |= replaceNumber(contact.getMobilePhoneList(), info.getMobile());
        changed |= replaceNumber(contact.getExtNumberList(), info.getExtension());
        return toUpdate || changed;
    }

    /**
     * Makes the directory's number the first of the list.
     *
     * @return true when the list changed
     */
    private static boolean replaceNumber(ArrayList<Communication> numbers, String number) {
        // An empty directory number leaves the list alone, and so does one equal to the list's
        // current first number.
        if (TextUtils.isEmpty(number) || (!numbers.isEmpty() && number.equals(numbers.get(0).getNumber()))) {
            return false;
        }
        if (!numbers.isEmpty()) {
            // Only the first number is replaced: with [A, B] and C the list becomes [C, B]; an
            // empty list becomes [C].
            numbers.remove(0);
        }
        numbers.add(0, new Communication(number));
        return true;
    }

    /**
     * Sorts the contacts by the name they are shown with.
     */
    public static void sortContacts(Addressbook addressbook) {
        // Locking the address book keeps code that holds the same lock from seeing the list half
        // sorted.
        synchronized (addressbook) {
            Collections.sort(addressbook.getContactList(), new Comparator<AbstractContact>() {
                @Override
                public int compare(AbstractContact first, AbstractContact second) {
                    // The ordering is case-insensitive and uses the same display name the list
                    // shows, so it follows the last-name setting.
                    return getDisplayName(first).compareToIgnoreCase(getDisplayName(second));
                }
            });
        }
    }

    public static void sortParticipants(ArrayList<ParticipantData> participants) {
        Collections.sort(participants, new Comparator<ParticipantData>() {
            @Override
            public int compare(ParticipantData first, ParticipantData second) {
                // The order is case-insensitive, by the participant's name.
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });
    }

    /**
     * Adds the room occupant to the participants, named from the address book, the roster or the
     * JID.
     */
    public static void extractParticipantDataFromContact(GroupChatBean room, ArrayList<ParticipantData> participants,
            String jid) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String name;
        // Both lookups always run, but the name is taken from the address book first, then from
        // the roster.
        ArrayList<ExtendedContact> contacts = app.getXmppContactManager().getAddressbook().getContactsByJid(jid);
        XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(jid);
        if (!contacts.isEmpty()) {
            name = getDisplayName(contacts.get(0));
        } else if (xmppContact != null) {
            name = xmppContact.getDisplayName();
        } else {
            // With neither, the JID's parsed name is used, such as "user" for "user@host", or the
            // whole JID when that part is empty.
            name = com.belrito.android.util.StringUtils.parseName(jid).length() > 0
                    ? com.belrito.android.util.StringUtils.parseName(jid) : jid;
        }
        // Whether the occupant is a guest comes from the room.
        participants.add(new ParticipantData(jid, name, room.isGuestOccupant(jid)));
    }
}
