/*
 * Lists the address book's ExtendedContacts as a multiple-choice list, checks those whose ids are
 * in buddiesInGroup and fills the name from their current group. On save, checked rows take the
 * typed name as their group id and unchecked rows leave the old or new group. Changed contacts are
 * edited in memory at once and stored on a background thread, while the activity finishes without
 * waiting.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Makes or edits a contact group: its name and which address book contacts are in it. A
 * contact's group is its group id; the changed contacts are stored in the address book.
 */
public class ContactsGroupFragment extends Fragment {

	/**
	 * -1 means no existing group, so the name field is not filled from the members.
	 */
	private int groupId = -1;

	/**
	 * Contact ids of the members the group had when opened; save also uses them to find the old
	 * group name.
	 */
	private ArrayList<Integer> buddiesInGroup = new ArrayList<Integer>();

	/**
	 * Same order as the list rows, so row i is contacts.get(i); checked positions are read against
	 * this index.
	 */
	private final ArrayList<ExtendedContact> contacts = new ArrayList<ExtendedContact>();

	public ContactsGroupFragment() {
	}

	public ContactsGroupFragment(int groupId, ArrayList<Integer> buddiesInGroup) {
		this.groupId = groupId;
		if (buddiesInGroup != null) {
			this.buddiesInGroup = buddiesInGroup;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contacts_group_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final EditText nameEdit = (EditText) view.findViewById(R.id.group_name_edit);
		final ListView list = (ListView) view.findViewById(R.id.group_contact_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		ArrayList<String> names = new ArrayList<String>();
		contacts.clear();
		for (AbstractContact contact : getAddressbook().getContactList()) {
			if (contact instanceof ExtendedContact) {
				contacts.add((ExtendedContact) contact);
				names.add(ContactUtils.getDisplayName(contact));
			}
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < contacts.size(); i++) {
			list.setItemChecked(i, buddiesInGroup.contains(contacts.get(i).getId()));
			// If the members are in different groups, the name of the last such member is the one
			// shown.
			if (groupId != -1 && buddiesInGroup.contains(contacts.get(i).getId())) {
				nameEdit.setText(contacts.get(i).getGroupId());
			}
		}

		view.findViewById(R.id.group_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				if (name.isEmpty()) {
					Toast.makeText(getActivity(), R.string.invalidcontactname, Toast.LENGTH_SHORT).show();
					return;
				}
				save(name, list.getCheckedItemPositions());
				getActivity().finish();
			}
		});
	}

	private Addressbook getAddressbook() {
		return ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
	}

	/**
	 * Puts the checked contacts in the group and takes the others out of it, then stores the
	 * contacts that changed.
	 */
	private void save(final String name, SparseBooleanArray checked) {
		final ArrayList<ExtendedContact> changed = new ArrayList<ExtendedContact>();
		String oldName = null;
		// The old name is the group of the last opening member. Example: group "A" renamed to "B":
		// checked contacts become "B", and unchecked ones in "A" or "B" get "", so no contact is
		// left under the old name.
		for (int i = 0; i < contacts.size(); i++) {
			if (buddiesInGroup.contains(contacts.get(i).getId())) {
				oldName = contacts.get(i).getGroupId();
			}
		}
		for (int i = 0; i < contacts.size(); i++) {
			ExtendedContact contact = contacts.get(i);
			String group = contact.getGroupId();
			if (checked.get(i)) {
				// Contacts already in the named group are not stored again.
				if (!name.equals(group)) {
					contact.setGroupId(name);
					changed.add(contact);
				}
			} else if (group != null && (group.equals(name) || group.equals(oldName))) {
				contact.setGroupId("");
				changed.add(contact);
			}
		}
		// Each changed contact is written to the address book and sent with editExtendedContact;
		// listeners are told once, after all of them.
		new Thread() {
			@Override
			public void run() {
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				for (ExtendedContact contact : changed) {
					getAddressbook().updateContact(contact);
					app.getXmppManager().editExtendedContact(contact, getAddressbook());
				}
				app.getXmppContactManager().notifyContactDataChanged();
			}
		}.start();
	}
}
