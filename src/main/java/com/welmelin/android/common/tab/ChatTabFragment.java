/*
 * Shows the chat manager's chats in a ListView and keeps them current by registering with
 * MockMSRPChatManager while the view exists. Each refresh replaces the adapter's contents with the
 * manager's current list; change events may arrive off the UI thread and are posted to it first.
 * Tapping a row passes the chat to the activity if it implements ChatManagementListener, and the
 * selected chat's row is drawn activated by comparing objects by identity.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

/**
 * The chats tab: the open chats with their last message and unread count. A tap opens the chat;
 * the menu starts a new 1:1 or group chat (handled by the host).
 */
public class ChatTabFragment extends Fragment implements TabAdapter, OnChatBeanDataChangedEventListener {

	/**
	 * Listener for showing the chats tab.
	 */
	public interface OnChatEventListener {
		void onChatEvent();
	}

	private ChatListAdapter adapter;

	private ChatBean selectedChat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called, so the chat menu gets added.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_tab, container, false);
		ListView list = (ListView) view.findViewById(R.id.chat_list);
		list.setEmptyView(view.findViewById(R.id.chat_list_empty));
		adapter = new ChatListAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity activity = getActivity();
				// Taps are ignored when the activity doesn't implement ChatManagementListener.
				if (activity instanceof ChatManagementListener) {
					((ChatManagementListener) activity).initiateChat(adapter.getItem(position));
				}
			}
		});
		// Registered here and removed in onDestroyView, so the manager holds the fragment only
		// while its view exists; registering before the first refresh means a change made in
		// between is still shown.
		MockMSRPChatManager.getInstance().addChatModificationListener(this);
		refreshChatList();
		return view;
	}

	@Override
	public void onDestroyView() {
		MockMSRPChatManager.getInstance().removeChatModificationListener(this);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_tab_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void refreshChatList() {
		// The adapter is null before onCreateView, so earlier refresh requests are skipped; the
		// view's own first refresh picks up the list.
		if (adapter != null) {
			adapter.clear();
			adapter.addAll(MockMSRPChatManager.getInstance().getChatListInstance());
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChatBeanDataChanged() {
		Activity activity = getActivity();
		// Events arriving after the fragment has left its activity are dropped; from the UI thread
		// runOnUiThread runs the refresh at once, from other threads it is posted.
		if (activity != null && !isDetached()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshChatList();
				}
			});
		}
	}

	public void onSelectChat(ChatBean chatBean) {
		// Null clears the selection; rows compare with ==, so only this same ChatBean instance
		// shows as selected, not an equal one.
		selectedChat = chatBean;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void onRemoveSelection() {
		onSelectChat(null);
	}

	@Override
	public void onTabSelected() {
		refreshChatList();
	}

	@Override
	public void onTabUnselected() {
	}

	@Override
	public void onClear() {
		// Empties the rows without touching the manager's chats; the next refresh brings them
		// back.
		if (adapter != null) {
			adapter.clear();
		}
	}

	@Override
	public void onRefresh() {
		refreshChatList();
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

	/**
	 * Chat rows: title, last message, its time and the unread count.
	 */
	private class ChatListAdapter extends ArrayAdapter<ChatBean> {

		private final LayoutInflater inflater;

		ChatListAdapter(Activity activity) {
			super(activity, 0, new ArrayList<ChatBean>());
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every view is set on each call, including hiding the count, to
			// clear what an earlier chat left behind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_list_row, parent, false);
			}
			ChatBean chat = getItem(position);
			((TextView) convertView.findViewById(R.id.chat_title)).setText(chat.getTitle());
			((TextView) convertView.findViewById(R.id.chat_last_message)).setText(chat.getLastMessage());
			TextView time = (TextView) convertView.findViewById(R.id.chat_time);
			// Without a last message time the field is blank; otherwise it shows the time relative
			// to now, such as "5 minutes ago".
			time.setText(chat.getLastMessageTime() != null
					? DateUtils.getRelativeTimeSpanString(chat.getLastMessageTime().getTime()) : "");
			TextView count = (TextView) convertView.findViewById(R.id.chat_count);
			int newMessages = chat.getNewMessageCount();
			count.setText(Integer.toString(newMessages));
			count.setVisibility(newMessages > 0 ? View.VISIBLE : View.GONE);
			convertView.setActivated(chat == selectedChat);
			return convertView;
		}
	}
}
