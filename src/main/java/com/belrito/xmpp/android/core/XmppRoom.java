/*
 * Bundles a MultiUserChat with the bridge data and the room flags given at construction; all four
 * fields are final, so a changed configuration needs a new instance.
 */
package com.belrito.xmpp.android.core;

import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A joined XMPP room (XEP-0045) with what is known about it: whether it is persistent or for
 * members only, and, for a My Room, the conference bridge its owner published.
 */
public class XmppRoom {

    private final MultiUserChat chat;
    private final RoomBridgeData data;
    private final boolean persistent;
    private final boolean membersOnly;

    public XmppRoom(MultiUserChat chat, RoomBridgeData data, boolean persistent, boolean membersOnly) {
        this.chat = chat;
        this.data = data;
        this.persistent = persistent;
        this.membersOnly = membersOnly;
    }

    /**
     * @return the room's bare JID, in lower case
     */
    public String getRoomJid() {
        return StringUtils.parseBareAddress(chat.getRoom()).toLowerCase();
    }

    public MultiUserChat getChat() {
        return chat;
    }

    /**
     * @return the room's conference bridge; empty for a room that has none
     */
    public RoomBridgeData getData() {
        return data;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isMembersOnly() {
        return membersOnly;
    }
}
