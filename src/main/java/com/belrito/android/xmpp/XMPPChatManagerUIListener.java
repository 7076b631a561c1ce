/*
 * An eagerly built singleton that only adds the one shared XMPPMessageUIListener to each chat a
 * ChatManager creates; XmppManager.unregisterChatListener can detach it from the current
 * connection.
 */
package com.belrito.android.xmpp;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

/**
 * Singleton that hands the messages of every 1:1 chat, begun here or by the buddy, to
 * XMPPMessageUIListener. XmppManager registers it with each new connection's ChatManager.
 */
public class XMPPChatManagerUIListener implements ChatManagerListener {

    private static final XMPPChatManagerUIListener instance = new XMPPChatManagerUIListener();

    private XMPPChatManagerUIListener() {
    }

    public static XMPPChatManagerUIListener getInstance() {
        return instance;
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Runs for chats from either side, since createdLocally is never checked.
        chat.addMessageListener(XMPPMessageUIListener.getInstance());
    }
}
