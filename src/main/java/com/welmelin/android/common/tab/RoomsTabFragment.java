/*
 * Hosts the rooms tab. It inflates the switcher bar, adds one MyRoomFragment child under a fixed
 * tag, and keeps that child told about the own room's state. View creation, filter changes, tab
 * selection, refresh and chat data changes from MockMSRPChatManager all lead to
 * updateOwnRoomState, which compares the manager's own room with the remembered joinedRoom. Guest
 * requests and room-left events go straight to the child when it exists. The chat listener is
 * added in onCreateView and removed in onDestroyView, so callbacks arrive only while the view
 * exists.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.MyRoomFragment;
import com.belrito.android.common.view.RoomTypeSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.xmpp.android.core.GuestIQ;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The rooms tab: the type switcher bar over the own room (MyRoomFragment), which it keeps told
 * whether the own room is joined. Its menu holds the guest link items that MyRoomFragment
 * handles.
 */
public class RoomsTabFragment extends Fragment implements TabAdapter, OnFilterChangeEventListener,
		OnChatBeanDataChangedEventListener {

	/**
	 * The child is found again by this tag, so a recreated fragment reuses the restored child
	 * instead of adding a second one.
	 */
	private static final String MY_ROOM_FRAGMENT_TAG = "MY_ROOM_FRAGMENT_TAG";

	private RoomTypeSwitcherBar roomTypeSwitcherBar;

	/**
	 * The last own room passed to the child. When it is non-null the child has been told the room
	 * is joined, which lets updateOwnRoomState report a leave only once.
	 */
	private GroupChatBean joinedRoom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the guest link items never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.rooms_tab, container, false);

		roomTypeSwitcherBar = (RoomTypeSwitcherBar) view.findViewById(R.id.room_type_switcher_bar);
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		if (!config.isMyRoomEnabled()) {
			roomTypeSwitcherBar.hideMyRoomFilter();
		}
		// Only the own room has a page here.
		roomTypeSwitcherBar.hideRoomsFilter();
		roomTypeSwitcherBar.setFilterChangedListener(this);

		// After recreation the child manager restores the child itself, so a new one is added only
		// when none is found under the tag.
		if (getChildFragmentManager().findFragmentByTag(MY_ROOM_FRAGMENT_TAG) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.rooms_tab_container, new MyRoomFragment(), MY_ROOM_FRAGMENT_TAG).commit();
		}
		// This registration is paired with the removal in onDestroyView; the two must stay in the
		// view lifecycle together.
		MockMSRPChatManager.getInstance().addChatModificationListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		switchToMyRoom();
	}

	@Override
	public void onDestroyView() {
		MockMSRPChatManager.getInstance().removeChatModificationListener(this);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.rooms_tab_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private MyRoomFragment getMyRoomFragment() {
		// Gives null while the fragment is not added, because the child manager is only queried
		// then; every caller checks for null.
		return isAdded() ? (MyRoomFragment) getChildFragmentManager().findFragmentByTag(MY_ROOM_FRAGMENT_TAG) : null;
	}

	public void switchToMyRoom() {
		// The filter is set only when it differs, but the state update below runs either way, so
		// callers always get a refresh.
		if (roomTypeSwitcherBar != null && roomTypeSwitcherBar.getCurrentFilter() != RoomTypeSwitcherBar.FILTER_MYROOM) {
			roomTypeSwitcherBar.setCurrentFilter(RoomTypeSwitcherBar.FILTER_MYROOM);
		}
		updateOwnRoomState();
	}

	@Override
	public void onFilterChanged(int oldFilter, int newFilter) {
		updateOwnRoomState();
	}

	public void onOwnRoomLeft() {
		// This is cleared before the child is told, so a later update that finds no room does not
		// report the leave again.
		joinedRoom = null;
		MyRoomFragment fragment = getMyRoomFragment();
		if (fragment != null) {
			fragment.onRoomLeft();
		}
	}

	public void onGuestClientRequestReceived(GuestIQ iq) {
		MyRoomFragment fragment = getMyRoomFragment();
		if (fragment != null) {
			fragment.onGuestClientRequestReceived(iq);
		}
	}

	/**
	 * Tells the own room page that the own room is joined, whenever its data changes (occupants
	 * come and go), or that it was left since it was last told.
	 */
	private void updateOwnRoomState() {
		MyRoomFragment fragment = getMyRoomFragment();
		if (fragment == null) {
			return;
		}
		MockMSRPChatManager manager = MockMSRPChatManager.getInstance();
		// When the own room is joined and found as a GroupChatBean, joinedRoom is set and
		// onRoomJoined is called on every update, so occupant changes refresh the page. When it is
		// not joined, or the bean is not a group chat, and joinedRoom is set, onOwnRoomLeft runs
		// once. When it is not joined and joinedRoom is null, nothing happens.
		ChatBean room = manager.isOwnRoomJoined() ? manager.findChatByXmppUri(manager.getOwnRoomId()) : null;
		if (room instanceof GroupChatBean) {
			joinedRoom = (GroupChatBean) room;
			fragment.onRoomJoined(joinedRoom);
		} else if (joinedRoom != null) {
			onOwnRoomLeft();
		}
	}

	@Override
	public void onChatBeanDataChanged() {
		// The manager may call from another thread, so the update is posted to the UI thread. It
		// is skipped when there is no activity or the fragment is detached.
		Activity activity = getActivity();
		if (activity != null && !isDetached()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateOwnRoomState();
				}
			});
		}
	}

	@Override
	public void onTabSelected() {
		updateOwnRoomState();
	}

	@Override
	public void onTabUnselected() {
	}

	@Override
	public void onClear() {
	}

	@Override
	public void onRefresh() {
		updateOwnRoomState();
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}
}
