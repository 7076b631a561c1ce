/*
 * Builds the items from the app's current settings each time the view is made, so an item appears
 * only while its feature is on, and forwards the command of a clicked item to the host activity.
 * With every feature off the list is empty.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.OverflowListAdapter;
import com.cellcom.cellapp.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Overflow list of the dialpad: call pull, call park retrieve and the VoIP mode switch, each when
 * available. The item's event id goes to the host activity.
 */
public class DialpadOverflowFragment extends ListFragment {

	/**
	 * These values double as item commands.
	 */
	public static final int EVENT_CALL_PULL = 0;
	public static final int EVENT_CALL_PARK_RETRIEVE = 1;
	public static final int EVENT_VOIP_MODE_SWITCH = 2;

	/**
	 * Listener of the dialpad overflow items; the host activity implements it.
	 */
	public interface OnDialpadOverflowEventListener {
		void onDialpadOverflowEvent(int eventId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		List<DialogListItem> list = new ArrayList<DialogListItem>();

		// Call pull also needs a UC configuration; the VoIP item further down needs SIP to be
		// enabled first.
		if (app.hasUCConfiguration() && app.getCallControllerBusinessLogic().isCallPullEnabled()) {
			list.add(new DialogListItem(getString(R.string.call_pull), EVENT_CALL_PULL, true));
		}
		if (app.getCallControllerBusinessLogic().isCallParkEnabled()) {
			list.add(new DialogListItem(getString(R.string.call_park_retrieve), EVENT_CALL_PARK_RETRIEVE, true));
		}
		if (app.isSipEnabled() && app.getUCConfiguration().isVoipModeEnabled()) {
			list.add(new DialogListItem(getString(R.string.voip_mode_switch), EVENT_VOIP_MODE_SWITCH, true));
		}

		final OverflowListAdapter adapter = new OverflowListAdapter(activity, list, false);
		// A one-pixel divider in the separator colour and no selection highlight.
		getListView().setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
		getListView().setDividerHeight(1);
		getListView().setSelector(android.R.color.transparent);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A host that does not implement the listener gets no event, so the click is
				// dropped.
				if (activity instanceof OnDialpadOverflowEventListener) {
					((OnDialpadOverflowEventListener) activity).onDialpadOverflowEvent(adapter.getItem(position).getCommand());
				}
			}
		});
		// The base call comes last, after the adapter and click listener are set.
		super.onViewCreated(view, savedInstanceState);
	}
}
