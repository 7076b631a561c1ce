/*
 * Lets the user pick a target number for a new call, a transfer or a conference addition, then
 * hands that number to the application's call controller. The static chooseNumber... helpers
 * resolve a number straight from a contact, directory entry, call-log entry or dialpad string, and
 * open a number-list dialog when an extended contact has several numbers. An instance holds one
 * selection source at a time: the newInstance factories set the mode and one source, onViewCreated
 * binds the views, registers for contact changes and calls updateUI, and the update... methods
 * clear every source before setting a new one and refreshing. updateViews chooses between the
 * dialed-number view, a default prompt and a contact card; taps on the card's number rows set
 * choosenNumber, which the mode-specific accept buttons then send. On tablets the title and
 * buttons follow the request mode, while on phones every part of the chooser layout is hidden.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.activity.fragment.BaseFragment;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Keeps at most one of contact, contactInfo, callLogInfo and dialpadNumber as the active source,
 * because each updateContact/updateNumber call runs cleanFragmentData before setting its own
 * field.
 */
public class IncallContactChooserFragment extends BaseFragment implements OnContactChangedEventListener
{

	private static final String TAG = Log.getTagUI(IncallContactChooserFragment.class);
	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * Its request type (1 new call, 2 transfer, 3 conference) drives updateTitleAndButtons, so it
	 * must be set before updateUI runs on a tablet.
	 */
	private ICallRequestMode mode;
	/**
	 * Number the accept buttons send; an empty value means no choice yet, and the listeners then
	 * show a toast instead of acting.
	 */
	private String choosenNumber;
	/**
	 * When non-empty, updateViews shows the dialed-number view ahead of any contact source.
	 */
	private String dialpadNumber;
	private ExtendedContact contact;
	private ContactInfo contactInfo;
	private CallLogInfo callLogInfo;
	private ImageView avatar;
	private TextView displayName;
	private TextView statusText;
	private TextView selectionTextView;
	private TextView dialedNumberView;
	/**
	 * Rebuilt from the active source in showContactCardUI; the select... methods read their
	 * numbers from it, so they rely on a card having been shown first.
	 */
	private ContactUIDetails selectedContactDetails;
	private View workPhoneLayout;
	private View homePhoneLayout;
	private View mobilePhoneLayout;
	private View extensionPhoneLayout;
	/**
	 * The four check marks are hidden together by clearSelectedNumber before one is shown, so at
	 * most one row appears selected.
	 */
	private View moiblePhoneCheck;
	private View extensionPhoneCheck;
	private TextView locationText;
	private View homePhoneCheck;
	private View workPhoneCheck;
	private TextView workNumber;
	private TextView homeNumber;
	private TextView mobileNumber;
	private TextView extensionNumber;
	private TextView titleModeView;
	private LinearLayout defaultView;
	private ScrollView contactCardView;
	private TextView firstAcceptButton;
	private TextView secondAcceptButton;
	private TextView cancelButton;
	/**
	 * Static, so it is shared by every instance and by the static helpers; showNumberChooserDialog
	 * dismisses any dialog still held here before storing a new one.
	 */
	private static ThemedAlertDialog dialog;
	private View confPhoneLayout;
	private View callLogPhoneLayout;
	private TextView callLogPhone;

	/**
	 * The factories store their arguments in plain fields rather than in an arguments Bundle, and
	 * set only the mode plus at most one source.
	 */
	public static IncallContactChooserFragment newInstance(final ICallRequestMode mode)
	{
		final IncallContactChooserFragment ret = new IncallContactChooserFragment();
		ret.mode = mode;
		return ret;
	}

	public static IncallContactChooserFragment newInstance(final ICallRequestMode mode, final AbstractContact contact)
	{
		final IncallContactChooserFragment ret = new IncallContactChooserFragment();
		ret.mode = mode;
		// Any other kind of AbstractContact is dropped, so the fragment has no source and
		// updateViews shows the default prompt.
		if (contact instanceof ExtendedContact)
		{
			ret.contact = (ExtendedContact) contact;
		}
		return ret;
	}

	public static IncallContactChooserFragment newInstance(final ICallRequestMode mode, final CallLogInfo callLogInfo)
	{
		final IncallContactChooserFragment ret = new IncallContactChooserFragment();
		ret.mode = mode;
		ret.callLogInfo = callLogInfo;
		return ret;
	}

	public static IncallContactChooserFragment newInstance(final ICallRequestMode mode, final ContactInfo contactInfo)
	{
		final IncallContactChooserFragment ret = new IncallContactChooserFragment();
		ret.mode = mode;
		ret.contactInfo = contactInfo;
		return ret;
	}

	public static IncallContactChooserFragment newInstance(final ICallRequestMode mode, final String newNumber)
	{
		final IncallContactChooserFragment ret = new IncallContactChooserFragment();
		ret.mode = mode;
		ret.dialpadNumber = newNumber;
		return ret;
	}

	/**
	 * Clears the source along with replacing the mode, so the default prompt shows until a new
	 * source arrives; updateUI re-applies the title and buttons for the new mode on tablets.
	 */
	public void updateMode(final ICallRequestMode mode)
	{
		this.mode = mode;
		cleanFragmentData();
		updateUI();
	}

	public void updateContact(final AbstractContact contact)
	{
		cleanFragmentData();
		if (contact instanceof ExtendedContact)
		{
			this.contact = (ExtendedContact) contact;
			// The priority number is only the starting choice; updateViews leads to
			// preselectDefaultNumber, which replaces it with the number of the row it marks.
			this.choosenNumber = this.contact.getPriorityNumber();
		}
		updateViews();
	}

	public void updateContact(final CallLogInfo contact)
	{
		cleanFragmentData();
		// A call-log entry shows a single number row without check marks, so its enhanced number
		// becomes the choice directly.
		this.choosenNumber = contact.getEnhancedNumber();
		this.callLogInfo = contact;
		updateViews();
	}

	public void updateContact(final ContactInfo contact)
	{
		cleanFragmentData();
		this.choosenNumber = contact.getDefaultNumber();
		this.contactInfo = contact;
		updateViews();
	}

	public void updateNumber(final String newNumber)
	{
		cleanFragmentData();
		// Both fields get the same value so the dialed-number view shows exactly the number the
		// accept buttons will send.
		this.choosenNumber = newNumber;
		this.dialpadNumber = newNumber;
		updateViews();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View v = inflater.inflate(R.layout.incall_contact_chooser_fragment, container, false);
		return v;
	}

	@Override
	public void onViewCreated(final android.view.View view, final android.os.Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		titleModeView = (TextView) view.findViewById(R.id.title_mode);
		selectionTextView = (TextView) view.findViewById(R.id.selection_text);
		defaultView = (LinearLayout) view.findViewById(R.id.default_view);
		contactCardView = (ScrollView) view.findViewById(R.id.contact_card);
		dialedNumberView = (TextView) view.findViewById(R.id.dialed_number);
		firstAcceptButton = (TextView) view.findViewById(R.id.first_accept_button);
		secondAcceptButton = (TextView) view.findViewById(R.id.second_accept_button);
		cancelButton = (TextView) view.findViewById(R.id.cancel_button);
		// Only cancel is wired here; the accept buttons get their listeners in
		// updateTitleAndButtons because their action depends on the mode.
		cancelButton.setOnClickListener(cancelListener);

		avatar = (ImageView) view.findViewById(R.id.avatar);
		displayName = (TextView) view.findViewById(R.id.name_view);
		statusText = (TextView) view.findViewById(R.id.status_text);
		locationText = (TextView) view.findViewById(R.id.location_text);
		// These parts of the shared contact-card layout are hidden in the chooser.
		view.findViewById(R.id.buddy_triangle).setVisibility(View.GONE);
		view.findViewById(R.id.own_message).setVisibility(View.GONE);

		confPhoneLayout = view.findViewById(R.id.conf_layout);
		// The conference row is hidden here and again on every refresh by
		// hideAllContactDetailViews.
		confPhoneLayout.setVisibility(View.GONE);
		workPhoneLayout = view.findViewById(R.id.work_phone_layout);
		// The four typed number rows share one listener, which tells them apart by comparing the
		// clicked view with each stored layout.
		workPhoneLayout.setOnClickListener(onNumberSelectedListener);
		homePhoneLayout = view.findViewById(R.id.home_phone_layout);
		homePhoneLayout.setOnClickListener(onNumberSelectedListener);
		mobilePhoneLayout = view.findViewById(R.id.mobile_phone_layout);
		mobilePhoneLayout.setOnClickListener(onNumberSelectedListener);
		extensionPhoneLayout = view.findViewById(R.id.ext_phone_layout);
		extensionPhoneLayout.setOnClickListener(onNumberSelectedListener);

		// call log
		callLogPhoneLayout = view.findViewById(R.id.phone_layout);

		// All rows reuse one phone-row layout; initLayout sets each row's label and hides its own
		// call buttons so a tap only selects the number.
		initLayout(workPhoneLayout, R.string.work_phone);
		initLayout(homePhoneLayout, R.string.personal_phone);
		initLayout(mobilePhoneLayout, R.string.mobile_phone);
		initLayout(extensionPhoneLayout, R.string.work_extension);
		initLayout(callLogPhoneLayout, R.string.phone);

		// Each row is searched separately because all rows use the same child ids.
		workPhoneCheck = workPhoneLayout.findViewById(R.id.check_image_view);
		homePhoneCheck = homePhoneLayout.findViewById(R.id.check_image_view);
		moiblePhoneCheck = mobilePhoneLayout.findViewById(R.id.check_image_view);
		extensionPhoneCheck = extensionPhoneLayout.findViewById(R.id.check_image_view);

		workNumber = (TextView) workPhoneLayout.findViewById(R.id.phone_number_text);
		homeNumber = (TextView) homePhoneLayout.findViewById(R.id.phone_number_text);
		mobileNumber = (TextView) mobilePhoneLayout.findViewById(R.id.phone_number_text);
		extensionNumber = (TextView) extensionPhoneLayout.findViewById(R.id.phone_number_text);
		callLogPhone = (TextView) callLogPhoneLayout.findViewById(R.id.phone_number_text);

		// Paired with the removal in onDestroy; the callbacks reload the shown contact and refresh
		// the card.
		app.getXmppContactManager().addContactChangedEventListener(this);

		// Must come after the lookups above, since both UI paths touch those fields.
		updateUI();

		// The drawer stays disabled while the chooser is visible; onHiddenChanged toggles it as
		// the fragment is hidden or shown again.
		if (getActivity() instanceof MainActivity)
		{
			((MainActivity) getActivity()).disableDrawer();
		}
	}

	private void initLayout(final View phoneLayout, final int labelResId)
	{
		// The buttons container is made visible while the voice and video buttons inside it are
		// hidden.
		final TextView phoneLabel = (TextView) phoneLayout.findViewById(R.id.phone_number_label);
		phoneLabel.setText(labelResId);

		phoneLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		phoneLayout.findViewById(R.id.voice_call_button).setVisibility(View.GONE);
		phoneLayout.findViewById(R.id.video_call_button).setVisibility(View.GONE);
	}

	private void clearSelectedNumber()
	{
		workPhoneCheck.setVisibility(View.GONE);
		homePhoneCheck.setVisibility(View.GONE);
		moiblePhoneCheck.setVisibility(View.GONE);
		extensionPhoneCheck.setVisibility(View.GONE);
	}

	/**
	 * For an extended contact, one number is used directly, two or more open the chooser dialog
	 * and return early, and zero leave number null so the no-number toast shows. Other contacts
	 * use their SIP URI. Example: a contact with 3 numbers gets a dialog of 3 rows; tapping the
	 * second calls onNumberChosen with that number and the contact's display name.
	 */
	public static void chooseNumberForContactInfo(final Activity activity, final AbstractContact contactInfo)
	{
		String number = null;
		String name = null;

		if (contactInfo instanceof ExtendedContact)
		{
			final ExtendedContact contact = (ExtendedContact) contactInfo;
			final ArrayList<Communication> numbers = contact.getAllNumbers();
			name = ContactUtils.getDisplayName(contact);

			if (numbers.size() == 1)
			{
				number = numbers.get(0).getNumberToBeDialed();
			}
			else if (numbers.size() > 1)
			{
				showNumberChooserDialog(activity, numbers, name);
				return;
			}
		}
		else
		{
			number = contactInfo.getSipUri();
			name = contactInfo.getName();
		}

		if (TextUtils.isEmpty(number))
		{
			BackgroundToast.show(activity, activity.getString(R.string.nophonenumber));
		}
		else
		{
			onNumberChosen(number, activity, name);
		}

	}

	public static void chooseNumberForContactInfo(final Activity activity, final CallLogInfo callLogInfo)
	{
		// Uses the entry's enhanced number; an empty one produces a toast instead of a call.
		final String number = callLogInfo.getEnhancedNumber();

		if (TextUtils.isEmpty(number))
		{
			BackgroundToast.show(activity, activity.getString(R.string.call_log_has_no_number));
		}
		else
		{
			onNumberChosen(number, activity, ContactUtils.getCallLogName(callLogInfo));
		}
	}

	public static void chooseNumberForContactInfo(final Activity activity, final ContactInfo contactInfo)
	{
		// TODO use device setting?
		final String number = contactInfo.getDefaultNumber();
		if (TextUtils.isEmpty(number))
		{
			BackgroundToast.show(activity, activity.getString(R.string.call_log_has_no_number));
		}
		else
		{
			onNumberChosen(number, activity, ContactUtils.getDisplayName(contactInfo));
		}
	}

	public static void chooseNumberFromDialpad(final Activity activity, final String number)
	{
		if (TextUtils.isEmpty(number))
		{
			BackgroundToast.show(activity, activity.getString(R.string.numberremind));
		}
		else
		{
			// The dialed string also serves as the display name, since there is no contact behind
			// it.
			onNumberChosen(number, activity, number);
		}
	}

	public static void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			// Nulling the field makes later calls no-ops until another dialog is stored.
			dialog = null;
		}
	}

	private static void showNumberChooserDialog(final Activity activity, final ArrayList<Communication> numberList,
			final String title)
	{
		// One row per Communication, labelled with its number to be dialed; the click handler
		// reads that label back as the number to dial.
		final ArrayList<DialogListItem> dialogList = new ArrayList<>();

		for (final Communication number : numberList)
		{
			dialogList.add(new DialogListItem(number.getNumberToBeDialed()));
		}

		final DialogListAdapter adapter = new DialogListAdapter(activity, dialogList);

		final ListView menuList = new ListView(activity);
		menuList.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
		menuList.setDividerHeight(1);
		menuList.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
		menuList.setAdapter(adapter);

		final ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(activity);
		menuBuilder.setTitle(title).setContentView(menuList).setCancelable(true).setCanceledOnTouchOutside(true);

		// Any dialog still showing is dismissed before the static reference is replaced, so it is
		// not left open with nothing pointing at it.
		dismissDialog();
		dialog = menuBuilder.build();

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// The dialog is dismissed before onNumberChosen, which also presses back on the
				// activity.
				dismissDialog();
				final String number = adapter.getItem(position).getText().toString();
				// The dialog title, the contact's display name, is passed on as the name for the
				// call.
				onNumberChosen(number, activity, title);
			}

		});
		dialog.show();
	}

	/**
	 * Marks and selects the tapped row's number, then stores it as the extended contact's default
	 * number so preselectDefaultNumber marks the same row the next time the card is shown.
	 */
	View.OnClickListener onNumberSelectedListener = new View.OnClickListener()
	{

		@Override
		public void onClick(final View v)
		{
			clearSelectedNumber();
			if (v.equals(workPhoneLayout))
			{
				selectWorkNumber();
			}
			else if (v.equals(homePhoneLayout))
			{
				selectHomeNumber();
			}
			else if (v.equals(mobilePhoneLayout))
			{
				selectMobileNumber();
			}
			else if (v.equals(extensionPhoneLayout))
			{
				selectExtensionNumber();
			}

			// The write-back happens only for an extended contact and a non-empty selection;
			// directory rows use this listener too but have no such contact.
			if (!StringUtils.isEmpty(choosenNumber) && contact != null)
			{
				contact.setDefaultNumber(choosenNumber);
			}
		}

	};

	/**
	 * The back press closes the chooser first, then the controller receives the number with the
	 * name to display.
	 */
	private static void onNumberChosen(final String number, final Activity activity, final String name)
	{
		activity.onBackPressed();
		ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
				.onNumberChosen(activity, number, name);
	}

	@Override
	public void onDestroy()
	{
		// Unregistering here stops contact-change callbacks once the fragment is destroyed.
		app.getXmppContactManager().removeContactChangedEventListener(this);
		super.onDestroy();
	}

	private void updateUI()
	{
		// Tablets show the full chooser; phones hide it.
		if (ClientCommonApplication.getInstance().isTablet())
		{
			updateUiOnTablet();
		}
		else
		{
			updateUiOnPhone();
		}
	}

	private void updateUiOnTablet()
	{
		updateTitleAndButtons();
		updateViews();
	}

	private void updateUiOnPhone()
	{
		// Makes the root transparent and hides every chooser part, so nothing from this layout is
		// visible on a phone.
		getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
		titleModeView.setVisibility(View.GONE);
		selectionTextView.setVisibility(View.GONE);
		defaultView.setVisibility(View.GONE);
		dialedNumberView.setVisibility(View.GONE);
		contactCardView.setVisibility(View.GONE);
		firstAcceptButton.setVisibility(View.GONE);
		secondAcceptButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}

	private void updateTitleAndButtons()
	{
		// Request type 1 sets up voice and optional video calls, 2 a transfer and 3 a conference
		// addition.
		int titleId = -1;
		switch (mode.getRequestType())
		{
			case 1:
				titleId = R.string.new_call;
				firstAcceptButton.setText(R.string.contextmenu_voicecall);
				firstAcceptButton.setOnClickListener(newVoiceCallListener);
				// The video button is shown only when the call controller reports video enabled;
				// otherwise it is hidden.
				if (ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isVideoEnabled())
				{
					secondAcceptButton.setText(R.string.contextmenu_videocall);
					secondAcceptButton.setVisibility(View.VISIBLE);
					secondAcceptButton.setOnClickListener(newVideoCallListener);
				}
				else
				{
					secondAcceptButton.setVisibility(View.GONE);
				}
				break;
			case 2:
				titleId = R.string.transfer_mode;

				boolean hasBackgroundCalls = false;

				// Call type 2 checks for background calls in general and type 1 for background XSI
				// calls; any other call type leaves the flag false.
				if (mode.getCallType() == 2)
				{
					hasBackgroundCalls = app.getCallControllerBusinessLogic().hasBackgroundCalls();
				}
				else if (mode.getCallType() == 1)
				{
					hasBackgroundCalls = app.getCallControllerBusinessLogic().hasBackgroundXsiCalls();
				}

				final UCConfiguration ucConfiguration = app.getUCConfiguration();
				final boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
				final boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

				// Example: blind on and talk-first off gives a direct transfer only; blind on with
				// background calls also gives direct only; blind off, talk-first on and no
				// background calls gives talk-first only; blind on, talk-first on and no
				// background calls reaches the final branch and shows both buttons, as does both
				// settings off.
				if ((hasBackgroundCalls && isBlindTransferEnabled)
						|| (isBlindTransferEnabled && !isTalkFirstTransferEnabled))
				{
					// direct transfer case
					firstAcceptButton.setText(R.string.transfer);
					firstAcceptButton.setOnClickListener(transferDirectListener);
					secondAcceptButton.setVisibility(View.GONE);
				}
				else if (!isBlindTransferEnabled && (isTalkFirstTransferEnabled))
				{
					// talk first transfer case
					if (!hasBackgroundCalls)
					{
						firstAcceptButton.setText(R.string.transfer_call_first);
						firstAcceptButton.setOnClickListener(transferTalkFirstListener);
						secondAcceptButton.setVisibility(View.GONE);
					}
				}
				else
				// transfer and consult case
				{
					firstAcceptButton.setText(R.string.transfer);
					firstAcceptButton.setOnClickListener(transferDirectListener);
					secondAcceptButton.setVisibility(View.VISIBLE);
					secondAcceptButton.setText(R.string.transfer_call_first);
					secondAcceptButton.setOnClickListener(transferTalkFirstListener);
				}
				break;
			case 3:
				titleId = R.string.conference_mode;
				firstAcceptButton.setText(R.string.btn_call_add_to_conference);
				firstAcceptButton.setOnClickListener(addToConferenceListener);
				secondAcceptButton.setVisibility(View.GONE);
				break;
		}
		titleModeView.setText(titleId);
	}

	private void updateViews()
	{
		// The order sets priority: a dialed number wins over any contact source, and with no
		// source at all the default prompt shows.
		if (!TextUtils.isEmpty(dialpadNumber))
		{
			showDialANumberUI();
		}
		else if (contact == null && contactInfo == null && callLogInfo == null)
		{
			showDefaultUI();
		}
		else
		{
			showContactCardUI();
		}
	}

	private void showDefaultUI()
	{
		// Shows the prompt and hides both the dialed number and the card.
		selectionTextView.setText(R.string.selection_text);
		dialedNumberView.setVisibility(View.GONE);
		contactCardView.setVisibility(View.GONE);
		defaultView.setVisibility(View.VISIBLE);
	}

	private void showDialANumberUI()
	{
		selectionTextView.setText(R.string.dial_number);
		dialedNumberView.setVisibility(View.VISIBLE);
		dialedNumberView.setText(dialpadNumber);
		contactCardView.setVisibility(View.GONE);
		defaultView.setVisibility(View.GONE);
	}

	private void showContactCardUI()
	{
		selectionTextView.setText(R.string.selection_number);
		contactCardView.setVisibility(View.VISIBLE);
		dialedNumberView.setVisibility(View.GONE);
		defaultView.setVisibility(View.GONE);

		// Every detail row is hidden first so rows shown for an earlier source don't remain; the
		// branch below then shows only the rows its source needs.
		hideAllContactDetailViews();
		if (contact != null)
		{
			selectedContactDetails = new ContactUIDetails(contact);
			updateContactCardVisibility();
			populateContactCardDetails();
		}
		else if (contactInfo != null)
		{
			selectedContactDetails = new ContactUIDetails(contactInfo);
			updateDirectoryContactVisibility();
			populateDirectoryContactDetails();
		}
		else if (callLogInfo != null)
		{
			selectedContactDetails = new ContactUIDetails(callLogInfo);
			updateCallLogVisibility();
			populateCallLogDetails();
		}
	}

	private void hideAllContactDetailViews()
	{
		statusText.setVisibility(View.GONE);
		locationText.setVisibility(View.GONE);
		mobilePhoneLayout.setVisibility(View.GONE);
		homePhoneLayout.setVisibility(View.GONE);
		callLogPhoneLayout.setVisibility(View.GONE);
		workPhoneLayout.setVisibility(View.GONE);
		extensionPhoneLayout.setVisibility(View.GONE);
		confPhoneLayout.setVisibility(View.GONE);
	}

	private void updateDirectoryContactVisibility()
	{
		// A directory entry always shows the work row and shows the extension row only when it has
		// an extension.
		workPhoneLayout.setVisibility(View.VISIBLE);
		if (!StringUtils.isEmpty(contactInfo.getExtension()))
		{
			extensionPhoneLayout.setVisibility(View.VISIBLE);
		}
	}

	private void populateDirectoryContactDetails()
	{
		// Directory entries get an initials avatar and no row is marked, so choosenNumber keeps
		// the default number set by updateContact.
		displayName.setText(ContactUtils.getDisplayName(selectedContactDetails));
		AvatarUtils.setDefaultProfileAvatar(avatar, ContactUtils.getInitials(selectedContactDetails));
		workNumber.setText(selectedContactDetails.getWorkPhone());
		extensionNumber.setText(selectedContactDetails.getExtPhone());
		// TODO preselect number here if needed
	}

	private void populateCallLogDetails()
	{
		displayName.setText(ContactUtils.getDisplayName(selectedContactDetails));
		// The avatar comes from the original CallLogInfo, and the single row shows the details'
		// work phone.
		CallHistoryManager.populateAvatar((CallLogInfo) selectedContactDetails.getOriginalContact(), avatar);
		callLogPhone.setText(selectedContactDetails.getWorkPhone());
		// Drawables and text are cleared as well as hiding the view, so nothing from an earlier
		// contact remains.
		locationText.setCompoundDrawables(null, null, null, null);
		locationText.setText("");
		locationText.setVisibility(View.GONE);
	}

	private void updateCallLogVisibility()
	{
		// TODO update other?
		callLogPhoneLayout.setVisibility(View.VISIBLE);
	}

	private void updateContactCardVisibility()
	{
		// Extended contacts get per-type rows; the other branch shows the status and the work row
		// only when the SIP URI is non-empty after stripping.
		if (contact instanceof ExtendedContact)
		{
			updateExtendedContactLayout(contact);
		}
		else
		{
			statusText.setVisibility(View.VISIBLE);
			if (contact != null && !TextUtils.isEmpty(contact.getSipUri())
					&& !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(contact.getSipUri())))
			{
				workPhoneLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateExtendedContactLayout(final ExtendedContact contact)
	{
		// The XMPP contact is looked up by the first JID, and a temporary one is created if none
		// exists; with no JIDs it stays null and the status line stays hidden.
		XMPPContact xmppContact = null;

		// TODO if jidlist empty? show loading
		if (!contact.getJidList().isEmpty())
		{
			xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
					.findContactByXmppUri(contact.getJidList().get(0));
			if (xmppContact == null)
			{
				xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
						.createTempXmppContact(contact);
			}
		}

		if (xmppContact != null && (xmppContact.isSubscribed() || xmppContact.isSubscribeRequested()))
		{
			statusText.setVisibility(View.VISIBLE);
		}

		// equals is called on the literal, so a null type counts as not a conference; conference
		// contacts show no number rows at all.
		final boolean isConference = "conference".equals(contact.getType());

		// Each typed row is shown only when its number list is non-empty.
		if (!isConference && !contact.getWorkPhoneList().isEmpty())
		{
			workPhoneLayout.setVisibility(View.VISIBLE);
		}
		if (!isConference && !contact.getExtNumberList().isEmpty())
		{
			extensionPhoneLayout.setVisibility(View.VISIBLE);
		}
		if (!isConference && !contact.getMobilePhoneList().isEmpty())
		{
			mobilePhoneLayout.setVisibility(View.VISIBLE);
		}
		if (!isConference && !contact.getHomePhoneList().isEmpty())
		{
			homePhoneLayout.setVisibility(View.VISIBLE);
		}
	}

	private void populateContactCardDetails()
	{
		displayName.setText(ContactUtils.getDisplayName(selectedContactDetails));
		final Activity activity = getActivity();
		// The location line is updated only while an activity is attached.
		if (activity != null && !isDetached())
		{
			if (StringUtils.isEmpty(selectedContactDetails.getLocationText()))
			{
				locationText.setCompoundDrawables(null, null, null, null);
				locationText.setText("");
				locationText.setVisibility(View.GONE);
			}
			else
			{
				locationText.setCompoundDrawablesWithIntrinsicBounds(
						ResUtils.generateReusableTintedDrawable(R.drawable.profile_location, R.color.SecondaryText),
						null, null, null);
				locationText.setText(selectedContactDetails.getLocationText());
				locationText.setVisibility(View.VISIBLE);
			}
		}

		if (!selectedContactDetails.isDefaultAvatar() && selectedContactDetails.getAvatarUri() != null)
		{
			// The tag records which avatar URI this view is showing; the default-avatar branch
			// clears it.
			avatar.setTag(selectedContactDetails.getAvatarUri());
			ClientCommonApplication
					.getInstance()
					.getXmppAvatarManager()
					.displayImage(selectedContactDetails.getAvatarUri(), avatar,
							ContactUtils.getInitials(selectedContactDetails));
		}
		else
		{
			avatar.setTag(null);
			AvatarUtils.setDefaultAvatar(avatar, ContactUtils.getInitials(selectedContactDetails));
		}

		// Fills the status line from the contact's XMPP presence.
		ResUtils.populateXMPPStatusResId(selectedContactDetails.getXMPPContact(), statusText, 2, true);

		workNumber.setText(selectedContactDetails.getWorkPhone());
		homeNumber.setText(selectedContactDetails.getHomePhone());
		extensionNumber.setText(selectedContactDetails.getExtPhone());
		mobileNumber.setText(selectedContactDetails.getMobilePhone());

		// Marks are cleared before preselection so exactly one row ends up marked.
		clearSelectedNumber();
		preselectDefaultNumber();
	}

	private void preselectDefaultNumber()
	{
		// Compares the default number with home, extension and mobile in that order, falling back
		// to work when it is empty or matches none. Example: a default equal to the mobile phone
		// marks the mobile row and sets choosenNumber to it; if home and mobile hold the same
		// number, home wins.
		final String defaultNumber = contact.getDefaultNumber();

		if (StringUtils.isEmpty(defaultNumber))
		{
			selectWorkNumber();
		}
		else if (defaultNumber.equals(selectedContactDetails.getHomePhone()))
		{
			selectHomeNumber();
		}
		else if (defaultNumber.equals(selectedContactDetails.getExtPhone()))
		{
			selectExtensionNumber();
		}
		else if (defaultNumber.equals(selectedContactDetails.getMobilePhone()))
		{
			selectMobileNumber();
		}
		else
		{
			selectWorkNumber();
		}
	}

	private void selectMobileNumber()
	{
		// Each select... method shows its row's check mark and sets choosenNumber from
		// selectedContactDetails; callers hide the other marks first.
		moiblePhoneCheck.setVisibility(View.VISIBLE);
		choosenNumber = selectedContactDetails.getMobilePhone();
	}

	private void selectExtensionNumber()
	{
		extensionPhoneCheck.setVisibility(View.VISIBLE);
		choosenNumber = selectedContactDetails.getExtPhone();
	}

	private void selectHomeNumber()
	{
		homePhoneCheck.setVisibility(View.VISIBLE);
		choosenNumber = selectedContactDetails.getHomePhone();
	}

	private void selectWorkNumber()
	{
		workPhoneCheck.setVisibility(View.VISIBLE);
		choosenNumber = selectedContactDetails.getWorkPhone();
	}

	private void cleanFragmentData()
	{
		// Empty strings rather than null, so the TextUtils emptiness checks treat them as no
		// choice; views are untouched and callers refresh them afterwards.
		choosenNumber = "";
		dialpadNumber = "";
		contact = null;
		contactInfo = null;
		callLogInfo = null;
	}

	private View.OnClickListener addToConferenceListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{

			// Without a chosen number a toast asks for a selection; otherwise the chooser closes
			// and the number is added to the conference.
			if (TextUtils.isEmpty(choosenNumber))
			{
				Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
			}
			else
			{
				getActivity().onBackPressed();
				app.getCallControllerBusinessLogic()
						.onNumberChosenConference(getActivity(), choosenNumber);
			}

		}
	};

	private View.OnClickListener transferTalkFirstListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// Same check as the other accept buttons; a chosen number starts a consult-first
			// transfer after the chooser closes.
			if (TextUtils.isEmpty(choosenNumber))
			{
				BackgroundToast.show(getActivity(), getString(R.string.selection_text));
			}
			else
			{
				getActivity().onBackPressed();
				app.getCallControllerBusinessLogic()
						.onNumberChosenTransferTalkFirst(getActivity(), choosenNumber);
			}

		}
	};

	private View.OnClickListener transferDirectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// A chosen number is transferred at once after the chooser closes.
			if (TextUtils.isEmpty(choosenNumber))
			{
				BackgroundToast.show(getActivity(), getString(R.string.selection_text));
			}
			else
			{
				getActivity().onBackPressed();
				app.getCallControllerBusinessLogic()
						.onNumberChosenTransferDirect(getActivity(), choosenNumber);
			}
		}
	};

	private View.OnClickListener newVoiceCallListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// A chosen number starts a new voice call after the chooser closes.
			if (TextUtils.isEmpty(choosenNumber))
			{
				Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
			}
			else
			{
				getActivity().onBackPressed();
				app.getCallControllerBusinessLogic()
						.onNumberChosenNewVoiceCall(getActivity(), choosenNumber);
			}
		}
	};

	private View.OnClickListener newVideoCallListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// A chosen number starts a new video call after the chooser closes.
			if (TextUtils.isEmpty(choosenNumber))
			{
				Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
			}
			else
			{
				getActivity().onBackPressed();
				app.getCallControllerBusinessLogic()
						.onNumberChosenNewVideoCall(getActivity(), choosenNumber);
			}
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener()
	{

		@Override
		public void onClick(final View v)
		{
			// Cancel only closes the chooser and passes no number on.
			getActivity().onBackPressed();
		}
	};

	@Override
	protected View getFocusPool()
	{
		return null;
	}

	@Override
	public void updateToolbar()
	{
		// Invalidates the options menu only while attached, so the toolbar is rebuilt.
		if (getActivity() != null)
		{
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onHiddenChanged(final boolean hidden)
	{
		super.onHiddenChanged(hidden);
		final Activity activity = getActivity();
		// Hiding the chooser re-enables the drawer, and showing it again disables it, matching
		// onViewCreated.
		if (activity != null && activity instanceof MainActivity)
		{
			if (hidden)
			{
				((MainActivity) activity).enableDrawer();
			}
			else
			{
				((MainActivity) activity).disableDrawer();
			}
		}
	}

	@Override
	public void onContactChanged(final XMPPContact contact)
	{
		// Matches on the shown contact's first JID; the extended contact is then reloaded from the
		// address book by id and the card is refreshed through runOnUiThreadIfAttached.
		if (this.contact != null && !this.contact.getJidList().isEmpty()
				&& this.contact.getJidList().get(0).equals(contact.getUri()))
		{
			this.contact = app.getXmppContactManager().getAddressbook().getContactById(this.contact.getId());
			runOnUiThreadIfAttached(new Runnable()
			{
				@Override
				public void run()
				{
					updateViews();
				}
			});
		}
	}

	@Override
	public void onContactChanged(final ExtendedContact contact)
	{
		// When the changed contact equals the shown one, the passed instance replaces it and the
		// card is refreshed, again only through runOnUiThreadIfAttached.
		if (this.contact != null && this.contact.equals(contact))
		{
			this.contact = contact;
			runOnUiThreadIfAttached(new Runnable()
			{
				@Override
				public void run()
				{
					updateViews();
				}
			});
		}
	}
}
