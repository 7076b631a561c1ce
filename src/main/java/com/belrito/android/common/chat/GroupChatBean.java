package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XmppRoom;
import com.cellcom.cellapp.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * A room chat (XEP-0045): an ad hoc group chat, or a user's My Room. After a reconnect the room is
 * joined again and the bean takes the new XmppRoom.
 */
public class GroupChatBean extends ChatBean {

    private XmppRoom xmppRoom;

    public GroupChatBean(XmppRoom xmppRoom) {
        super(xmppRoom.getRoomJid(), CHAT_TYPE_GROUP);
        this.xmppRoom = xmppRoom;
    }

    public XmppRoom getXmppRoom() {
        return xmppRoom;
    }

    void setXmppRoom(XmppRoom xmppRoom) {
        this.xmppRoom = xmppRoom;
    }

    /**
     * @return the bare JIDs of the room's occupants (the nickname of one whose JID the room hides)
     */
    public ArrayList<String> getOccupants() {
        ArrayList<String> occupants = new ArrayList<String>();
        if (xmppRoom.getChat().isJoined()) {
            Iterator<String> nicknames = xmppRoom.getChat().getOccupants();
            while (nicknames.hasNext()) {
                String nickname = nicknames.next();
                Occupant occupant = xmppRoom.getChat().getOccupant(nickname);
                if (occupant != null && !TextUtils.isEmpty(occupant.getJid())) {
                    occupants.add(StringUtils.parseBareAddress(occupant.getJid()));
                } else {
                    occupants.add(StringUtils.parseResource(nickname));
                }
            }
        }
        return occupants;
    }

    /**
     * @return true for an occupant who came in through the guest client service
     */
    public boolean isGuestOccupant(String jid) {
        String guestDomain = ClientCommonApplication.getInstance().getUCConfiguration().getGuestClientDomain();
        return !TextUtils.isEmpty(guestDomain) && StringUtils.parseServer(jid).equalsIgnoreCase(guestDomain);
    }

    /**
     * @return true for a user's My Room: the own one or a buddy's
     */
    public boolean isRoomUser() {
        return getSessionId().equalsIgnoreCase(MockMSRPChatManager.getInstance().getOwnRoomId())
                || ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(getSessionId()) != null;
    }

    public boolean isRoomPersistant() {
        return xmppRoom.isPersistent();
    }

    public boolean isRoomMembersOnly() {
        return xmppRoom.isMembersOnly();
    }

    /**
     * The room's subject; for a My Room the owner's name; else the names of the other occupants.
     */
    @Override
    public String getTitle() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (!TextUtils.isEmpty(xmppRoom.getChat().getSubject())) {
            return xmppRoom.getChat().getSubject();
        }
        if (getSessionId().equalsIgnoreCase(MockMSRPChatManager.getInstance().getOwnRoomId())) {
            return app.getString(R.string.my_room_chat_title);
        }
        XMPPContact owner = app.getXmppContactManager().getContactForRoom(getSessionId());
        if (owner != null) {
            return owner.getDisplayName();
        }
        String own = StringUtils.parseBareAddress(app.getUCConfiguration().getXmppUserName());
        StringBuilder title = new StringBuilder();
        for (String jid : getOccupants()) {
            if (!jid.equalsIgnoreCase(own)) {
                XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(jid);
                if (title.length() > 0) {
                    title.append(", ");
                }
                title.append(contact != null ? contact.getDisplayName() : StringUtils.parseName(jid));
            }
        }
        return title.length() > 0 ? title.toString() : StringUtils.parseName(getSessionId());
    }

    public void leaveRoom() {
        if (xmppRoom.getChat().isJoined()) {
            xmppRoom.getChat().leave();
        }
    }

    /**
     * Carries on the chat in the room joined again after a reconnect.
     */
    public void resumeSession() {
        MockMSRPChatManager.getInstance().notifyChatChanged();
    }
}
