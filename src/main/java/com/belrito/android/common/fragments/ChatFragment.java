/*
 * Shows one chat's history in a list and sends typed text through the bean's Smack chat or room.
 * The bean comes from init, or after recreation from the session id in the arguments. The fragment
 * registers with MockMSRPChatManager in onCreate and unregisters in onDestroy. Each change
 * notification reloads the history and marks the chat read when the page is visible. Typing drives
 * sendChatState, which sends composing or active only on a change. On phones the page fills its
 * own toolbar menu through the options-menu callbacks; on tablets the activity's options menu is
 * used.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.activity.fragment.BaseFragment;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.MyRoomParticipantAdapter;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.xmpp.android.database.DBMessage;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * The chat page of the communication view: the messages of one chat and a field to write and
 * send a new one. A 1:1 message is sent on the bean's Smack chat and kept in the chat history;
 * while the user types, the composing state is sent to the buddy (when typing notifications are
 * enabled). GroupChatFragment is the page of a room.
 */
public class ChatFragment extends BaseFragment implements OnChatBeanDataChangedEventListener {

	private static final String TAG = Log.getTagUI(ChatFragment.class);

	/**
	 * Key of the chat's session id in the arguments, used to find the chat again after the
	 * fragment is recreated.
	 */
	protected static final String SESSION_ID_ARG = "session_id";

	/**
	 * Set directly by init; after recreation it is restored in onCreate from the session id, and
	 * stays null if no chat matches.
	 */
	protected ChatBean currentChatBean;

	private ListView messageList;

	private EditText messageEdit;

	private View pageIndicatorMargin;

	private Toolbar toolbar;

	/**
	 * Remembers the margin state asked for before the view exists, so onViewCreated can apply it.
	 */
	private boolean pageIndicatorMarginVisible;

	private ArrayAdapter<DBMessage> messageAdapter;

	/**
	 * The chat state last sent to the buddy.
	 */
	private ChatState sentChatState = ChatState.active;

	public static ChatFragment newInstance(ChatBean chatBean) {
		return init(new ChatFragment(), chatBean);
	}

	/**
	 * Stores the session id for recreation and also sets the bean directly, so a fresh fragment
	 * needs no lookup. It is generic over ChatFragment subclasses so they can reuse it.
	 */
	protected static <T extends ChatFragment> T init(T fragment, ChatBean chatBean) {
		Bundle args = new Bundle();
		args.putString(SESSION_ID_ARG, chatBean.getSessionId());
		fragment.setArguments(args);
		fragment.currentChatBean = chatBean;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only when init did not set the bean, that is after the system recreated the
		// fragment from its arguments.
		if (currentChatBean == null && getArguments() != null) {
			currentChatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(getArguments().getString(SESSION_ID_ARG));
		}
		// On tablets the menu is on the activity's tool bar; phones use the page's own (initToolbar).
		if (ClientCommonApplication.getInstance().isTablet()) {
			setHasOptionsMenu(true);
		}
		// Paired with the removal in onDestroy; without that removal the manager would keep a
		// reference to a destroyed fragment.
		MockMSRPChatManager.getInstance().addChatModificationListener(this);
	}

	@Override
	public void onDestroy() {
		MockMSRPChatManager.getInstance().removeChatModificationListener(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		pageIndicatorMargin = view.findViewById(R.id.chat_page_indicator_margin);
		// Applies a visibility set by setPageIndicatorMarginVisiblity before the view existed.
		pageIndicatorMargin.setVisibility(pageIndicatorMarginVisible ? View.VISIBLE : View.GONE);
		initToolbar(view);

		// Starts empty; updateView at the end of this method fills it from the history.
		messageAdapter = new MessageAdapter(getActivity(), new ArrayList<DBMessage>());
		messageList = (ListView) view.findViewById(R.id.chat_message_list);
		messageList.setAdapter(messageAdapter);

		messageEdit = (EditText) view.findViewById(R.id.chat_message_edit);
		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text sends composing and an empty field sends active. sendChatState drops
				// repeats, so a run of keystrokes sends a single composing state.
				sendChatState(s.length() > 0 ? ChatState.composing : ChatState.active);
			}
		});

		view.findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(messageEdit.getText().toString());
			}
		});

		updateView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A hidden page is not marked read; onHiddenChanged marks it once it is shown.
		if (!isHidden()) {
			markAsRead();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			markAsRead();
		}
	}

	public ChatBean getCurrentChatBean() {
		return currentChatBean;
	}

	/**
	 * Leaves room at the top of the page for the page indicator when there is more than one page.
	 */
	public void setPageIndicatorMarginVisiblity(boolean visible) {
		pageIndicatorMarginVisible = visible;
		// Before onViewCreated the margin view is null, so only the flag is stored.
		if (pageIndicatorMargin != null) {
			pageIndicatorMargin.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows the chat's messages again.
	 */
	public void updateView() {
		// Called from the change listener as well as from the UI, so the work goes through
		// runOnUiThreadIfAttached.
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// The adapter is null until onViewCreated, and the bean can be null when no chat
				// matched the session id.
				if (messageAdapter != null && currentChatBean != null) {
					messageAdapter.clear();
					messageAdapter.addAll(getHistory());
					messageAdapter.notifyDataSetChanged();
					// Scrolls to the newest message, which is last in the list.
					messageList.setSelection(messageAdapter.getCount() - 1);
				}
			}
		});
	}

	/**
	 * Overridable source of the messages shown; this version asks the manager for the bean's
	 * history.
	 */
	protected List<DBMessage> getHistory() {
		return MockMSRPChatManager.getInstance().getChatHistory(currentChatBean);
	}

	@Override
	public void onChatBeanDataChanged() {
		updateView();
		// Only a page the user can see is marked read; otherwise the unread count stays until
		// onResume or onHiddenChanged.
		if (isResumed() && !isHidden()) {
			markAsRead();
		}
	}

	private void markAsRead() {
		// Does nothing when nothing is unread, so repeated change notifications do not clear the
		// notification again.
		if (currentChatBean != null && currentChatBean.getNewMessageCount() > 0) {
			currentChatBean.setMessageRead();
			MockMSRPChatManager.getInstance().removeNotificationUri(currentChatBean.getSessionId());
		}
	}

	/**
	 * Sends the text to the chat. A 1:1 message is added to the history here; a room echoes the
	 * message back and it is added when it arrives.
	 */
	protected void sendMessage(String text) {
		// Whitespace-only text is not sent; the text comes from getText().toString(), so it is not
		// null here.
		if (TextUtils.isEmpty(text.trim()) || currentChatBean == null) {
			return;
		}
		// When offline, the text stays in the field so the user can send it later.
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			if (currentChatBean instanceof SingleChatBean) {
				Chat chat = ((SingleChatBean) currentChatBean).getChat();
				Message message = new Message(chat.getParticipant(), Message.Type.chat);
				message.setBody(text);
				chat.sendMessage(message);
				// Sending a message resets the stored state to active, so clearing the field just
				// after does not send a separate active state.
				sentChatState = ChatState.active;
				MockMSRPChatManager.getInstance().addChatRecord(currentChatBean.getSessionId(), false, text,
						message.getPacketID(), false, new Date(), 0, true);
			} else if (currentChatBean instanceof GroupChatBean) {
				((GroupChatBean) currentChatBean).getXmppRoom().getChat().sendMessage(text);
			}
			// The field is cleared only after a successful send; on failure the text stays for a
			// retry.
			messageEdit.setText("");
		} catch (Exception e) {
			Log.e(TAG, "sendMessage", e);
			Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
		}
		// Runs after failures too, so the list shows whatever was recorded.
		updateView();
	}

	/**
	 * Tells the buddy of a 1:1 chat that the user is typing (composing) or not (active). A state is
	 * sent once, when it changes.
	 */
	private void sendChatState(ChatState state) {
		// Skips repeats, rooms, disabled typing notifications and a lost connection; in those
		// cases sentChatState is left unchanged.
		if (state == sentChatState || !(currentChatBean instanceof SingleChatBean)
				|| !ClientCommonApplication.getInstance().getUCConfiguration().isChatTypingNotificationsEnabled()
				|| !ClientCommonApplication.getInstance().isXmppConnected()) {
			return;
		}
		// Stored before sending, so if the send throws, the same state is not tried again on the
		// next keystroke.
		sentChatState = state;
		try {
			Chat chat = ((SingleChatBean) currentChatBean).getChat();
			Message message = new Message(chat.getParticipant(), Message.Type.chat);
			// The message has no body, only the chat state extension.
			message.addExtension(new ChatStateExtension(state));
			chat.sendMessage(message);
		} catch (Exception e) {
			Log.e(TAG, "sendChatState", e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// initToolbar also calls this directly to fill the phone toolbar's menu.
		inflater.inflate(R.menu.xmpp_chat_menu, menu);
		menu.findItem(R.id.action_call_voice).setIcon(ResUtils.generateReusableTintedDrawable(R.drawable.action_voice_regular, ResUtils.getToolbarIconTint()));
		menu.findItem(R.id.action_call_video).setIcon(ResUtils.generateReusableTintedDrawable(R.drawable.action_video_regular, ResUtils.getToolbarIconTint()));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// updateToolbar also calls this for the phone toolbar's menu, so the items match the
		// current chat.
		ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, false, getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity activity = getActivity();
		// Voice and video call items are handled first. Each other action needs the hosting
		// activity to implement the matching listener, and falls through to the base class
		// otherwise.
		if (ChatMenuUtils.handleCallItemSelected(item, currentChatBean, activity)) {
			return true;
		}
		int id = item.getItemId();
		if (id == R.id.action_participants_add && activity instanceof AddParticipantsListener) {
			((AddParticipantsListener) activity).onAddParticipantChooser(currentChatBean);
			return true;
		} else if (id == R.id.action_contactcard && activity instanceof ViewContactDetailsListener
				&& currentChatBean instanceof SingleChatBean) {
			((ViewContactDetailsListener) activity).viewContactDetail(((SingleChatBean) currentChatBean).getContact());
			return true;
		} else if (id == R.id.delete_chat && activity instanceof ChatManagementListener) {
			((ChatManagementListener) activity).closeChatFragment(currentChatBean);
			return true;
		} else if (id == R.id.leave_conversation && activity instanceof ChatManagementListener
				&& currentChatBean instanceof GroupChatBean) {
			((ChatManagementListener) activity).leaveConversation((GroupChatBean) currentChatBean);
			return true;
		} else if (id == R.id.action_participants_view && currentChatBean instanceof GroupChatBean) {
			showParticipants((GroupChatBean) currentChatBean, item.getTitle());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the room's other occupants in a dialog, in the rows of My Room's participant list.
	 */
	private void showParticipants(GroupChatBean room, CharSequence title) {
		// Bare address of the user's own account; occupants are compared with it without regard to
		// case, so the user's own entry is left out.
		String own = StringUtils.parseBareAddress(ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
		ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();
		for (String jid : room.getOccupants()) {
			if (!jid.equalsIgnoreCase(own)) {
				ContactUtils.extractParticipantDataFromContact(room, participants, jid);
			}
		}
		ContactUtils.sortParticipants(participants);
		ListView list = new ListView(getActivity());
		list.setAdapter(new MyRoomParticipantAdapter(getActivity(), participants, false));
		new ThemedAlertDialog.Builder(getActivity()).setTitle(title).setContentView(list)
				.setNegativeButton(R.string.call_cancel, null).setCancelable(true).build().show();
	}

	/**
	 * On phones the chat covers the tabs and the activity's tool bar with them, so the chat's menu
	 * is on a tool bar of its own, as on the contact card.
	 */
	private void initToolbar(View view) {
		// Only phones get their own toolbar; on tablets onCreate turned on the options menu
		// instead, and toolbar stays null.
		if (!ClientCommonApplication.getInstance().isTablet()) {
			toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
			// The phone toolbar is not the activity's action bar, so its menu is filled by calling
			// the menu callback directly; item clicks are routed back to onOptionsItemSelected
			// below.
			onCreateOptionsMenu(toolbar.getMenu(), getActivity().getMenuInflater());
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The keyboard is hidden before going back so it does not stay open on the
					// previous screen.
					hideKeyboard();
					getActivity().onBackPressed();
				}
			});
			// Sets the title and item states now that the menu exists.
			updateToolbar();
		}
	}

	@Override
	public void updateToolbar() {
		// On a tablet the tool bar's header names the chat and the buddy's status.
		if (ClientCommonApplication.getInstance().isTablet() && getActivity() instanceof MainActivity
				&& currentChatBean != null) {
			((MainActivity) getActivity()).setHeaderTitle(currentChatBean.getTitle());
			((MainActivity) getActivity()).setHeaderIcon(currentChatBean instanceof SingleChatBean
					? ((SingleChatBean) currentChatBean).getContact() : null);
		}
		// toolbar is only set on phones; the menu is prepared again so its items match the current
		// chat.
		if (toolbar != null && currentChatBean != null) {
			toolbar.setTitle(currentChatBean.getTitle());
			onPrepareOptionsMenu(toolbar.getMenu());
		}
		// Also refreshes the activity's options menu, which holds this page's items on tablets.
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected View getFocusPool() {
		// The message list takes the focus when the keyboard is hidden.
		return messageList;
	}

	/**
	 * A message row: the sender of a received room message, the text and the time; the user's own
	 * messages are aligned to the other side.
	 */
	private static class MessageAdapter extends ArrayAdapter<DBMessage> {

		private final LayoutInflater inflater;

		MessageAdapter(Activity activity, List<DBMessage> messages) {
			super(activity, 0, messages);
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, and every field is set below so no value carries over from an
			// earlier message.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.chat_message_row, parent, false);
			}
			DBMessage message = getItem(position);
			TextView body = (TextView) convertView.findViewById(R.id.chat_message_body);
			TextView info = (TextView) convertView.findViewById(R.id.chat_message_info);
			body.setText(message.getBody());
			body.setGravity(message.isIncoming() ? android.view.Gravity.START : android.view.Gravity.END);
			// A message without a stamp shows no time.
			String time = message.getStamp() != null
					? DateFormat.getTimeFormat(getContext()).format(message.getStamp()) : "";
			// The sender's address is put before the time only for incoming messages that have
			// one, e.g. "jid 10:42"; the user's own messages show the time alone.
			info.setText(message.isIncoming() && !TextUtils.isEmpty(message.getJid()) ? message.getJid() + " " + time : time);
			info.setGravity(message.isIncoming() ? android.view.Gravity.START : android.view.Gravity.END);
			return convertView;
		}
	}
}
