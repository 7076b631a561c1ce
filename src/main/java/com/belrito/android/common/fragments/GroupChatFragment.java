/*
 * Reuses ChatFragment's chat page and changes only where the history comes from: the room history
 * that MockMSRPChatManager keeps for the current chat bean.
 */
package com.belrito.android.common.fragments;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.List;

/**
 * The chat page of a room (group chat): the room's messages; sent messages come back from the
 * room and are shown when the room's data changes (updateView).
 */
public class GroupChatFragment extends ChatFragment {

	public static GroupChatFragment newInstance(ChatBean chatBean) {
		return init(new GroupChatFragment(), chatBean);
	}

	@Override
	protected List<DBMessage> getHistory() {
		return MockMSRPChatManager.getInstance().getChatRoomHistory(currentChatBean);
	}
}
