/*
 * Extended by ChatManagementListener, so the same implementer also receives these room events.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.xmpp.android.core.XmppRoom;

/**
 * Callbacks for group chat rooms being created, joined, dismissed and left.
 */
public interface GroupChatManagementListener {

    void onGroupChatCreated(XmppRoom room);

    void onGroupChatDismissed(GroupChatBean chatBean);

    void onGroupChatJoinFailed(boolean isRestricted);

    /**
     * One callback for leaving every room at once, not one call per room.
     */
    void onLeaveAllGroupChatRooms();
}
