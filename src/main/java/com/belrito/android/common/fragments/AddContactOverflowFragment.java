/*
 * Shows a list menu of add-contact actions, each item carrying a command code. A tap forwards the
 * tapped item's command to the listener set through setEventListener. Items are only added when
 * XMPP is enabled, so otherwise the list is empty.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.OverflowListAdapter;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.cellcom.cellapp.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

public class AddContactOverflowFragment extends ListFragment{
	
	
	/**
	 * Command codes handed to the listener; as built, 0 to 3 also match the items' list positions.
	 */
	public static final int REQUEST_CODE_ADD_BUDDY = 0;
	public static final int REQUEST_CODE_ADD_CONFERENCE = 1;
	public static final int REQUEST_CODE_ADD_LOCAL_CONTACT = 2;
	public static final int REQUEST_CODE_ADD_GROUP = 3;
	private OnAddContactOverflowEventListener mEventListener = null;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps ListFragment's default view, which supplies the ListView that getListView returns
        // below.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		List<DialogListItem> list = new ArrayList<DialogListItem>();
		// When XMPP is disabled, the adapter receives an empty list and no action can be chosen.
		if (ClientCommonApplication.getInstance().isXmppEnabled()) {

			list.add(new DialogListItem(getString(R.string.add_contact), REQUEST_CODE_ADD_BUDDY, true));
			list.add(new DialogListItem(getString(R.string.contact_add_conf), REQUEST_CODE_ADD_CONFERENCE, true));
			list.add(new DialogListItem(getString(R.string.contact_add_local), REQUEST_CODE_ADD_LOCAL_CONTACT, true));
			list.add(new DialogListItem(getString(R.string.contact_add_group), REQUEST_CODE_ADD_GROUP, true));
			
			
		}
		final OverflowListAdapter adapter = new OverflowListAdapter(activity, list, false);

        // A 1-pixel divider drawn from a color resource, with a transparent selector and cache
        // hint so rows show no highlight or dark scroll background.
        getListView().setDivider(ContextCompat.getDrawable(getContext(),R.color.Separators));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(ContextCompat.getColor(getContext(), android.R.color.transparent));
        getListView().setSelector(android.R.color.transparent);
        setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The command comes from the item rather than the position, so reordering the
				// items does not change which code is sent.
				int command = adapter.getItem(position).getCommand();
				// Taps made before a listener is set are dropped.
				if(mEventListener != null)
	                mEventListener.onAddContactOverflowEvent(command);
			}
		});
		adapter.notifyDataSetChanged();
		// Gives the list focus so it takes key input as soon as it is shown.
		getListView().requestFocus();
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Restores focus to the list each time the fragment is shown again.
		if(!hidden)
			getListView().requestFocus();
	}
	
	public void setEventListener(OnAddContactOverflowEventListener eventListener) {
        // Holds a single listener; a later call replaces the earlier one, and null turns event
        // delivery off.
        this.mEventListener = eventListener;
    }

}
