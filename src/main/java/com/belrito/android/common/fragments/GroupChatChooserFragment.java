/*
 * Builds the pickable contacts once per view: each address book contact with a chat address
 * appears once, by its JID, and contacts already in the room are left out. The JID list and the
 * list rows share one index, so the done button maps checked positions back to JIDs. The picked
 * JIDs go to the listener with the room's session id, or "" for a 1:1 chat; nothing is sent when
 * none are picked or no listener is set.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Picks the buddies of a group chat from the contacts that have a chat address. For a 1:1 chat
 * (buddy JID) its buddy is picked already and a new room is asked for; for a room (session id)
 * its occupants are left out and the picked buddies are invited to it.
 */
public class GroupChatChooserFragment extends Fragment {

	private static final String BUDDY_JID_ARG = "buddy_jid";
	private static final String SESSION_ID_ARG = "session_id";
	private static final String IN_CHAT_BUDDIES_ARG = "in_chat_buddies";

	private GroupChatChooserListener groupChatChooserListener;

	/**
	 * Row i of the list is jids.get(i); it is cleared and refilled in each onViewCreated, so it
	 * never keeps rows of an earlier view.
	 */
	private final ArrayList<String> jids = new ArrayList<String>();

	public static GroupChatChooserFragment newInstance(String buddyJid) {
		GroupChatChooserFragment fragment = new GroupChatChooserFragment();
		Bundle args = new Bundle();
		args.putString(BUDDY_JID_ARG, buddyJid);
		fragment.setArguments(args);
		return fragment;
	}

	public static GroupChatChooserFragment newInstance(String sessionId, ArrayList<String> buddiesInChat) {
		GroupChatChooserFragment fragment = new GroupChatChooserFragment();
		Bundle args = new Bundle();
		args.putString(SESSION_ID_ARG, sessionId);
		args.putStringArrayList(IN_CHAT_BUDDIES_ARG, buddiesInChat);
		fragment.setArguments(args);
		return fragment;
	}

	public void setGroupChatChooserListener(GroupChatChooserListener listener) {
		groupChatChooserListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_chooser_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Missing arguments act as an empty bundle, so both ids and the in-chat list are null.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		final String buddyJid = args.getString(BUDDY_JID_ARG);
		final String sessionId = args.getString(SESSION_ID_ARG);
		ArrayList<String> inChat = args.getStringArrayList(IN_CHAT_BUDDIES_ARG);

		ArrayList<String> names = new ArrayList<String>();
		jids.clear();
		for (AbstractContact contact : ClientCommonApplication.getInstance().getXmppContactManager()
				.getAddressbook().getContactList()) {
			String jid = SingleChatChooserFragment.getJid(contact);
			// Contacts sharing a JID give one row, with the first contact's name; with no in-chat
			// list nothing is left out.
			if (jid != null && !jids.contains(jid) && (inChat == null || !inChat.contains(jid))) {
				jids.add(jid);
				names.add(ContactUtils.getDisplayName(contact));
			}
		}

		final ListView list = (ListView) view.findViewById(R.id.chooser_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
		// The 1:1 buddy is checked only when it has a row, since a JID with no address book
		// contact is not listed.
		if (buddyJid != null && jids.contains(buddyJid)) {
			list.setItemChecked(jids.indexOf(buddyJid), true);
		}

		view.findViewById(R.id.chooser_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selected = new ArrayList<String>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < jids.size(); i++) {
					if (checked.get(i)) {
						selected.add(jids.get(i));
					}
				}
				// The 1:1 buddy is always in the result, first, even if unchecked or not listed,
				// so the new room includes it.
				if (buddyJid != null && !selected.contains(buddyJid)) {
					selected.add(0, buddyJid);
				}
				if (!selected.isEmpty() && groupChatChooserListener != null) {
					groupChatChooserListener.onMultipleParticipantsChosen(sessionId != null ? sessionId : "", selected);
				}
			}
		});
	}
}
