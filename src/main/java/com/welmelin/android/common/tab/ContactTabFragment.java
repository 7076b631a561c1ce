/*
 * Builds one mixed list of Group headings, address book contacts and directory ContactInfo
 * entries, which ContactListAdapter draws by type. showContacts is the only place that rebuilds
 * the list, from the search text, the address book and the latest directory results; typing, the
 * directory callbacks, contact change events and onRefresh all end there. Address book data
 * appears only when XMPP is enabled, and the listeners for it are registered with the XMPP contact
 * manager in onCreateView and removed in onDestroyView. Events from other threads move to the UI
 * thread first and are dropped once the fragment has no activity.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.AddContactOverflowFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.GroupOverflowFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The contacts tab: the personal address book, its favourites and groups first, and, while a
 * search text is typed, the contacts and directory entries that match it. A tap opens the contact
 * card, or a group's menu; a long tap starts a chat; the add button offers the add-contact actions.
 */
public class ContactTabFragment extends Fragment implements TabAdapter, OnAddContactOverflowEventListener,
		OnContactDataChangedEventListener, OnContactChangedEventListener, DirectoryContactsSearchListener {

	private static final String TAG = Log.getTagClient(ContactTabFragment.class);

	private static final String ADD_CONTACT_OVERFLOW_FRAGMENT = "ADD_CONTACT_OVERFLOW_FRAGMENT";

	private static final String GROUP_OVERFLOW_FRAGMENT = "GROUP_OVERFLOW_FRAGMENT";

	/**
	 * Listener for starting a chat with a contact of the list.
	 */
	public interface OnStartChatEventListener {
		void onStartChatEvent(AbstractContact contact);
	}

	private EditText searchEdit;

	private ListView contactList;

	private View addButton;

	private ContactListAdapter adapter;

	/**
	 * The contact or directory entry shown in the contact card, kept selected in the list.
	 */
	private Object selectedItem;

	/**
	 * Holds the directory entries shown under a search; they are replaced as a whole, never
	 * merged.
	 */
	private ArrayList<ContactInfo> directoryResults = new ArrayList<ContactInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_tab, container, false);

		searchEdit = (EditText) view.findViewById(R.id.contact_search_edit);
		contactList = (ListView) view.findViewById(R.id.contact_list);
		contactList.setEmptyView(view.findViewById(R.id.contact_list_empty));
		addButton = view.findViewById(R.id.contact_add_button);

		adapter = new ContactListAdapter(getActivity());
		contactList.setAdapter(adapter);

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row may be a contact, a directory entry or a group heading; a heading matches
				// neither details type, so it can only open the group menu.
				Object item = adapter.getItem(position);
				Activity activity = getActivity();
				if (activity instanceof ViewContactDetailsListener) {
					if (item instanceof AbstractContact) {
						((ViewContactDetailsListener) activity).viewContactDetail((AbstractContact) item);
					} else if (item instanceof ContactInfo) {
						((ViewContactDetailsListener) activity).viewDirectoryContactDetail((ContactInfo) item);
					}
				}
				// The favorites heading opens no menu; it is found by identity with the address
				// book's favorites group.
				if (item instanceof Group && item != getAddressbook().getFavorites()) {
					showGroupOverflow((Group) item, view);
				}
			}
		});

		contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = adapter.getItem(position);
				Activity activity = getActivity();
				// Chats start only from contacts and only with XMPP enabled; for any other row
				// false leaves the long tap unconsumed.
				if (item instanceof AbstractContact && activity instanceof OnStartChatEventListener
						&& ClientCommonApplication.getInstance().isXmppEnabled()) {
					((OnStartChatEventListener) activity).onStartChatEvent((AbstractContact) item);
					return true;
				}
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so "  ann " and "ann" search alike; the case is kept here and lowered
				// only in showContacts.
				search(s.toString().trim());
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAddContactOverflow();
			}
		});
		// Shown only when XMPP is enabled; updateState later applies the same rule plus chooser
		// mode.
		addButton.setVisibility(ClientCommonApplication.getInstance().isXmppEnabled() ? View.VISIBLE : View.GONE);

		if (ClientCommonApplication.getInstance().isXmppEnabled()) {
			ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
			ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
		}

		// Fills the list once the adapter and the search field exist, as showContacts reads both.
		showContacts();
		return view;
	}

	@Override
	public void onDestroyView() {
		if (ClientCommonApplication.getInstance().isXmppEnabled()) {
			ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
			ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
		}
		super.onDestroyView();
	}

	/**
	 * Shows the address book contacts, or those matching the search text together with the
	 * directory entries found for it.
	 */
	private void showContacts() {
		// Events before onCreateView find no adapter and change nothing.
		if (adapter == null) {
			return;
		}
		// Both sides are lowercased and matched with contains, so the text "Ann" matches a contact
		// shown as "Joanna".
		String search = searchEdit.getText().toString().trim().toLowerCase();
		ArrayList<Object> items = new ArrayList<Object>();
		if (ClientCommonApplication.getInstance().isXmppEnabled()) {
			// Headings with their members are listed only without a search, favorites first;
			// groups with no members get no heading.
			if (search.isEmpty()) {
				ArrayList<Group> groups = getAddressbook().getGroups();
				groups.add(0, getAddressbook().getFavorites());
				for (Group group : groups) {
					if (!group.getContacts().isEmpty()) {
						items.add(group);
						items.addAll(group.getContacts());
					}
				}
			}
			// All contacts follow the groups; with search text, only those whose display name
			// contains it.
			for (AbstractContact contact : getAddressbook().getContactList()) {
				if (search.isEmpty() || ContactUtils.getDisplayName(contact).toLowerCase().contains(search)) {
					items.add(contact);
				}
			}
		}
		// Directory entries appear only while there is search text, after the address book
		// matches, and even when XMPP is off.
		if (!search.isEmpty()) {
			items.addAll(directoryResults);
		}
		adapter.clear();
		adapter.addAll(items);
		adapter.notifyDataSetChanged();
	}

	private Addressbook getAddressbook() {
		return ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
	}

	/**
	 * Opens the group's menu (start a group chat, edit, remove) by its row.
	 */
	private void showGroupOverflow(Group group, View row) {
		int[] location = new int[2];
		// The row's screen edges let the menu place itself at the row; location[0] is x and
		// location[1] is y.
		row.getLocationOnScreen(location);
		Bundle args = new Bundle();
		args.putInt(GroupOverflowFragment.LOC_TOP, location[1]);
		args.putInt(GroupOverflowFragment.LOC_BOTTOM, location[1] + row.getHeight());
		args.putInt(GroupOverflowFragment.LOC_LEFT, location[0]);
		args.putInt(GroupOverflowFragment.LOC_RIGHT, location[0] + row.getWidth());
		GroupOverflowFragment overflow = new GroupOverflowFragment();
		overflow.setArguments(args);
		overflow.setGroup(group);
		overflow.show(getChildFragmentManager(), GROUP_OVERFLOW_FRAGMENT);
	}

	/**
	 * The directory is asked once the text has the configured minimum length; the address book's
	 * contacts are filtered at once.
	 */
	private void search(String text) {
		// Cleared before the new search starts, so entries for the previous text vanish at once
		// and only address book matches show until results arrive.
		directoryResults.clear();
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		// With a minimum length of 3, "an" only filters the address book while "ann" also asks the
		// directory; nothing is asked when directory search is off.
		if (!TextUtils.isEmpty(text) && text.length() >= config.getXsiMininalSearchStringLength()
				&& config.isDirectorySearchEnabled()) {
			// The search starts once the text has stayed the same for the configured delay.
			ClientCommonApplication.getInstance().getXsiRequestManager().searchDirectory(text, this,
					config.getXsiSearchDelay(), config.getXsiDirectorySources());
		}
		showContacts();
	}

	@Override
	public void onSearchCompleted(final ArrayList<ContactInfo> contacts, final String searchString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Results of an older search text are dropped.
				if (searchEdit != null && searchEdit.getText().toString().trim().equals(searchString)) {
					// A null result counts as no entries.
					directoryResults = contacts != null ? contacts : new ArrayList<ContactInfo>();
					showContacts();
				}
			}
		});
	}

	@Override
	public void onSearchFailed(XsiException e) {
		// A failed search leaves the list unchanged; only an error toast appears, and only while
		// an activity is attached.
		Log.e(TAG, "directory search failed", e);
		Activity activity = getActivity();
		if (activity != null) {
			XsiErrorToastUtil.showToast(activity, e);
		}
	}

	private void toggleAddContactOverflow() {
		FragmentManager fm = getChildFragmentManager();
		// The tag finds the overflow again on the next call, so a second tap removes the one the
		// first tap added.
		AddContactOverflowFragment overflow = (AddContactOverflowFragment) fm.findFragmentByTag(ADD_CONTACT_OVERFLOW_FRAGMENT);
		if (overflow == null) {
			overflow = new AddContactOverflowFragment();
			overflow.setEventListener(this);
			fm.beginTransaction().add(R.id.contact_add_overflow_container, overflow, ADD_CONTACT_OVERFLOW_FRAGMENT).commit();
		} else {
			fm.beginTransaction().remove(overflow).commit();
		}
	}

	@Override
	public void onAddContactOverflowEvent(int eventId) {
		// The event comes from the open overflow, so this toggle closes it before the choice is
		// acted on.
		toggleAddContactOverflow();
		Activity activity = getActivity();
		// Each request code maps to one ContactAddFragment action or to group creation; an unknown
		// code only closes the overflow.
		switch (eventId) {
			case AddContactOverflowFragment.REQUEST_CODE_ADD_BUDDY:
				if (activity instanceof AddNewContactListener) {
					((AddNewContactListener) activity).onAddContact(ContactAddFragment.ACTION_ADD_IM);
				}
				break;
			case AddContactOverflowFragment.REQUEST_CODE_ADD_CONFERENCE:
				if (activity instanceof AddNewContactListener) {
					((AddNewContactListener) activity).onAddContact(ContactAddFragment.ACTION_ADD_CONFERENCE);
				}
				break;
			case AddContactOverflowFragment.REQUEST_CODE_ADD_LOCAL_CONTACT:
				if (activity instanceof AddNewContactListener) {
					((AddNewContactListener) activity).onAddContact(ContactAddFragment.ACTION_ADD_CONTACT);
				}
				break;
			case AddContactOverflowFragment.REQUEST_CODE_ADD_GROUP:
				if (activity instanceof GroupManagementListener) {
					((GroupManagementListener) activity).onCreateNewGroup();
				}
				break;
		}
	}

	@Override
	public void onAddressBookLoaded() {
		refreshOnUiThread();
	}

	@Override
	public void onContactDataChanged() {
		refreshOnUiThread();
	}

	@Override
	public void onContactChanged(XMPPContact contact) {
		refreshOnUiThread();
	}

	@Override
	public void onContactChanged(ExtendedContact contact) {
		refreshOnUiThread();
	}

	private void refreshOnUiThread() {
		// Every change event rebuilds the whole list; none updates a single row.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showContacts();
			}
		});
	}

	private void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		// Events after the fragment leaves its activity are dropped, not queued; the list is
		// rebuilt when onCreateView runs again.
		if (activity != null && !isDetached()) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * Chooser mode (picking a number for a call) offers no add actions.
	 */
	public void updateState(boolean isModeChooser) {
		if (addButton != null) {
			// Hidden in chooser mode or without XMPP; visible only when neither applies.
			addButton.setVisibility(!isModeChooser && ClientCommonApplication.getInstance().isXmppEnabled()
					? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Back first clears the search; returns true when there was nothing to clear.
	 */
	public boolean canGoBackground() {
		if (searchEdit != null && searchEdit.getText().length() > 0) {
			// Clearing the text fires afterTextChanged, which runs search with "" and shows the
			// whole address book again.
			searchEdit.setText("");
			return false;
		}
		return true;
	}

	public void onSelectContact(AbstractContact contact) {
		select(contact);
	}

	public void onSelectContact(ContactInfo contact) {
		select(contact);
	}

	public void onRemoveSelection() {
		select(null);
	}

	private void select(Object item) {
		// getView compares by identity, so selecting an equal but different object marks no row.
		selectedItem = item;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTabSelected() {
	}

	@Override
	public void onTabUnselected() {
		if (searchEdit != null) {
			// Hides the keyboard when the tab is left; the search text stays.
			ContextUtils.hideSoftInput(getActivity(), searchEdit);
		}
	}

	@Override
	public void onClear() {
		if (searchEdit != null) {
			// Clearing the text also resets the results through the text watcher.
			searchEdit.setText("");
		}
	}

	@Override
	public void onRefresh() {
		showContacts();
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

	/**
	 * Rows of contacts (name and presence), directory entries (name and number), and the headings
	 * of the favourites and the groups.
	 */
	private class ContactListAdapter extends ArrayAdapter<Object> {

		private final LayoutInflater inflater;

		ContactListAdapter(Activity activity) {
			super(activity, 0, new ArrayList<Object>());
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_list_row, parent, false);
			}
			Object item = getItem(position);
			TextView name = (TextView) convertView.findViewById(R.id.contact_name);
			TextView detail = (TextView) convertView.findViewById(R.id.contact_detail);

			// Rows are recycled, so the detail text, icon and visibility are reset before each
			// type sets its own.
			detail.setText("");
			detail.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			detail.setVisibility(View.VISIBLE);
			if (item instanceof ContactInfo) {
				ContactInfo info = (ContactInfo) item;
				name.setText(ContactUtils.getDisplayName(info));
				detail.setText(info.getDefaultNumber());
			} else if (item instanceof Group) {
				Group group = (Group) item;
				// The favorites group shows a localized title instead of its stored name.
				name.setText(group == getAddressbook().getFavorites()
						? getContext().getString(R.string.favorites) : group.getName());
				detail.setVisibility(View.GONE);
			} else {
				AbstractContact contact = (AbstractContact) item;
				name.setText(ContactUtils.getDisplayName(contact));
				// Extended contacts look up their XMPP counterpart for presence; with none, or
				// when populateXMPPStatusResId returns false, the detail line is hidden.
				XMPPContact xmppContact = contact instanceof XMPPContact ? (XMPPContact) contact
						: ContactUtils.getXMPPContact((ExtendedContact) contact);
				if (xmppContact == null || !ResUtils.populateXMPPStatusResId(xmppContact, detail, 1, false)) {
					detail.setVisibility(View.GONE);
				}
			}
			convertView.setActivated(item == selectedItem);
			return convertView;
		}
	}
}
