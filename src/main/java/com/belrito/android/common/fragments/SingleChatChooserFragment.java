/*
 * Builds a list of contact names from the application's address book, one row per distinct chat
 * address. The address of a tapped row goes to a SingleChatChooserListener. The jids list and the
 * adapter's names are filled in the same order, so a row position indexes both.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Lists the contacts that have a chat address; the one tapped is handed to the listener.
 */
public class SingleChatChooserFragment extends ListFragment {

	private SingleChatChooserListener singleChatChooserListener;

	/**
	 * Parallel to the adapter rows: jids.get(i) is the address shown as row i. It is rebuilt each
	 * time the view is created.
	 */
	private final ArrayList<String> jids = new ArrayList<String>();

	public void setSingleChatChooserListener(SingleChatChooserListener listener) {
		singleChatChooserListener = listener;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ArrayList<String> names = new ArrayList<String>();
		// Cleared first because the field outlives the view. Without this, a recreated view would
		// find every address already present and show an empty list.
		jids.clear();
		for (AbstractContact contact : ClientCommonApplication.getInstance().getXmppContactManager()
				.getAddressbook().getContactList()) {
			String jid = getJid(contact);
			// Contacts without an address are skipped. A later contact with an already seen
			// address is dropped, so the first one listed keeps the row.
			if (jid != null && !jids.contains(jid)) {
				jids.add(jid);
				names.add(ContactUtils.getDisplayName(contact));
			}
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (singleChatChooserListener != null) {
			singleChatChooserListener.onParticipantChosen(jids.get(position));
		}
	}

	/**
	 * The chat address of a contact: the roster JID, or the first JID of an address book contact;
	 * null if it has none.
	 */
	static String getJid(AbstractContact contact) {
		if (contact instanceof XMPPContact) {
			return ((XMPPContact) contact).getUri();
		} else if (contact instanceof ExtendedContact && !((ExtendedContact) contact).getJidList().isEmpty()) {
			return ((ExtendedContact) contact).getJidList().get(0);
		}
		return null;
	}
}
