/*
 * Holds one buddy's state as the contact manager feeds it: update takes the roster entry's name,
 * subscription and pending ask, setPresence the status, and setVCard the published fields and
 * avatar. Those setters are package-private, so only this package changes a contact, while the UI
 * only reads. The display name and SIP number fall back through the roster name, the vCard and the
 * JID, so a contact with nothing loaded still shows something.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * An XMPP buddy: the roster entry with its subscription, the buddy's presence and what its vCard
 * publishes (avatar, phone, My Room). A contact made for a JID outside the roster has no
 * subscription.
 */
public class XMPPContact extends AbstractContact {

    /** vCard field of the buddy's My Room JID. */
    static final String VCARD_MYROOM_ID = "X-MYROOM-ID";
    /** vCard field of the number to call the buddy's My Room on: number;room id[;pin]. */
    static final String VCARD_MYROOM_CALL_ID = "X-MYROOM-CALLID";
    /** vCard field of the conference type of the buddy's My Room. */
    static final String VCARD_MYROOM_TYPE = "X-MYROOM-TYPE";

    /**
     * A lowercased bare JID, the same key the contact manager maps contacts by; for example
     * Bob@Host/phone and bob@host give the same uri.
     */
    private final String uri;
    private String name;
    /**
     * Starts at none, so a contact built outside the roster is never subscribed and canSubscribe
     * is true for it.
     */
    private RosterPacket.ItemType subscription = RosterPacket.ItemType.none;
    private boolean subscribeRequested;
    /**
     * Offline until the first setPresence.
     */
    private int status = OwnPresenceManager.STATUS_OFFLINE;
    private String statusMessage;
    private ContactVCard vCard;
    private byte[] avatar;

    public XMPPContact(String uri, String name) {
        this.uri = StringUtils.parseBareAddress(uri).toLowerCase();
        this.name = name;
    }

    /**
     * @return the bare JID
     */
    public String getUri() {
        return uri;
    }

    @Override
    public int getId() {
        // No contact has a local id: every one reports -1.
        return -1;
    }

    @Override
    public String getName() {
        return getDisplayName();
    }

    /**
     * The roster name, else the vCard's, else the JID's user part.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (vCard != null && !TextUtils.isEmpty(vCard.name)) {
            return vCard.name;
        }
        // The user part of the bare JID, e.g. bob for bob@host.
        return StringUtils.parseName(uri);
    }

    /**
     * The work number of the buddy's vCard.
     */
    @Override
    public String getSipUri() {
        return vCard != null ? vCard.phone : null;
    }

    /**
     * @return true when the user can ask for the buddy's presence: no subscription and no request
     */
    public boolean canSubscribe() {
        return !isSubscribed() && !subscribeRequested;
    }

    /**
     * @return true when the user sees the buddy's presence
     */
    public boolean isSubscribed() {
        // Only to and both let the buddy's presence reach the user; from and none give no
        // presence.
        return subscription == RosterPacket.ItemType.to || subscription == RosterPacket.ItemType.both;
    }

    public boolean isSubscribeRequested() {
        return subscribeRequested;
    }

    /**
     * @return the presence status, an OwnPresenceManager STATUS_ code
     */
    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public ContactVCard getvCard() {
        return vCard;
    }

    public byte[] getAvatar() {
        return avatar;
    }

    public String getMyRoomId() {
        return vCard != null ? vCard.roomId : null;
    }

    public String getMyRoomCallId() {
        return vCard != null ? vCard.callId : null;
    }

    void update(RosterEntry entry) {
        name = entry.getName();
        subscription = entry.getType();
        // A pending ask on the roster entry makes canSubscribe false until the server's answer
        // updates the entry again.
        subscribeRequested = entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING;
    }

    void setPresence(Presence presence) {
        status = OwnPresenceManager.getStatus(presence);
        // An unavailable presence clears the message, so an old text never shows next to offline.
        statusMessage = presence.isAvailable() ? presence.getStatus() : null;
    }

    void setVCard(VCard card) {
        // Each call builds a fresh ContactVCard, replacing every field of the previous one.
        vCard = new ContactVCard(card);
        // The avatar is null when the card has none.
        avatar = card.getAvatar();
    }

    /**
     * What the buddy's vCard publishes besides the avatar.
     */
    public static class ContactVCard {

        private final String name;
        private final String phone;
        private final String roomId;
        private final String callId;
        private final String roomType;

        ContactVCard(VCard card) {
            name = card.getNickName();
            // Only the work voice number is read; the card's other numbers are never used.
            phone = card.getPhoneWork("VOICE");
            roomId = card.getField(VCARD_MYROOM_ID);
            callId = card.getField(VCARD_MYROOM_CALL_ID);
            roomType = card.getField(VCARD_MYROOM_TYPE);
        }

        public String getRoomId() {
            return roomId;
        }

        /**
         * @return the number to call the My Room on: number;room id[;pin]
         */
        public String getCallId() {
            return callId;
        }

        public String getRoomType() {
            return roomType;
        }
    }
}
