/*
 * Adds single chat, chooser, contact and guest-link events to the group chat callbacks, so one
 * implementer handles every chat event from both the UI and the XMPP layer.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Callbacks for opening, closing and leaving chats. The XMPP layer holds one of these as its UI
 * sink (XmppManager.setChatManagementListener), so it also carries the chat events that arrive
 * from the server. The callbacks may come off the UI thread.
 */
public interface ChatManagementListener extends GroupChatManagementListener {

    /**
     * Callers may be on other threads, so implementations that touch views must post that work to
     * the UI thread.
     */
    void onCreateChat(XMPPContact contact);

    void initiateChat(ChatBean chatBean);

    /**
     * Takes a GroupChatBean, so only group chats can be left through this call; single chats are
     * closed through closeChatFragment.
     */
    void leaveConversation(GroupChatBean chatBean);

    void closeChatFragment(ChatBean chatBean);

    void startNewSingleChat();

    void startNewGroupChatChooser(ChatBean currentChatBean);

    void onContactRemoved(AbstractContact contact);

    void onRoomsGuestLinkDataRetrieved(String response, String userName, String roomId, int action);

    void onGuestClientRequestReceived(GuestIQ iq);

    void onScreenSharingInfoReceived(ChatBean chatBean);
}
