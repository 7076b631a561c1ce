/*
 * Keeps the in-memory mirror of the roster. setRoster fills the map from a new session's roster
 * and registers the roster listener, which then adds, updates, removes and re-reads presence as
 * the server reports. loadVCards and the address book load run later, from XmppManager's session
 * setup thread. Lookups by JID, number or room all go through the same lowercased bare-JID keys.
 * One listener list gets per-contact changes and the other whole-list changes, and clearAll resets
 * everything at logout.
 */
package com.belrito.android.xmpp;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The buddies of the roster with their presence and vCards, and the personal address book. Tells
 * its listeners when a contact or the address book changes.
 */
public class XMPPContactManager {

    private static final String TAG = Log.getTagClient(XMPPContactManager.class);

    private final Addressbook addressbook = new Addressbook();
    /** The roster's buddies, by bare JID. */
    private final Map<String, XMPPContact> contacts = new ConcurrentHashMap<String, XMPPContact>();
    /**
     * Volatile so the roster callbacks and deleteContactFromServer see the latest session's
     * roster; null after clearAll.
     */
    private volatile Roster roster;
    /**
     * Copy-on-write lists let a listener be added or removed while a notification loop runs over a
     * snapshot.
     */
    private final CopyOnWriteArrayList<OnContactChangedEventListener> contactChangedListeners =
            new CopyOnWriteArrayList<OnContactChangedEventListener>();
    private final CopyOnWriteArrayList<OnContactDataChangedEventListener> contactModificationListeners =
            new CopyOnWriteArrayList<OnContactDataChangedEventListener>();

    /**
     * Registered on every roster given to setRoster; the callbacks read the roster field, so they
     * act on the latest one set.
     */
    private final RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> addresses) {
            // New entries are handled as updates first, so each gets a contact and presence before
            // the address book and vCard steps look at the map.
            entriesUpdated(addresses);
            initializeAddressBookFromXMPPContacts();
            // Only contacts still without a vCard are fetched, each a blocking server read on this
            // callback's thread.
            loadVCards();
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
            for (String address : addresses) {
                // An address the roster no longer holds gives null and is skipped.
                RosterEntry entry = roster.getEntry(address);
                if (entry != null) {
                    notifyContactChanged(updateContact(entry));
                }
            }
            // One list-level notification follows the per-contact ones, even when no entry was
            // found.
            notifyContactDataChanged();
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            for (String address : addresses) {
                // Uses the same key normalisation as updateContact, so the matching map entry
                // goes; the address book keeps its entries.
                contacts.remove(StringUtils.parseBareAddress(address).toLowerCase());
            }
            notifyContactDataChanged();
        }

        @Override
        public void presenceChanged(Presence presence) {
            // Presence from a JID not on the roster, such as a room occupant, finds no contact and
            // is ignored.
            XMPPContact contact = findContactByXmppUri(presence.getFrom());
            if (contact != null) {
                // The roster's presence for the bare JID is used rather than this stanza, so one
                // resource going offline does not mark the buddy offline while another resource is
                // still online.
                contact.setPresence(roster.getPresence(contact.getUri()));
                notifyContactChanged(contact);
            }
        }
    };

    /**
     * Takes the buddies of a new session's roster and follows its changes.
     */
    void setRoster(Roster roster) {
        this.roster = roster;
        // Contacts of an earlier session go, with their vCards, so loadVCards fetches them again.
        contacts.clear();
        // The listener is registered before the entries are read, so changes that arrive during
        // the loop are handled too.
        roster.addRosterListener(rosterListener);
        for (RosterEntry entry : roster.getEntries()) {
            // No per-contact notification here; the single data-changed call below covers the
            // whole list.
            updateContact(entry);
        }
        notifyContactDataChanged();
    }

    private XMPPContact updateContact(RosterEntry entry) {
        // For example Bob@Host/phone and bob@host both give the key bob@host.
        String jid = StringUtils.parseBareAddress(entry.getUser()).toLowerCase();
        XMPPContact contact = contacts.get(jid);
        if (contact == null) {
            // The name given here is overwritten by update just below.
            contact = new XMPPContact(jid, entry.getName());
            contacts.put(jid, contact);
        }
        contact.update(entry);
        // Reads presence from the roster field, so the roster has to be set first, as setRoster
        // does.
        contact.setPresence(roster.getPresence(jid));
        return contact;
    }

    /**
     * Reads the buddies' vCards (avatar, phone, My Room), one after the other, on this thread.
     */
    void loadVCards() {
        // Each loadVCard is a blocking round trip; it returns null when there is no session or the
        // read fails.
        XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
        for (XMPPContact contact : contacts.values()) {
            // A contact whose read failed stays without a vCard and is tried again on the next
            // call.
            if (contact.getvCard() == null) {
                VCard vCard = xmppManager.loadVCard(contact.getUri());
                if (vCard != null) {
                    contact.setVCard(vCard);
                    notifyContactChanged(contact);
                }
            }
        }
    }

    /**
     * Takes the address book read from the server; for a user without one, the roster's buddies
     * make the first entries.
     */
    void onAddressBookLoaded(Addressbook stored) {
        // The stored copy is taken in first, so buddies already in it are not added a second time
        // by the next step.
        addressbook.load(stored);
        initializeAddressBookFromXMPPContacts();
        // Sorting after the seeding puts the new entries in order too.
        ContactUtils.sortContacts(addressbook);
        // onAddressBookLoaded goes only to the data listeners, not to the per-contact ones.
        for (OnContactDataChangedEventListener listener : contactModificationListeners) {
            listener.onAddressBookLoaded();
        }
    }

    /**
     * Adds an address book entry for each buddy that has none.
     */
    public void initializeAddressBookFromXMPPContacts() {
        for (XMPPContact contact : contacts.values()) {
            // A buddy already in any entry under its JID is skipped, so repeated calls add nothing
            // twice.
            if (addressbook.getContactsByJid(contact.getUri()).isEmpty()) {
                // The new entries live only in memory; nothing here stores them on the server.
                addressbook.updateContact(createExtendedContactFromXmppContact(contact, contact.getUri()));
            }
        }
    }

    public ExtendedContact createExtendedContactFromXmppContact(XMPPContact contact, String jid) {
        ExtendedContact extendedContact = new ExtendedContact();
        extendedContact.setName(contact.getDisplayName());
        // The jid argument goes into the entry, not contact.getUri(), so a caller decides which
        // form of the address is kept.
        extendedContact.addJid(jid);
        return extendedContact;
    }

    /**
     * @return the roster buddy, or null
     */
    public XMPPContact findContactByXmppUri(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        // Any case and any resource match, e.g. Bob@Host/phone finds bob@host.
        return contacts.get(StringUtils.parseBareAddress(jid).toLowerCase());
    }

    /**
     * @return a contact for a JID outside the roster, such as a room occupant, or null for no JID
     */
    public XMPPContact createContactFromParticipant(String jid) {
        // A user part is required: a string starting with '@', or a nickname without '@', gives
        // null.
        if (TextUtils.isEmpty(jid) || jid.indexOf('@') <= 0) {
            return null;
        }
        XMPPContact contact = findContactByXmppUri(jid);
        // A roster buddy comes back as it is; otherwise a new contact with no name or
        // subscription, which is not put in the map.
        return contact != null ? contact : new XMPPContact(jid, null);
    }

    /**
     * @return a contact for the address book entry's first JID, or null when it has none
     */
    public XMPPContact createTempXmppContact(ExtendedContact extendedContact) {
        if (extendedContact.getJidList().isEmpty()) {
            return null;
        }
        // Only the first JID is used, and the contact made is not put in the map.
        return new XMPPContact(extendedContact.getJidList().get(0), ContactUtils.getDisplayName(extendedContact));
    }

    /**
     * @return the buddy with this number: by an address book entry of the buddy, or by the buddy's
     *         vCard; null when none has it
     */
    public XMPPContact findContactBySipUri(String number) {
        // The address book is tried first; an entry whose JIDs are all off the roster falls
        // through to the vCard search.
        ExtendedContact extendedContact = addressbook.getContactByNumber(number);
        if (extendedContact != null) {
            for (String jid : extendedContact.getJidList()) {
                XMPPContact contact = findContactByXmppUri(jid);
                if (contact != null) {
                    return contact;
                }
            }
        }
        for (XMPPContact contact : contacts.values()) {
            // isPhoneMatch decides; a contact without a vCard passes null as the second number.
            if (com.belrito.android.util.StringUtils.isPhoneMatch(number, contact.getSipUri())) {
                return contact;
            }
        }
        return null;
    }

    /**
     * @return the buddy whose My Room this is, or null
     */
    public XMPPContact getContactForRoom(String roomJid) {
        for (XMPPContact contact : contacts.values()) {
            // Compared without case; if two buddies publish the same room, the first one met in
            // the map wins.
            if (contact.getMyRoomId() != null && contact.getMyRoomId().equalsIgnoreCase(roomJid)) {
                return contact;
            }
        }
        return null;
    }

    public Addressbook getAddressbook() {
        return addressbook;
    }

    public void notifyContactChanged(XMPPContact contact) {
        for (OnContactChangedEventListener listener : contactChangedListeners) {
            listener.onContactChanged(contact);
        }
    }

    /**
     * The same listeners, told about an address book entry.
     */
    public void notifyContactChanged(ExtendedContact contact) {
        for (OnContactChangedEventListener listener : contactChangedListeners) {
            listener.onContactChanged(contact);
        }
    }

    public void notifyContactDataChanged() {
        for (OnContactDataChangedEventListener listener : contactModificationListeners) {
            listener.onContactDataChanged();
        }
    }

    public void addContactChangedEventListener(OnContactChangedEventListener listener) {
        // addIfAbsent keeps one listener from being notified twice.
        contactChangedListeners.addIfAbsent(listener);
    }

    public void removeContactChangedEventListener(OnContactChangedEventListener listener) {
        contactChangedListeners.remove(listener);
    }

    public void addContactModificationListener(OnContactDataChangedEventListener listener) {
        contactModificationListeners.addIfAbsent(listener);
    }

    public void removeContactModificationListener(OnContactDataChangedEventListener listener) {
        contactModificationListeners.remove(listener);
    }

    /**
     * Takes the buddy off the roster, which also ends both subscriptions.
     */
    public void deleteContactFromServer(final Activity activity, String jid) {
        // A local copy, so a clearAll on another thread can't null the field between the check and
        // the call.
        Roster currentRoster = roster;
        // Nothing happens for a JID not on the roster or when there is no session.
        RosterEntry entry = currentRoster != null ? currentRoster.getEntry(jid) : null;
        if (entry == null) {
            return;
        }
        try {
            // Blocks for the server's answer; the roster's entriesDeleted callback then drops the
            // contact from the map.
            currentRoster.removeEntry(entry);
        } catch (XMPPException e) {
            Log.e(TAG, "deleteContactFromServer " + jid, e);
            // runOnUiThread lets this method be called from any thread and still show the toast.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * For a lost connection: every buddy shows offline.
     */
    public void clearPresenceInformation() {
        for (XMPPContact contact : contacts.values()) {
            // A fresh unavailable presence also clears the status message, as setPresence does for
            // any unavailable presence.
            contact.setPresence(new Presence(Presence.Type.unavailable));
            notifyContactChanged(contact);
        }
    }

    /**
     * Forgets the buddies and the address book.
     *
     * @param clearListeners true to drop the listeners too
     */
    public void clearAll(boolean clearListeners) {
        // After this, every lookup finds nothing until setRoster runs again.
        contacts.clear();
        addressbook.clear();
        roster = null;
        if (clearListeners) {
            contactChangedListeners.clear();
            contactModificationListeners.clear();
        }
    }
}
