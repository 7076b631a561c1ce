/*
 * Wraps a CallHistoryTab view in a support fragment and forwards the tab events, selection,
 * chooser state and menu clicks to it. The view is made in onCreateView, so every forwarding
 * method checks for null and does nothing when called before the view exists. The host activity
 * must implement OnShowCallLogContactCardListener, because it is passed to the view.
 */
package com.welmelin.android.common.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.cellcom.cellapp.R;

/**
 * The call history tab: a fragment around the CallHistoryTab view, which does the work. The tab
 * events, the selection and the delete-all menu item are handed to it.
 */
public class CallLogTabFragment extends Fragment implements TabAdapter {

	private CallHistoryTab callHistoryTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the call log menu items don't
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host shows the contact card of an entry.
		callHistoryTab = new CallHistoryTab(getActivity(), (OnShowCallLogContactCardListener) getActivity());
		return callHistoryTab;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.call_log_tab_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The view handles its own items first; the rest go to the default handling, so the
		// activity and other fragments still see them.
		if (callHistoryTab != null && callHistoryTab.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Chooser mode (picking a number for a call) hides the call buttons of the entries.
	 */
	public void updateState(boolean isModeChooser) {
		// Before onCreateView the chooser state is dropped, not stored, so the view starts in its
		// own default state.
		if (callHistoryTab != null) {
			callHistoryTab.updateState(isModeChooser);
		}
	}

	public void onSelection(CallLogInfo callLogInfo) {
		if (callHistoryTab != null) {
			callHistoryTab.onSelection(callLogInfo);
		}
	}

	public void onRemoveSelection() {
		if (callHistoryTab != null) {
			callHistoryTab.onRemoveSelection();
		}
	}

	@Override
	public void onTabSelected() {
		if (callHistoryTab != null) {
			callHistoryTab.onTabSelected();
		}
	}

	@Override
	public void onTabUnselected() {
		if (callHistoryTab != null) {
			callHistoryTab.onTabUnselected();
		}
	}

	@Override
	public void onClear() {
		if (callHistoryTab != null) {
			callHistoryTab.onClear();
		}
	}

	@Override
	public void onRefresh() {
		if (callHistoryTab != null) {
			callHistoryTab.onRefresh();
		}
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
		if (callHistoryTab != null) {
			callHistoryTab.onChangeViewOrientation(orientation);
		}
	}
}
