/*
 * Shows and edits the user's personal assistant settings (availability, an "until" expiry, a
 * transfer number and a ring splash switch) as a four-row list backed by the
 * PersonalAssistantBusinessLogic singleton. Creation first fetches the settings on a background
 * task behind a progress dialog, and the list is built from the business logic state only after
 * that fetch succeeds. Row clicks open a presence chooser, an embedded UntilFragment or a transfer
 * number dialog, and each change is written straight into the business logic while the matching
 * row's text is updated. The Save button, which stays hidden until the first progress dialog is
 * dismissed, pushes everything back on a second task. A failed fetch closes the activity, while a
 * failed save rebuilds the rows from the business logic.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.adapter.CheckedListAdapter;
import com.belrito.android.common.adapter.CheckedListItem;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.AccessibilityUtils;
import com.belrito.android.utils.Log;
import com.cellcom.cellapp.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Also acts as the SwitchToggleListener for its own adapter, so switch taps in rows come back
 * through toggleSwitch.
 */
public class PersonalAssitantFragment extends ListFragment implements SwitchToggleListener {
	private static final String          TAG                  = Log.getTagClient(PersonalAssitantFragment.class);
	public static final String           DATE_EXTRA           = "DATE_EXTRA";
	public static final String           FOREVER_EXTRA        = "FOREVER_EXTRA";
	public static final int              UNTIL_REQUEST_CODE   = 10;
	private PersonalAssistantBusinessLogic personalAssitantBusinessLogic;
	private PersonalAssistantListAdapter adapter;
	/**
	 * Rows are stored in FEATURE_ id order by initUI, so several methods index this list directly
	 * with a FEATURE_ constant instead of searching by id.
	 */
	private ArrayList<PersonalAssistantListEntry> personalAssitantList = new ArrayList<>();
	private ProgressDialog mProgressDialog;
	private LinearLayout     personalAssistantFragmentLayout;
	private LinearLayout untilFragmentLayout;
	private ThemedAlertDialog mPresenceDialog;
	/**
	 * Choices for the availability dialog, filled once in onCreate; each item's tag is the raw
	 * presence value compared with getPresence.
	 */
	final ArrayList<CheckedListItem> presenceListItems  = new ArrayList<>();
	private Button          saveButton;
	private ThemedAlertDialog transferDialog;
	/**
	 * Maps raw presence tags and UntilFragment.FOREVER to string resource ids for display.
	 */
	private HashMap<String, Integer> xsiTagToLocalizedStringMap = new HashMap<>();
	/**
	 * Row ids, and also row positions, because initUI adds the rows in exactly this order.
	 */
	final int FEATURE_PRESENCE    = 0;
	final int FEATURE_UNTIL       = 1;
	final int FEATURE_TRANSFER    = 2;
	final int FEATURE_RING_SPLASH = 3;
	private PersonalAssistantListEntry presenceEntry;
	private PersonalAssistantListEntry untilEntry;
	private PersonalAssistantListEntry transferEntry;
	private PersonalAssistantListEntry ringSplashEntry;
	private Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		personalAssitantBusinessLogic = PersonalAssistantBusinessLogic.getInstance();
		populatePresenceList();
		// FOREVER is added here as well so the adapter can show the localized word instead of the
		// tag itself.
		xsiTagToLocalizedStringMap.put(UntilFragment.FOREVER, R.string.forever);
		// Runs before any view exists; the rows are created only when the fetch task finishes
		// successfully.
		getPersonalAssistantData();

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
				 final Bundle savedInstanceState) {
		final View v = inflater
				.inflate(R.layout.personal_assistant_fragment_layout, container, false);
		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		saveButton = view.findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				putPersonalAssitantData();
			}
		});
		// Kept hidden until hideProgressDialog dismisses a showing progress dialog, which first
		// happens when the initial fetch ends.
		saveButton.setVisibility(View.GONE);

		toolbar = view.findViewById(R.id.personal_assistant_toolbar);
		final Activity activity = getActivity();
		if (toolbar != null && activity instanceof AppCompatActivity) {
			toolbar.setTitle(R.string.personal_assitant);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			((AppCompatActivity) activity).setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					getActivity().onBackPressed();
				}
			});
		}

		// Runs when the embedded UntilFragment is popped; once the child back stack is empty the
		// list layout returns and the rows are rebuilt so a newly picked expiry appears.
		getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				if (getChildFragmentManager().getBackStackEntryCount() == 0) {
					personalAssistantFragmentLayout.setVisibility(View.VISIBLE);
					untilFragmentLayout.setVisibility(View.GONE);
					updateUI();
				}
			}
		});

		// These lookups come after the listener is registered, which is enough because the
		// listener only fires later on a back stack change.
		personalAssistantFragmentLayout = view.findViewById(R.id.personal_assistant_layout);
		untilFragmentLayout = view.findViewById(R.id.until_fragment_layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up an expiry changed elsewhere while the fragment was not in front.
		refreshUntilEntry();
		ClientCommonApplication.getInstance().notifyActivityResume();
		if (toolbar != null) {
			AccessibilityUtils.announceForAccessibilityCompat(getActivity(), getView(),
				toolbar.getTitle());
		}
	}

	@Override
	public void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	public void refreshUntilEntry() {
		// Does nothing before the fetch has created the rows, or while presence is "None" and the
		// until row is disabled.
		if (untilEntry != null && untilEntry.isEnabled()) {
			if (personalAssitantBusinessLogic.isExpirationTimeEnabled()) {
				untilEntry.setState(formatDate(personalAssitantBusinessLogic.getExpirationTime()));
			} else {
				untilEntry.setState(UntilFragment.FOREVER);
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Dispatches on the row id; the ring splash row has no click action because its switch is
		// handled through toggleSwitch.
		switch (personalAssitantList.get(position).getId()) {
			case FEATURE_PRESENCE:
				showPresenceChooserDialog();
				break;
			case FEATURE_UNTIL:
				showUntilFragment();
				break;
			case FEATURE_TRANSFER:
				showTransferNumberDialog();
				break;
			default:
				break;
		}
	}

	private void showTransferNumberDialog() {
		// Skips opening a second copy while a transfer dialog is already on screen.
		if (transferDialog == null || !transferDialog.isShowing()) {
			final LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
					getActivity().LAYOUT_INFLATER_SERVICE);

			final LinearLayout linearLayout = (LinearLayout) li.inflate(
					R.layout.personal_assistant_transfer_dialog, null);

			final EditText phoneNumberField = linearLayout.findViewById(R.id.configdialogedit);
			// Pre-fills the field with the number the row shows, which initUI takes from the
			// business logic only when transfer is enabled.
			final String currentTransferNumber = personalAssitantList.get(FEATURE_TRANSFER).getState();
			if (!StringUtils.isEmpty(currentTransferNumber)) {
				phoneNumberField.setText(currentTransferNumber);
			}

			final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					setTransferNumber(phoneNumberField.getText().toString());
					dialog.dismiss();
				}
			};
			builder.setContentView(linearLayout)
					.setTitle(getString(R.string.transfer))
					.setCancelable(true)
					.setPositiveButton(R.string.call_ok, listener)
					.setNegativeButton(R.string.call_cancel, null);
			transferDialog = builder.build();
			transferDialog.show();
		}
	}

	private void setTransferNumber(final String number) {
		// An empty entry turns the transfer off but is still stored as the attendant number, and
		// the row summary is hidden because its state is empty.
		if (StringUtils.isEmpty(number)) {
			personalAssitantBusinessLogic.setTransferToAttendantEnabled(false);
		} else {
			personalAssitantBusinessLogic.setTransferToAttendantEnabled(true);
		}
		personalAssitantBusinessLogic.setAttendantNumber(number);
		personalAssitantList.get(FEATURE_TRANSFER).setState(number);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the four rows from the current business logic state and installs a new adapter over
	 * them; callers must supply an empty list first, as updateUI does, or rows are appended again.
	 */
	private void initUI() {
		presenceEntry = new PersonalAssistantListEntry(getString(R.string.availability), FEATURE_PRESENCE);
		presenceEntry.setToggleEnabled(false);
		untilEntry = new PersonalAssistantListEntry(getString(R.string.until), FEATURE_UNTIL);
		transferEntry = new PersonalAssistantListEntry(getString(R.string.transfer), FEATURE_TRANSFER);
		ringSplashEntry = new PersonalAssistantListEntry(getString(R.string.callsettings_ringsplash), FEATURE_RING_SPLASH);

		// With presence "None" every other row is disabled and both switches are shown unchecked
		// and not usable; otherwise the rows show the stored presence, expiry, transfer number and
		// ring splash state.
		if ("None".equals(personalAssitantBusinessLogic.getPresence())) {
			presenceEntry.setChecked(false);
			presenceEntry.setHasToggleButton(true);

			untilEntry.setEnabled(false);
			transferEntry.setEnabled(false);

			ringSplashEntry.setEnabled(false);
			ringSplashEntry.setHasToggleButton(true);
			ringSplashEntry.setToggleEnabled(false);
		} else {
			presenceEntry.setHasToggleButton(true);
			presenceEntry.setToggleEnabled(true);
			presenceEntry.setChecked(true);
			// Fails if the stored presence is not one of the tags registered by
			// populatePresenceList.
			presenceEntry.setState(getString(xsiTagToLocalizedStringMap.get(
					personalAssitantBusinessLogic.getPresence())));

			if (personalAssitantBusinessLogic.isExpirationTimeEnabled()) {
				untilEntry.setState(formatDate(personalAssitantBusinessLogic.getExpirationTime()));
			} else {
				untilEntry.setState(UntilFragment.FOREVER);
			}

			if (personalAssitantBusinessLogic.isTransferToAttendantEnabled()) {
				transferEntry.setState(personalAssitantBusinessLogic.getAttendantNumber());
			}

			ringSplashEntry.setHasToggleButton(true);
			ringSplashEntry.setEnabled(true);
			ringSplashEntry.setChecked(personalAssitantBusinessLogic
				.isRingSplashEnabled());
			ringSplashEntry.setToggleClickable(true);
		}

		personalAssitantList.add(presenceEntry);
		personalAssitantList.add(untilEntry);
		personalAssitantList.add(transferEntry);
		personalAssitantList.add(ringSplashEntry);
		adapter = new PersonalAssistantListAdapter(getActivity(), personalAssitantList, this);
		setListAdapter(adapter);
	}
	/**
	 * Shared error dialog: after a failed fetch OK closes the activity, after a failed save OK
	 * rebuilds the rows from what the business logic now holds.
	 */
	private void showXsiErrorDialog(final boolean isFetchError) {
		final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.call_center_xsi_problem));
		builder.setPositiveButton(R.string.call_ok, null);
		final ThemedAlertDialog dialog = builder.build();

		dialog.setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				if (isFetchError) {
					getActivity().finish();
				} else {
					updateUI();
				}

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Replaces the list object rather than clearing it, because initUI appends to
	 * personalAssitantList and gives the new list to a fresh adapter.
	 */
	private void updateUI() {
		personalAssitantList = new ArrayList<>();
		initUI();
	}

	private void showProgressDialog() {
		String message = getString(R.string.please_wait);
		// Reuses a dialog that is already showing, so overlapping fetch and save calls share one
		// dialog.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
		}
	}

	private void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			// Save becomes visible only when a showing dialog is dismissed here, so it cannot
			// appear before the first fetch has finished.
			saveButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both task starters show the progress dialog first; the task's onPostExecute dismisses it.
	 */
	private void putPersonalAssitantData() {
		showProgressDialog();
		new PutPersonalAssiantDataTask().execute();
	}

	private void getPersonalAssistantData() {
		showProgressDialog();
		new FetchPersonalAssitantDataTask().execute();
	}

	private void showPresenceChooserDialog() {
		// Checks only the item whose tag equals the current presence, so the dialog opens with the
		// active choice marked.
		for (CheckedListItem item: presenceListItems) {
			item.setChecked(item.getTag().equals(personalAssitantBusinessLogic.getPresence()));
		}
		CheckedListAdapter adapter = new CheckedListAdapter(getActivity(), presenceListItems);
		ListView list = new ListView(getActivity());
		list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
		list.setDividerHeight(1);
		list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
		list.setAdapter(adapter);

		ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(getActivity());

		dialogBuilder.setTitle(getActivity().getResources().getString(R.string.availability));
		dialogBuilder.setContentView(list)
				.setCancelable(true)
				.setNegativeButton(
						R.string.call_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}
				);
		dialogBuilder.setCanceledOnTouchOutside(true);

		mPresenceDialog = dialogBuilder.build();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setPresence(presenceListItems.get(position).getTag());
				// Hides rather than dismisses the dialog; a new dialog is built on every call of
				// this method.
				mPresenceDialog.hide();
			}
		});

		mPresenceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		mPresenceDialog.show();
	}

	/**
	 * Applies a presence choice to the rows and the business logic, and for most tags also sets a
	 * default expiry through setUntilTime.
	 */
	protected void setPresence(String presenceTag) {
		presenceEntry.setState(getString(xsiTagToLocalizedStringMap.get(presenceTag)));
		// "None" disables and clears every row except presence; the other tags re-enable the rows
		// and restore the ring splash switch from the stored value.
		if ("None".equals(presenceTag)) {
			disableListItems();
			presenceEntry.setChecked(false);
			presenceEntry.setToggleEnabled(false);
		} else {
			enableListItems();
			presenceEntry.setChecked(true);
			presenceEntry.setToggleEnabled(true);
			ringSplashEntry.setToggleEnabled(true);
			ringSplashEntry.setToggleClickable(true);
			ringSplashEntry.setChecked(personalAssitantBusinessLogic.isRingSplashEnabled());

			// These three tags get no expiry, so the until row reads Forever.
			if ("Out Of Office".equals(presenceTag) ||
					"Unavailable".equals(presenceTag) ||
					"Vacation".equals(presenceTag)) {
				setUntilTime(UntilFragment.FOREVER);
			} else if ("Lunch".equals(presenceTag) ||
				"Meeting".equals(presenceTag) ||
				"Temporarily Out".equals(presenceTag)) {
				// Expires one hour from now; Calendar is lenient by default, so setting 11 PM's
				// HOUR field to 12 rolls into the next day, and a pick at 14:20 gives 15:20.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) + 1);
				setUntilTime(PersonalAssistantBusinessLogic.formatTimeDate(cal));
			} else if ("Business Trip".equals(presenceTag) ||
				"Gone for the Day".equals(presenceTag) ||
				"Training".equals(presenceTag)) {
				// Expires at 23:59 today, leaving seconds as they are; for example a pick at
				// 09:05:30 gives 23:59:30 before formatting.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				setUntilTime(PersonalAssistantBusinessLogic.formatTimeDate(cal));
			}
		}
		// The adapter is refreshed before the new presence is stored, so the entries must already
		// be updated above.
		adapter.notifyDataSetChanged();
		personalAssitantBusinessLogic.setPresence(presenceTag);

	}

	/**
	 * Writes the expiry to the business logic first, and updates the until row only when the
	 * fragment is still attached, since the result can arrive from UntilFragment or
	 * onActivityResult.
	 */
	private void setUntilTime(String time) {
		// FOREVER means no expiry: the flag is cleared and an empty time is stored.
		if (UntilFragment.FOREVER.equals(time)) {
			personalAssitantBusinessLogic.setExpirationTimeEnabled(false);
			personalAssitantBusinessLogic.setExpirationTime("");
		} else {
			personalAssitantBusinessLogic.setExpirationTimeEnabled(true);
			personalAssitantBusinessLogic.setExpirationTime(time);
		}

		if (getActivity() != null && !isDetached()) {
			personalAssitantList.get(FEATURE_UNTIL).setState(formatDate(time));
			adapter.notifyDataSetChanged();
		}
	}

	private void enableListItems() {
		for (PersonalAssistantListEntry entry : personalAssitantList) {
			// The presence row is skipped in both loops because it is the control that enables or
			// disables the rest.
			if (!(entry.getId() == FEATURE_PRESENCE)) {
				entry.setEnabled(true);
			}
		}
	}

	private void disableListItems() {
		for (PersonalAssistantListEntry entry : personalAssitantList) {
			if (!(entry.getId() == FEATURE_PRESENCE)) {
				entry.setChecked(false);
				entry.setEnabled(false);
				entry.setToggleEnabled(false);
				entry.setState("");
			}
		}
	}

	@Override
	public void toggleSwitch(int position) {
		// The position comes from the switch's tag, which getView sets to the row's position.
		if (personalAssitantList.get(position).getId() == FEATURE_RING_SPLASH) {
			toggleRingSplash();
		}
	}

	public void toggleRingSplash() {
		// The list is indexed by the FEATURE_ constant, which equals the row position given
		// initUI's order.
		personalAssitantList.get(FEATURE_RING_SPLASH).toggle();
		personalAssitantBusinessLogic.toggleRingSplash();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == UNTIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Accepts the chosen time only for the until request and an OK result, reading it from
			// the "TIME" extra.
			setUntilTime(data.getExtras().getString("TIME"));
		}
	}

	/**
	 * Turns a stored date string into display text via UntilFragment.formatDate; if parsing throws
	 * ParseException the error is logged and the input is returned unchanged, which keeps FOREVER
	 * recognizable to the adapter.
	 */
	private String formatDate(String date) {
		try {
			date = UntilFragment.formatDate(PersonalAssistantBusinessLogic
				.getCalendarFromDateString(date), getActivity());
		} catch (ParseException e) {
			Log.e(TAG, e.toString());
		}
		return date;
	}

	/**
	 * Each tag feeds both the chooser items and the tag-to-string map, so the two always hold the
	 * same ten tags.
	 */
	private void populatePresenceList() {
		addToPresenceList("None", R.string.presence_none);
		addToPresenceList("Business Trip", R.string.presence_business_trip);
		addToPresenceList("Gone for the Day", R.string.presence_gone_for_the_day);
		addToPresenceList("Lunch", R.string.presence_launch);
		addToPresenceList("Meeting", R.string.presence_meeting);
		addToPresenceList("Out Of Office", R.string.presence_out_of_office);
		addToPresenceList("Temporarily Out", R.string.presence_temprorarily_out);
		addToPresenceList("Training", R.string.presence_training);
		addToPresenceList("Unavailable", R.string.presence_unavailable);
		addToPresenceList("Vacation", R.string.presence_vacation);
	}

	private void addToPresenceList(final String tag, final int stringId) {
		presenceListItems.add(new CheckedListItem(tag, stringId));
		xsiTagToLocalizedStringMap.put(tag, stringId);
	}

	/**
	 * Swaps the list layout for the child container and adds UntilFragment on the child back
	 * stack, so back or a pop restores the list through the listener set in onViewCreated.
	 */
	public void showUntilFragment() {
		personalAssistantFragmentLayout.setVisibility(View.GONE);
		untilFragmentLayout.setVisibility(View.VISIBLE);
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(untilFragmentLayout.getId(), new UntilFragment());
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Returns true when it consumed back by popping the embedded UntilFragment, and false when
	 * there was nothing to pop.
	 */
	public boolean onBackPressed() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		}

		return false;
	}

	/**
	 * Holds one row's label, summary text and enabled and switch flags; the adapter reads these to
	 * draw the row.
	 */
	class PersonalAssistantListEntry {
		private String entryState;
		private String entryName;
		private int entryId;
		/**
		 * Rows start enabled with no switch, and a shown switch starts enabled but not clickable.
		 */
		private boolean isEnabled = true;
		private boolean hasToggleButton = false;
		private boolean isToggleEnabled = true;
		private boolean isChecked = false;
		private boolean isToggleClickable = false;

		public PersonalAssistantListEntry(final String entryName, final int id) {
			this.entryName = entryName;
			this.entryId = id;
		}

		public String getName() {
			return entryName;
		}

		public void setName(String entryName) {
			this.entryName = entryName;
		}

		public String getState() {
			return entryState;
		}

		public void setState(String entryState) {
			this.entryState = entryState;
		}

		public boolean isEnabled() {
			return isEnabled;
		}

		public void setEnabled(final boolean enabled) {
			isEnabled = enabled;
		}

		public boolean hasToggleButton() {
			return hasToggleButton;
		}

		public void setHasToggleButton(final boolean hasToggleButton) {
			this.hasToggleButton = hasToggleButton;
		}

		public boolean isChecked() {
			return isChecked;
		}

		public void setChecked(final boolean checked) {
			isChecked = checked;
		}

		public void toggle() {
			isChecked = !isChecked;
		}

		public int getId() {
			return entryId;
		}

		public void setToggleEnabled(final boolean enabled) {
			isToggleEnabled = enabled;
		}

		public void setToggleClickable(final boolean clickable) {
			isToggleClickable = clickable;
		}

		public boolean isToggleClickable() {
			return isToggleClickable;
		}

		public boolean isToggleEnabled() {
			return isToggleEnabled;
		}
	}

	/**
	 * Draws the rows with the personal_assitant_preference layout and sends switch taps to the
	 * listener given in the constructor.
	 */
	public class PersonalAssistantListAdapter extends BaseAdapter {

		private ArrayList<PersonalAssistantListEntry> entryList;
		private LayoutInflater mInflater;
		private SwitchToggleListener mToggleListener;

		public PersonalAssistantListAdapter(final Context context,
		                                    final ArrayList<PersonalAssistantListEntry> list,
		                                    final SwitchToggleListener listener) {
			entryList = list;
			mInflater = LayoutInflater.from(context);
			mToggleListener = listener;
		}

		@Override
		public boolean isEnabled(int position) {
			return entryList.get(position).isEnabled();
		}

		@Override
		public int getCount() {
			return entryList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return entryList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater
					.inflate(R.layout.personal_assitant_preference, null);
				holder = createViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final PersonalAssistantListEntry entry = entryList.get(position);
			holder.title.setText(entry.getName());
			String data = entry.getState();

			// An empty or null state hides the summary line; FOREVER is swapped for its localized
			// text.
			if (TextUtils.isEmpty(data)) {
				holder.summary.setVisibility(View.GONE);
			} else {
				holder.summary.setVisibility(View.VISIBLE);
				if (UntilFragment.FOREVER.equals(data)) {
					holder.summary.setText(
						getString(xsiTagToLocalizedStringMap.get(
							UntilFragment.FOREVER)));
				} else {
					holder.summary.setText(data);
				}
			}

			// The switch carries its row position so the shared click listener in createViewHolder
			// knows which row was tapped.
			if (entry.hasToggleButton()) {
				holder.toggle.setVisibility(View.VISIBLE);
				holder.toggle.setTag(position);
				holder.toggle.setChecked(entry.isChecked());
				// Focus follows clickability so a switch that only mirrors state does not take
				// focus from the row.
				if (entry.isToggleClickable()) {
					holder.toggle.setFocusable(true);
				} else {
					holder.toggle.setFocusable(false);
				}
				holder.toggle.setClickable(entry.isToggleClickable());
				holder.toggle.setEnabled(entry.isToggleEnabled());
			}

			convertView.setEnabled(isEnabled(position));
			return convertView;
		}

		/**
		 * The switch listener is attached once per inflated view and reads the position at tap
		 * time, so it stays correct when the view is reused for another row.
		 */
		private ViewHolder createViewHolder(final View viewView) {
			ViewHolder holder = new ViewHolder();
			holder.title = viewView.findViewById(android.R.id.title);
			holder.summary = viewView.findViewById(android.R.id.summary);
			holder.toggle = viewView.findViewById(R.id.toggle);
			holder.toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					int position = (Integer) v.getTag();
					if (mToggleListener != null) {
						mToggleListener.toggleSwitch(position);
					}
				}
			});

			return holder;
		}

		/**
		 * Swaps in another list and redraws.
		 */
		public void updatePersonalAsssitantList(final ArrayList<PersonalAssistantListEntry> list) {
			entryList = list;
			notifyDataSetChanged();
		}

		class ViewHolder {
			TextView title;
			TextView summary;
			Switch toggle;
		}
	}

	/**
	 * Sends the edited settings on a background thread; on success the activity closes, on failure
	 * the error dialog offers a rebuild of the rows.
	 */
	private class PutPersonalAssiantDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(final Void... params) {
			return personalAssitantBusinessLogic.putPersonalAssistantData();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			hideProgressDialog();
			Activity activity = getActivity();
			// Skips any UI work when the fragment or activity is already going away, but the
			// progress dialog is still dismissed first.
			if (!isDetached() && activity != null && !activity.isFinishing()) {
				if (result) {
					activity.finish();
				} else {
					showXsiErrorDialog(false);
				}
			}
		}
	}

	/**
	 * Loads the settings off the main thread; the rows exist only after this reports success.
	 */
	private class FetchPersonalAssitantDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(final Void... unused) {
			return personalAssitantBusinessLogic.fetchPersonalAssistantData();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			hideProgressDialog();
			// Exits after hiding the progress dialog if the screen is gone, since initUI and the
			// error dialog both need the activity.
			if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if (result) {
				initUI();
			} else {
				showXsiErrorDialog(true);
			}
		}
	}
}
