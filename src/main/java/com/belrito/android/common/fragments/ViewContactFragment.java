/*
 * Shows one contact card for three kinds of source: address-book and XMPP contacts
 * (AbstractContact, ExtendedContact, XMPPContact), directory entries (ContactInfo) and call log
 * entries (CallLogInfo). Each source is wrapped in a ContactUIDetails, and nearly every method
 * branches on the runtime type of its original contact. The factories store the details, and
 * onCreateView binds the views, registers with the XMPP contact manager and runs
 * updateContactViews. That method calls updateLayoutsVisibility and populateContactDetailViews to
 * decide which rows and buttons show. Threads and AsyncTasks resolve temporary contacts, bridge
 * numbers, directory data and removals, then refresh the views on the UI thread. Clicks and menu
 * items turn the shown contact into calls, chats, SMS, favorites, subscriptions, edits or
 * removals, and onDestroy unregisters the listeners.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.adapter.EmailListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnEmailSendButtonListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.AccessibilityUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.EmailData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.CopyLongClickListener;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The card reacts to view clicks, to contact and address-book events from the XMPP contact
 * manager, to directory layout events, to a successful contact add from ContactTask, and to email
 * row buttons. All of these read the same contactDetails field, so any of them may see a contact
 * swapped in by a background refresh.
 */
public class ViewContactFragment extends SelectableFragment implements View.OnClickListener,
		OnContactDataChangedEventListener, OnContactChangedEventListener, DirectoryInfoEventListener,
		OnContactAddListener, OnEmailSendButtonListener {

	/**
	 * Row values and row labels bound in onCreateView. Several labels share the id
	 * phone_number_label, so each is looked up inside its own row container. updateLabels resets
	 * their label text on every resume.
	 */
	private TextView freetxt, nametxt, hgNameTxt, chatLabel, callLabel, roomLabel, work_text,
			pin1_text, pin2_text, conf_phone, conf_pin1, conf_pin2, conf_text,
			mobile_phone, mobile_text, work_phone, ext_phone, extension_text,
			chat_link, chat_id, home_phone, home_text, favoriteTextView, weburl,
			weburl_text;

	/**
	 * The application context taken in onCreate. It is used for colors, toasts, the email adapter
	 * and the edit intent, so those calls do not depend on getActivity() being non-null.
	 */
	private Context mContext;
	private ImageView addToContactsButton, addToImBuddiesButton;
	private TextView addToContactTextView, add_to_im_buddies, send_sms_mms;
	private LinearLayout add_to_im_buddies_layout, add_to_contacts_layout;
	private LinearLayout my_room_buttons;
	/**
	 * Row containers and the per-row voice and video call buttons. callButtonClickListener tells
	 * rows apart by comparing the clicked view against these fields by reference, so each field
	 * must hold the exact button instance found in its row.
	 */
	private View conf_layout, contact_actions, work_layout, extension_layout,
			home_layout, mobile_layout, weburl_layout, chat_layout, sms_layout,
			favorite_layout, my_room_call_layout, video_call_conf, video_call_ext, video_call_home,
			video_call_mobile, video_call_work, voice_call_conf, voice_call_ext, voice_call_home,
			voice_call_mobile, voice_call_work;
	private ListView emailListView;

	private TextView my_room_text_view;
	private TextView myRoomNumberTextView;
	private ImageView btnsms;
	private ImageView btnchat;
	private ImageView addToFavorites;
	private ImageView avatar;
	private TextView statusText, location_text;
	private TextView call_log_label, call_log_hunt_group, call_log_time;
	private View call_log_info_layout;
	private View buddy_triangle;
	private ContactAvatarManager imageManager;
	private XmppAvatarManager xmppAvatarManager;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment. syncContactInfo posts its view refresh through it.
	 */
	private Handler handler = new Handler();

	private static final String TAG = Log.getTagUI(ViewContactFragment.class);

	/**
	 * The contact being shown. It may be null, and threads started by updateContactViews and
	 * syncContactInfo may swap its original contact, so every reader fetches getOriginalContact()
	 * again instead of caching it.
	 */
	private ContactUIDetails contactDetails;
	private OnDeleteCallLogsListener callLogChangedListener;
	private ProgressDialog progressDialog;
	/**
	 * The most recent ContactTask started from this card, used for adding a contact or uploading
	 * directory data. onDestroy dismisses its dialog, so a task started later replaces the
	 * reference to an earlier one.
	 */
	private ContactTask contactTask;

	private CopyLongClickListener copyListener = new CopyLongClickListener();
	protected ListView contactListView;
	private UserDirectoryInfo userDirectoryInfoLayout;
	private LinearLayout focusPool;
	private ScrollView scrollView;
	/**
	 * Resolved by BridgeIdLookupTask and read by handleCallRoom. It is an empty string when the
	 * lookup gave no result, and updateContactInfo clears it when a different directory entry is
	 * shown.
	 */
	private String bridgeNumber;
	/**
	 * Stays null on tablets, because initToolbar only binds it on phones. Every use checks it for
	 * null first.
	 */
	private Toolbar toolbar;
	/**
	 * Id given to an ExtendedContact built on the fly from an XMPP contact with no address-book
	 * entry. Favorites, the edit and remove menu items, and subscribe all compare against it to
	 * treat that contact as temporary.
	 */
	private static final int TEMP_EXTENDED_CONTACT_ID = -10000000;

	/**
	 * Factory for a contact from the address book or XMPP roster, with no call log listener.
	 */
	public static ViewContactFragment newInstance(AbstractContact contact, SelectionListener listener) {
		return ViewContactFragment.newInstance(new ContactUIDetails(contact), listener, null);
	}

	/**
	 * Factory for a directory entry, with no call log listener.
	 */
	public static ViewContactFragment newInstance(ContactInfo contactInfo, SelectionListener listener) {
		return ViewContactFragment.newInstance(new ContactUIDetails(contactInfo), listener, null);
	}

	/**
	 * Factory for a call log entry. The delete listener is the only way the remove menu item can
	 * take the entry out of the log.
	 */
	public static ViewContactFragment newInstance(CallLogInfo callLogInfo,
			OnDeleteCallLogsListener callLogChangedListener, SelectionListener listener) {
		return ViewContactFragment
				.newInstance(new ContactUIDetails(callLogInfo), listener, callLogChangedListener);
	}

	/**
	 * Shared by the three public factories. The selection listener is set only when one is given.
	 * The call log listener is stored even when it is null, and a null listener simply skips the
	 * delete notification.
	 */
	private static ViewContactFragment newInstance(ContactUIDetails contactDetails,
			SelectionListener listener, OnDeleteCallLogsListener callLogChangedListener) {
		ViewContactFragment fragment = new ViewContactFragment();
		fragment.setContactDetails(contactDetails);

		if (listener != null) {
			fragment.setSelectionListener(listener);
		}

		fragment.setCallLogChangedListener(callLogChangedListener);

		return fragment;
	}

	private void setCallLogChangedListener(OnDeleteCallLogsListener callLogChangedListener) {
		this.callLogChangedListener = callLogChangedListener;
	}

	private void setContactDetails(ContactUIDetails contactDetails) {
		this.contactDetails = contactDetails;
	}

	/**
	 * Always rebuilds the details, even for the same contact object. The order matters: views are
	 * repopulated first, then a directory sync may start, then the menu is re-evaluated for the
	 * new contact type and the card scrolls to the top.
	 */
	public void updateContact(AbstractContact contact) {
		this.setContactDetails(new ContactUIDetails(contact));
		updateContactViews();
		syncDirectoryDataIfNeeded();
		updateToolbar();
		scrollToTop();
	}

	/**
	 * Compares by reference, so passing the same ContactInfo object again keeps the current views
	 * and bridgeNumber and only refreshes the menu and scroll position. A different object clears
	 * bridgeNumber before the views rebuild and before a new BridgeIdLookupTask fills it in.
	 */
	public void updateContactInfo(ContactInfo contactInfo) {
		if (contactDetails == null || contactDetails.getOriginalContact() != contactInfo) {
			bridgeNumber = "";
			this.setContactDetails(new ContactUIDetails(contactInfo));
			updateContactViews();
		}

		updateToolbar();
		scrollToTop();
	}

	/**
	 * Scrolls after a 200 ms delay, not at once, so the scroll runs after the layout changes made
	 * by the caller. It does nothing before onCreateView has bound scrollView.
	 */
	private void scrollToTop() {
		if (scrollView != null) {
			scrollView.postDelayed(new Runnable() {
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			}, 200);
		}
	}

	/**
	 * The delete listener is replaced on every call, even when the same log entry is passed again.
	 * The views are rebuilt only when the entry object differs by reference.
	 */
	public void updateCallLogInfo(CallLogInfo callLogInfo, OnDeleteCallLogsListener callLogChangedListener) {
		this.setCallLogChangedListener(callLogChangedListener);

		if (contactDetails == null || contactDetails.getOriginalContact() != callLogInfo) {
			this.setContactDetails(new ContactUIDetails(callLogInfo));
			updateContactViews();
		}

		updateToolbar();
		scrollToTop();
	}

	/**
	 * If the user is neither logged in nor able to restore a session, the hosting activity is
	 * finished right away. Otherwise tablets get an options menu from the activity, while phones
	 * use the fragment's own toolbar set up in initToolbar.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplicationContext();

		imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();
		xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();

		if (!ClientCommonApplication.getInstance().isLoggedIn() && !UCSharedPreference.hasRestoreInfo()) {
			getActivity().finish();
		} else if (ClientCommonApplication.getInstance().isTablet()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds every view and wires the listeners, then fills in the data. The data step runs
		// last because updateContactViews and populateContactDetailViews touch almost every field
		// assigned here.
		View view = inflater.inflate(R.layout.xmppbuddy_contact_fragment, container, false);
		scrollView = (ScrollView) view.findViewById(R.id.contactcard);

		focusPool = (LinearLayout) view.findViewById(R.id.focusPool);

		initToolbar(view);

		Log.started(TAG, "onInitControls()#started");
		contact_actions = view.findViewById(R.id.contact_actions);
		contact_actions.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ControlBackground));

		call_log_info_layout = view.findViewById(R.id.call_log_info_layout);
		call_log_label = (TextView) call_log_info_layout.findViewById(R.id.call_log_label);
		call_log_time = (TextView) call_log_info_layout.findViewById(R.id.call_log_time);
		call_log_hunt_group = (TextView) call_log_info_layout.findViewById(R.id.call_log_hunt_group);

		conf_layout = view.findViewById(R.id.conf_layout);
		// The stub is inflated before any lookup inside conf_layout, so any views it holds are
		// present for the findViewById calls on conf_layout below.
		ViewStub conferenceStub = (ViewStub) conf_layout.findViewById(R.id.conference_stub);
		conferenceStub.inflate();
		home_layout = view.findViewById(R.id.home_layout);
		work_layout = view.findViewById(R.id.work_layout);
		mobile_layout = view.findViewById(R.id.mobile_layout);
		emailListView = (ListView) view.findViewById(R.id.email_listview);
		my_room_call_layout = view.findViewById(R.id.my_room_call_layout);
		extension_layout = view.findViewById(R.id.extension_layout);
		weburl_layout = view.findViewById(R.id.weburl_layout);
		chat_layout = view.findViewById(R.id.chat_layout);
		sms_layout = view.findViewById(R.id.send_sms_mms_layout);
		favorite_layout = view.findViewById(R.id.favorite_layout);
		userDirectoryInfoLayout = (UserDirectoryInfo) view.findViewById(R.id.user_directory_info_layout);
		userDirectoryInfoLayout.setEventListener(this);

		// The call button rows of the phone rows and the chat row are forced visible here. The
		// room row's buttons are only stored, because BridgeIdLookupTask decides later whether
		// they show, based on the call license.
		conf_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		home_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		work_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		mobile_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		extension_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
		my_room_buttons = (LinearLayout) my_room_call_layout.findViewById(R.id.buttons_layout);
		chat_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

		add_to_im_buddies_layout = (LinearLayout) view.findViewById(R.id.add_to_im_buddies_layout);
		add_to_contacts_layout = (LinearLayout) view.findViewById(R.id.add_to_contacts_layout);

		avatar = (ImageView) view.findViewById(R.id.avatar);
		statusText = (TextView) view.findViewById(R.id.status_text);
		buddy_triangle = view.findViewById(R.id.buddy_triangle);

		view.findViewById(R.id.own_message).setVisibility(View.GONE);

		// Row labels. Their text is set in updateLabels and may be overwritten per contact type,
		// for example the work label in initContactInfoUI and initCallLogInfoUI.
		work_text = (TextView) work_layout.findViewById(R.id.phone_number_label);
		extension_text = (TextView) extension_layout.findViewById(R.id.phone_number_label);
		my_room_text_view = (TextView) my_room_call_layout.findViewById(R.id.phone_number_label);
		mobile_text = (TextView) mobile_layout.findViewById(R.id.phone_number_label);
		home_text = (TextView) home_layout.findViewById(R.id.phone_number_label);
		conf_text = (TextView) conf_layout.findViewById(R.id.phone_number_label);
		pin1_text = (TextView) conf_layout.findViewById(R.id.pin1_text);
		pin2_text = (TextView) conf_layout.findViewById(R.id.pin2_text);
		chat_id = (TextView) chat_layout.findViewById(R.id.phone_number_label);
		add_to_im_buddies = (TextView) add_to_im_buddies_layout.findViewById(R.id.action_text_view);
		addToContactTextView = (TextView) add_to_contacts_layout.findViewById(R.id.action_text_view);
		send_sms_mms = (TextView) sms_layout.findViewById(R.id.action_text_view);
		weburl_text = (TextView) weburl_layout.findViewById(R.id.phone_number_label);
		favoriteTextView = (TextView) favorite_layout.findViewById(R.id.action_text_view);

		chat_link = (TextView) chat_layout.findViewById(R.id.phone_number_text);
		// Values that can be copied share one CopyLongClickListener. freetxt also gets a normal
		// click, which opens the expanded status screen in onClick.
		chat_link.setOnLongClickListener(copyListener);
		nametxt = (TextView) view.findViewById(R.id.name_view);
		nametxt.setOnLongClickListener(copyListener);
		hgNameTxt = (TextView) view.findViewById(R.id.hg_name_view);
		hgNameTxt.setOnLongClickListener(copyListener);
		location_text = (TextView) view.findViewById(R.id.location_text);
		location_text.setOnLongClickListener(copyListener);
		freetxt = (TextView) view.findViewById(R.id.free_text);
		freetxt.setOnLongClickListener(copyListener);
		freetxt.setOnClickListener(this);
		conf_phone = (TextView) conf_layout.findViewById(R.id.phone_number_text);
		conf_phone.setOnLongClickListener(copyListener);
		conf_pin1 = (TextView) conf_layout.findViewById(R.id.conf_pin1);
		conf_pin1.setOnLongClickListener(copyListener);
		conf_pin2 = (TextView) conf_layout.findViewById(R.id.conf_pin2);
		conf_pin2.setOnLongClickListener(copyListener);
		home_phone = (TextView) home_layout.findViewById(R.id.phone_number_text);
		home_phone.setOnLongClickListener(copyListener);
		work_phone = (TextView) work_layout.findViewById(R.id.phone_number_text);
		work_phone.setOnLongClickListener(copyListener);
		mobile_phone = (TextView) mobile_layout.findViewById(R.id.phone_number_text);
		mobile_phone.setOnLongClickListener(copyListener);
		ext_phone = (TextView) extension_layout.findViewById(R.id.phone_number_text);
		ext_phone.setOnLongClickListener(copyListener);
		myRoomNumberTextView = (TextView) my_room_call_layout.findViewById(R.id.phone_number_text);
		myRoomNumberTextView.setOnLongClickListener(copyListener);

		weburl = (TextView) weburl_layout.findViewById(R.id.phone_number_text);
		weburl.setOnLongClickListener(copyListener);

		// Voice and video buttons of the conference, home, work, mobile and extension rows all go
		// to callButtonClickListener, which works out the row and the call type from the clicked
		// view.
		voice_call_conf = conf_layout.findViewById(R.id.voice_call_button);
		voice_call_conf.setOnClickListener(callButtonClickListener);
		video_call_conf = conf_layout.findViewById(R.id.video_call_button);
		video_call_conf.setOnClickListener(callButtonClickListener);
		voice_call_home = home_layout.findViewById(R.id.voice_call_button);
		voice_call_home.setOnClickListener(callButtonClickListener);
		video_call_home = home_layout.findViewById(R.id.video_call_button);
		video_call_home.setOnClickListener(callButtonClickListener);
		voice_call_work = work_layout.findViewById(R.id.voice_call_button);
		voice_call_work.setOnClickListener(callButtonClickListener);
		video_call_work = work_layout.findViewById(R.id.video_call_button);
		video_call_work.setOnClickListener(callButtonClickListener);
		voice_call_mobile = mobile_layout.findViewById(R.id.voice_call_button);
		voice_call_mobile.setOnClickListener(callButtonClickListener);
		video_call_mobile = mobile_layout.findViewById(R.id.video_call_button);
		video_call_mobile.setOnClickListener(callButtonClickListener);
		voice_call_ext = extension_layout.findViewById(R.id.voice_call_button);
		voice_call_ext.setOnClickListener(callButtonClickListener);

		// The room voice button goes to this fragment's onClick instead of the shared call
		// listener, and there only the directory-entry path (onContactInfoClick) handles it.
		myRoomBtnVoiceCall = my_room_call_layout.findViewById(R.id.voice_call_button);
		myRoomBtnVoiceCall.setOnClickListener(this);
		video_call_ext = extension_layout.findViewById(R.id.video_call_button);
		video_call_ext.setOnClickListener(callButtonClickListener);

		callLabel = (TextView) contact_actions.findViewById(R.id.callLabel);
		// The top Call action gets a tinted icon and uses the same call listener. There it dials
		// the contact's priority or default number, not a number from one row.
		callLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				ResUtils.generateTintedDrawable(R.drawable.contactcard_call, R.color.PrimaryButton), null,
				null);
		callLabel.setOnClickListener(callButtonClickListener);

		addToFavorites = (ImageView) favorite_layout.findViewById(R.id.action_button);
		// Starts in the favourite state. populateContactDetailViews sets the real icon,
		// description and label once the contact is known.
		addToFavorites.setImageResource(R.drawable.action_contactcard_favorite_on);
		addToFavorites.setContentDescription(ClientCommonApplication.getInstance().getString(
				R.string.remove_from_favorites));
		addToFavorites.setOnClickListener(this);

		roomLabel = (TextView) contact_actions.findViewById(R.id.roomLabel);
		roomLabel.setOnClickListener(this);

		// The chat row reuses its voice_call_button slot as the start-chat button, with a chat
		// icon and its own description.
		btnchat = (ImageView) chat_layout.findViewById(R.id.voice_call_button);
		btnchat.setImageResource(R.drawable.contactcard_chat);
		btnchat.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.btn_start_chat));
		btnchat.setOnClickListener(this);

		chatLabel = (TextView) contact_actions.findViewById(R.id.chatLabel);
		chatLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				ResUtils.generateTintedDrawable(R.drawable.contactcard_chat, R.color.PrimaryButton), null,
				null);
		chatLabel.setOnClickListener(this);

		btnsms = (ImageView) sms_layout.findViewById(R.id.action_button);
		btnsms.setImageResource(R.drawable.contactcard_sms);
		btnsms.setContentDescription(ClientCommonApplication.getInstance().getString(
				R.string.send_personal_sms));
		btnsms.setOnClickListener(this);

		addToImBuddiesButton = (ImageView) add_to_im_buddies_layout.findViewById(R.id.action_button);
		addToImBuddiesButton.setImageResource(R.drawable.contactcard_add_contact);
		addToImBuddiesButton.setContentDescription(ClientCommonApplication.getInstance().getString(
				R.string.btn_search_add_to_contacts));
		addToImBuddiesButton.setOnClickListener(this);

		addToContactsButton = (ImageView) add_to_contacts_layout.findViewById(R.id.action_button);
		addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
		addToContactsButton.setContentDescription(ClientCommonApplication.getInstance().getString(
				R.string.btn_search_addcontact));
		addToContactsButton.setOnClickListener(this);

		// Registers for contact modification and change events. onDestroy removes both
		// registrations, so a destroyed card gets no further callbacks.
		ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);

		Log.finished(TAG, "onInitControls()#finished");

		Log.started(TAG, "onInitData()#started");
		// Initial data load: populate the views, mark the contact as selected, then start a
		// directory sync if one applies.
		updateContactViews();
		onSelectContact(contactDetails);
		syncDirectoryDataIfNeeded();
		Log.finished(TAG, "onInitData()#finished");

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The view is scrolled to the top once it is created, because a reused or restored scroll
		// position may not be at the top.
		scrollToTop();
	}

	/**
	 * Sends the details to the selection overload for their runtime type. Null details, or an
	 * original contact of another type, select nothing.
	 */
	private void onSelectContact(ContactUIDetails contactDetails) {
		Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;
		if (contact instanceof AbstractContact) {
			onSelectContact((AbstractContact) contact);

		} else if (contact instanceof ContactInfo) {
			onSelectContact((ContactInfo) contact);

		} else if (contact instanceof CallLogInfo) {
			onSelectCallLog((CallLogInfo) contact);
		}
	}

	/**
	 * Sets button visibility from the call license and video setting, resets the email, room and
	 * call log rows, then lets the type-specific init show what applies. It does nothing while the
	 * fragment has no activity.
	 */
	private void updateLayoutsVisibility() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			updateToolbar();
			Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;

			if (LicenseManager.getInstance().canCall()) {
				showVoiceButtons();
				if (ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isVideoEnabled()) {
					showVideoButtons();
				} else {
					hideVideoButtons();
				}

				// The top Call action shows only when the contact yields a non-empty number
				// through the same type-based choice that the call listener uses.
				if (hasNumber(contact)) {
					callLabel.setVisibility(View.VISIBLE);
				} else {
					callLabel.setVisibility(View.GONE);
				}
			} else {
				hideVoiceButtons();
				hideVideoButtons();

				callLabel.setVisibility(View.GONE);
			}

			// Optional rows are hidden first, so a card reused for another contact type does not
			// keep rows from the previous one. initContactInfoUI, initCallLogInfoUI and
			// BridgeIdLookupTask show them again when they apply.
			emailListView.setVisibility(View.GONE);
			my_room_call_layout.setVisibility(View.GONE);

			call_log_info_layout.setVisibility(View.GONE);

			if (contact instanceof AbstractContact) {
				work_text.setText(R.string.work_phone);

			} else if (contact instanceof ContactInfo) {
				initContactInfoUI((ContactInfo) contact);
			} else if (contact instanceof CallLogInfo) {
				initCallLogInfoUI((CallLogInfo) contact);
			}
		}
	}

	/**
	 * For local directory entries, NumberTypeMatcher maps the default number to a string resource.
	 * A result of 0 means no match, and the number's own label is shown instead. Local entries may
	 * also list email addresses, and remote entries never show the email list.
	 */
	private void initContactInfoUI(ContactInfo contactInfo) {
		if (contactInfo.isLocal()) {
			UCPhoneNumber number = contactInfo.getDefaultUCNumber();
			int phoneTypeId = NumberTypeMatcher.getType(number);
			if (phoneTypeId == 0) {
				work_text.setText(number.getLabel());
			} else {
				work_text.setText(phoneTypeId);
			}

			ArrayList<EmailData> emailList = contactInfo.getEmailAddressList();
			if (emailList != null && !emailList.isEmpty()) {
				emailListView.setVisibility(View.VISIBLE);
				emailListView.setAdapter(new EmailListAdapter(mContext, emailList, this));
				// The email ListView sits inside the card's ScrollView, so its height is set to
				// the measured height of all its rows and it scrolls with the card instead of on
				// its own.
				setListViewHeightBasedOnChildren(emailListView);
			} else {
				emailListView.setVisibility(View.GONE);
			}
		} else {
			emailListView.setVisibility(View.GONE);
			work_text.setText(R.string.work_phone);
		}

		// Marks the entry as selected again after the layout change; the same method is reached
		// through onSelectContact(ContactUIDetails) at creation.
		if (contactDetails != null)
			onSelectContact(contactDetails);

		// The room row stays hidden until BridgeIdLookupTask confirms the bridge. An entry with an
		// empty bridge id never starts the lookup and never shows the row.
		my_room_call_layout.setVisibility(View.GONE);

		if (!StringUtils.isEmpty(contactInfo.getBridgeId())) {
			new BridgeIdLookupTask(contactInfo).execute();
		}
	}

	/**
	 * Looks up the bridge number for a directory entry's bridge id off the main thread, then fills
	 * in the room row and the Call room action.
	 */
	private class BridgeIdLookupTask extends AsyncTask<Void, Void, ContactInfo> {

		private ContactInfo contactInfoForSearch;

		public BridgeIdLookupTask(ContactInfo contactInfo) {
			contactInfoForSearch = contactInfo;
		}

		/**
		 * Returns null when the request throws an XsiException. onPostExecute treats a null result
		 * as a failed lookup.
		 */
		protected ContactInfo doInBackground(Void... params) {
			ContactInfo info = null;
			try {
				info = ClientCommonApplication.getInstance().getXsiRequestManager()
						.getCachedBridgeNumber(contactInfoForSearch.getBridgeId());
			} catch (XsiException e) {
				Log.e(TAG, "XsiException in BridgeIdLookupTask", e);
			}

			return info;
		}

		protected void onPostExecute(ContactInfo info) {
			super.onPostExecute(info);

			// The result is dropped unless the card still shows the same ContactInfo object, so a
			// slow lookup for an earlier entry cannot overwrite the room row of the current one.
			if (contactDetails != null
					&& contactInfoForSearch == contactDetails.getOriginalContact()) {
				// The shown number is the looked-up number, else the looked-up extension, else the
				// bridge id itself. On a null result the part before '@' is kept and bridgeNumber
				// is cleared. For example, bridge id "room@host" with no result shows
				// "room;<roomId>". A result with both fields empty keeps the full bridge id as
				// bridgeNumber.
				String priorityNumber = contactInfoForSearch.getBridgeId();
				if (info != null) {
					if (!StringUtils.isEmpty(info.getNumber())) {
						priorityNumber = info.getNumber();
					} else if (!StringUtils.isEmpty(info.getExtension())) {
						priorityNumber = info.getExtension();
					}
					bridgeNumber = priorityNumber;
				} else {
					bridgeNumber = "";
					if (priorityNumber.contains("@")) {
						priorityNumber = priorityNumber.substring(0, priorityNumber.indexOf('@'));
					}
				}

				myRoomNumberTextView.setText(String.format("%s;%s", priorityNumber,
						contactInfoForSearch.getRoomId()));
				my_room_call_layout.setVisibility(View.VISIBLE);

				// Without the call license the room row still shows its number, but its buttons
				// become INVISIBLE and keep their space, and the Call room action is not shown.
				if (LicenseManager.getInstance().canCall()) {
					my_room_buttons.setVisibility(View.VISIBLE);
					roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, ResUtils
							.generateTintedDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
					roomLabel.setText(R.string.call_room);
					roomLabel.setVisibility(View.VISIBLE);
				} else {
					my_room_buttons.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Sets the direction label and icon for a call log entry. The checks run in order: an enhanced
	 * hunt-group call is always labelled incoming, even if it is also missed, and then come
	 * missed, received and placed. An entry matching none of these keeps the previous label and
	 * gets no icon.
	 */
	private void initCallLogInfoUI(CallLogInfo callLogInfo) {
		emailListView.setVisibility(View.GONE);
		work_text.setText(R.string.phone);

		call_log_info_layout.setVisibility(View.VISIBLE);
		Drawable callDrawable = null;

		if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
			callDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.incoming,
					R.color.SecondaryContentText);
			call_log_label.setText(R.string.incoming_call_label);
			call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentText));
		} else if (callLogInfo.isMissed()) {
			callDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.missed,
					R.color.AccentMissedCalls);
			call_log_label.setText(R.string.missed_call_label);
			call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentMissedCalls));
		} else if (callLogInfo.isReceived()) {
			callDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.incoming,
					R.color.SecondaryContentText);
			call_log_label.setText(R.string.incoming_call_label);
			call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentText));
		} else if (callLogInfo.isPlaced()) {
			callDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.outgoing,
					R.color.SecondaryContentText);
			call_log_label.setText(R.string.outgoing_call_label);
			call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentText));
		}

		// The formatted time may get " · " and the duration appended, but only for enhanced
		// entries with a non-empty duration, for example "<formatted time> · <duration>".
		String time = formatTime(callLogInfo.getTime());
		if (callLogInfo.isEnhanced()) {
			String callDuration = callLogInfo.getCallDuration();
			if (!StringUtils.isEmpty(callDuration)) {
				time += " \u00B7 " + callDuration;
			}
		}
		call_log_time.setText(time);
		call_log_time.setCompoundDrawablesWithIntrinsicBounds(callDrawable, null, null, null);

		// The hunt-group row shows the redirecting name for enhanced hunt-group calls. In every
		// other case it is cleared and hidden, so no name from an earlier entry stays.
		if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
			call_log_hunt_group.setCompoundDrawablesWithIntrinsicBounds(ResUtils
					.generateReusableTintedDrawable(R.drawable.hunt_group, R.color.SecondaryContentText),
					null, null, null);
			call_log_hunt_group.setText(callLogInfo.getRedirectingName());
			call_log_hunt_group.setVisibility(View.VISIBLE);
		} else {
			call_log_hunt_group.setText("");
			call_log_hunt_group.setVisibility(View.GONE);
		}

		onSelectCallLog(callLogInfo);
	}

	/**
	 * Chooses the number per contact type: the priority number for ExtendedContact, the SIP URI
	 * for XMPPContact, the default number for ContactInfo and the enhanced number for CallLogInfo.
	 * Any other type, or null, counts as having no number.
	 */
	private boolean hasNumber(Object contact) {
		String number = null;
		if (contact instanceof ExtendedContact) {
			number = ((ExtendedContact) contact).getPriorityNumber();
		} else if (contact instanceof XMPPContact) {
			number = ((XMPPContact) contact).getSipUri();
		} else if (contact instanceof ContactInfo) {
			number = ((ContactInfo) contact).getDefaultNumber();
		} else if (contact instanceof CallLogInfo) {
			number = ((CallLogInfo) contact).getEnhancedNumber();
		}

		return !TextUtils.isEmpty(number);
	}

	/**
	 * Rebuilds the card, but only while the activity is alive and the fragment is attached. An
	 * XMPP contact is first replaced by its address-book entry when one exists. Otherwise a thread
	 * builds a temporary ExtendedContact and refreshes again, so the views are filled twice in
	 * that case: once at once from the XMPPContact, and once after the thread ends.
	 */
	private void updateContactViews() {

		Log.started(TAG, "initContactData#started");

		if (getActivity() != null && !getActivity().isFinishing() && !isDetached()) {

			final Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;

			if (toolbar != null) {
				if (contact instanceof CallLogInfo) {
					toolbar.setTitle(R.string.contextmenu_call_details);
				} else {
					toolbar.setTitle(R.string.contact_profile);
				}
			}

			if (contact instanceof XMPPContact) {
				final XMPPContactManager xmppContactManager = ClientCommonApplication.getInstance()
						.getXmppContactManager();
				ArrayList<ExtendedContact> extendedContacts = xmppContactManager.getAddressbook()
						.getContactsByJid(((XMPPContact) contact).getUri());
				final XMPPContact xmppContact = (XMPPContact) contact;

				// With no address-book entry for the JID, the temporary contact is built on a
				// separate thread behind a progress dialog, and the second refresh is posted
				// through runOnUiThreadIfAttached.
				if (extendedContacts == null || extendedContacts.isEmpty()) {
					final Activity activity = getActivity();
					if (activity != null && !activity.isFinishing()) {
						ProgressActivity.showProgressDialog(getActivity());
						new Thread() {
							@Override
							public void run() {
								ExtendedContact extContact =
										xmppContactManager.createExtendedContactFromXmppContact(xmppContact,
												xmppContact.getUri());
								extContact.setId(TEMP_EXTENDED_CONTACT_ID);
								if (contactDetails != null) {
									contactDetails.setOriginalContact(extContact);
								}
								ProgressActivity.hideProgressDialog(activity);
								runOnUiThreadIfAttached(new Runnable() {
									@Override
									public void run() {
										updateLayoutsVisibility();
										populateContactDetailViews(contactDetails);
									}
								});
							}
						}.start();
					}
				} else {
					if (contactDetails != null) {
						// When several address-book entries share the JID, the first one returned
						// is shown.
						contactDetails.setOriginalContact(extendedContacts.get(0));
					}
				}
			}
			updateLayoutsVisibility();
			populateContactDetailViews(contactDetails);
			Log.finished(TAG, "initContactData#finished");
		}
	}

	/**
	 * Each phone row, the conference row and the chat row is shown only when its value is
	 * non-empty. The button content descriptions join the action word, the row's current label
	 * text and the number, so labels must already be set, which updateLabels and the init methods
	 * do before this runs.
	 */
	private void populateContactDetailViews(ContactUIDetails contactDetails) {
		if (contactDetails != null && contactDetails.hasConfNumberList()) {
			conf_layout.setVisibility(View.VISIBLE);
			conf_phone.setText(contactDetails.getConfPhone());
			conf_pin1.setText(contactDetails.getConfPin1());
			conf_pin2.setText(contactDetails.getConfPin2());
			voice_call_conf.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ conf_text.getText() + " " + contactDetails.getConfPhone());
			video_call_conf.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ conf_text.getText() + " " + contactDetails.getConfPhone());
		} else {
			conf_layout.setVisibility(View.GONE);
		}

		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getHomePhone())) {
			home_layout.setVisibility(View.VISIBLE);
			home_phone.setText(contactDetails.getHomePhone());
			voice_call_home.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ home_text.getText() + " " + contactDetails.getHomePhone());
			video_call_home.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ home_text.getText() + " " + contactDetails.getHomePhone());
		} else {
			home_layout.setVisibility(View.GONE);
		}

		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getWorkPhone())) {
			work_layout.setVisibility(View.VISIBLE);
			work_phone.setText(contactDetails.getWorkPhone());
			voice_call_work.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ work_text.getText() + " " + contactDetails.getWorkPhone());
			video_call_work.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ work_text.getText() + " " + contactDetails.getWorkPhone());
		} else {
			work_layout.setVisibility(View.GONE);
		}

		nametxt.setText(contactDetails != null ? ContactUtils.getDisplayName(contactDetails) : "");
		freetxt.setText(contactDetails != null ? contactDetails.getFreeText() : "");

		// With no personal message, the pointer is made INVISIBLE so the header keeps its layout,
		// and the text view is hidden and made non-clickable so onClick never opens an empty
		// expanded status.
		if (TextUtils.isEmpty(freetxt.getText())) {
			buddy_triangle.setVisibility(View.INVISIBLE);
			freetxt.setVisibility(View.GONE);
			freetxt.setClickable(false);
		} else {
			buddy_triangle.setVisibility(View.VISIBLE);
			freetxt.setVisibility(View.VISIBLE);
			freetxt.setClickable(true);
		}

		freetxt.setContentDescription(getString(R.string.personal_message) + "\n" + freetxt.getText());

		ClientCommonApplication app = ClientCommonApplication.getInstance();

		// Chat is offered only when XMPP is enabled and the contact has a chat link.
		if (app.isXmppEnabled() && contactDetails != null && !TextUtils.isEmpty(contactDetails.getChatLink())) {
			chatLabel.setVisibility(View.VISIBLE);
			chat_layout.setVisibility(View.VISIBLE);
			chat_link.setText(contactDetails.getChatLink());
		} else {
			chatLabel.setVisibility(View.GONE);
			chat_layout.setVisibility(View.GONE);
		}

		// The directory info layout gets the same details, including null, and decides by itself
		// what to show.
		userDirectoryInfoLayout.updateLayout(contactDetails);

		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getMobilePhone())) {
			mobile_layout.setVisibility(View.VISIBLE);
			mobile_phone.setText(contactDetails.getMobilePhone());
			voice_call_mobile.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ mobile_text.getText() + " "
					+ contactDetails.getMobilePhone());
			video_call_mobile.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ mobile_text.getText() + " "
					+ contactDetails.getMobilePhone());
		} else {
			mobile_layout.setVisibility(View.GONE);
		}

		if (contactDetails != null && !TextUtils.isEmpty(contactDetails.getExtPhone())) {
			extension_layout.setVisibility(View.VISIBLE);
			ext_phone.setText(contactDetails.getExtPhone());
			voice_call_ext.setContentDescription(getString(R.string.contextmenu_voicecall) + " "
					+ extension_text.getText() + " "
					+ contactDetails.getExtPhone());
			video_call_ext.setContentDescription(getString(R.string.contextmenu_videocall) + " "
					+ extension_text.getText() + " "
					+ contactDetails.getExtPhone());
		} else {
			extension_layout.setVisibility(View.GONE);
		}

		// The web URL row is bound and labelled but is hidden on every refresh.
		weburl_layout.setVisibility(View.GONE);

		// The phonetic name line shows only when the configuration enables it and the contact has
		// one.
		String hgName = contactDetails != null ? contactDetails.getHgName() : null;
		if (app.getUCConfiguration().areHiraganaNamesEnabled() && !StringUtils.isEmpty(hgName)) {
			hgNameTxt.setVisibility(View.VISIBLE);
			hgNameTxt.setText(hgName);
		} else {
			hgNameTxt.setVisibility(View.GONE);
		}

		if (contactDetails != null && !StringUtils.isEmpty(contactDetails.getLocationText())) {
			location_text.setVisibility(View.VISIBLE);
			location_text.setCompoundDrawablesWithIntrinsicBounds(ResUtils
					.generateReusableTintedDrawable(R.drawable.profile_location, R.color.SecondaryText), null,
					null,
					null);
			location_text.setText(contactDetails.getLocationText());
		} else {
			location_text.setVisibility(View.GONE);
			// On the empty branch the location drawable and text are cleared, not only hidden.
			location_text.setCompoundDrawables(null, null, null, null);
			location_text.setText("");
		}

		if (contactDetails != null && contactDetails.hasSmsNumber()) {
			sms_layout.setVisibility(View.VISIBLE);
		} else {
			sms_layout.setVisibility(View.GONE);
		}

		// The add-to-IM action shows when XMPP is enabled and the contact has no chat link, or its
		// chat link is not yet in the roster. The call log branch below can also turn it on after
		// an asynchronous lookup.
		if (app.isXmppEnabled()
				&& contactDetails != null
				&& (TextUtils.isEmpty(contactDetails.getChatLink()) || app.getXmppContactManager()
						.findContactByXmppUri(contactDetails.getChatLink()) == null)) {

			add_to_im_buddies_layout.setVisibility(View.VISIBLE);
		} else {
			add_to_im_buddies_layout.setVisibility(View.GONE);
		}

		Object originalContact = contactDetails != null ? contactDetails.getOriginalContact() : null;

		if (originalContact instanceof AbstractContact) {

			// Roster and address-book contacts use the XMPP avatar manager when a non-default
			// avatar URI exists, and otherwise a default avatar drawn from the initials. The tag
			// is set or cleared to match in both cases.
			if (!contactDetails.isDefaultAvatar() && contactDetails.getAvatarUri() != null) {
				avatar.setTag(contactDetails.getAvatarUri());
				xmppAvatarManager.displayProfileImage(contactDetails.getAvatarUri(), avatar,
						ContactUtils.getInitials(contactDetails));
			} else {
				avatar.setTag(null);
				AvatarUtils.setDefaultProfileAvatar(avatar, ContactUtils.getInitials(contactDetails));
			}

			// Saved contacts with a room id get the Join room action. Call room belongs to
			// directory entries.
			if (!TextUtils.isEmpty(contactDetails.getMyRoomId())) {
				roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
						ResUtils.generateTintedDrawable(R.drawable.myroom_join, R.color.PrimaryButton), null,
						null);
				roomLabel.setText(R.string.join_room);
				roomLabel.setVisibility(View.VISIBLE);

			} else {
				roomLabel.setVisibility(View.GONE);
			}

		} else if (originalContact instanceof ContactInfo) {
			ContactInfo contactInfo = (ContactInfo) originalContact;
			// Directory entries tag the avatar with their search tag. Local entries load through
			// the contact avatar manager and remote ones through the XMPP avatar manager.
			String tag = contactInfo.getTagForAvatarSearch();

			avatar.setTag(tag);

			if (contactInfo.isLocal()) {
				imageManager.displayProfileImage(tag, avatar, ContactUtils.getInitials(contactInfo));
			} else {
				ClientCommonApplication.getInstance().getXmppAvatarManager()
						.displayProfileImage(tag, avatar, ContactUtils.getInitials(contactInfo));
			}

			// Call room shows for directory entries with a bridge id when calling is licensed.
			// BridgeIdLookupTask sets the same action again after its lookup.
			if (!StringUtils.isEmpty(contactInfo.getBridgeId()) && LicenseManager.getInstance().canCall()) {
				roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
						ResUtils.generateTintedDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null,
						null);
				roomLabel.setText(R.string.call_room);
				roomLabel.setVisibility(View.VISIBLE);

			} else {
				roomLabel.setVisibility(View.GONE);
			}
		} else if (originalContact instanceof CallLogInfo) {
			final Object callLogContact = originalContact;
			// The roster lookup by the call's SIP number runs off the main thread. This thread can
			// only make the add-to-IM row visible; hiding it is left to the earlier check in this
			// method.
			new Thread() {
				@Override
				public void run() {
					String number = ((CallLogInfo) callLogContact).getEnhancedNumber();
					if (app.isXmppEnabled() && !TextUtils.isEmpty(number)) {
						XMPPContact contact = app.getXmppContactManager().findContactBySipUri(number);
						if (contact == null) {
							runOnUiThreadIfAttached(new Runnable() {
								@Override
								public void run() {
									add_to_im_buddies_layout.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
			}.start();

			CallHistoryManager.populateAvatar((CallLogInfo) originalContact, avatar);
			roomLabel.setVisibility(View.GONE);
		}

		// The favourites toggle appears only for saved address-book contacts. Temporary contacts
		// built from XMPP contacts are excluded by their id.
		if (originalContact instanceof ExtendedContact
				&& ((ExtendedContact) originalContact).getId() != TEMP_EXTENDED_CONTACT_ID) {
			favorite_layout.setVisibility(View.VISIBLE);

			ExtendedContact extContact = (ExtendedContact) originalContact;

			if (extContact.isFavorite()) {
				addToFavorites.setImageResource(R.drawable.action_contactcard_favorite_on);
				addToFavorites.setContentDescription(ClientCommonApplication.getInstance().getString(
						R.string.remove_from_favorites));
				favoriteTextView.setText(R.string.remove_from_favorites);
			} else {
				addToFavorites.setImageResource(R.drawable.action_contactcard_favorite_off);
				addToFavorites.setContentDescription(ClientCommonApplication.getInstance().getString(
						R.string.add_to_favorites));
				favoriteTextView.setText(R.string.add_to_favorites);
			}
		} else {
			favorite_layout.setVisibility(View.GONE);
		}

		if (contactDetails != null && contactDetails.getXMPPContact() != null) {
			// The presence status line needs an XMPP contact in the details, and is hidden
			// otherwise.
			ResUtils.populateXMPPStatusResId(contactDetails.getXMPPContact(), statusText, 2, true);
		} else {
			statusText.setVisibility(View.GONE);
		}

		populateAddToContactsLayout(contactDetails);
	}

	/**
	 * The number comes from a remote directory entry, a call log entry or a saved contact; local
	 * directory entries are skipped. The row shows only when that number passes
	 * PhoneNumberUtils.isGlobalPhoneNumber, and then it offers to view the phonebook entry if one
	 * exists, or to add one.
	 */
	private void populateAddToContactsLayout(ContactUIDetails contactDetails) {
		String number = null;
		Object originalContact = contactDetails != null ? contactDetails.getOriginalContact() : null;
		if (originalContact instanceof ContactInfo && !((ContactInfo) originalContact).isLocal()) {
			number = ((ContactInfo) originalContact).getDefaultNumber();
		} else if (originalContact instanceof CallLogInfo) {
			number = ((CallLogInfo) originalContact).getEnhancedNumber();
		} else if (originalContact instanceof ExtendedContact) {
			number = ((ExtendedContact) originalContact).getPriorityNumber();
		}

		if (!TextUtils.isEmpty(number) && PhoneNumberUtils.isGlobalPhoneNumber(number)) {
			add_to_contacts_layout.setVisibility(View.VISIBLE);
			if (PhoneBookUtils.contactExistsInPhonebook(getActivity(), number) != null) {
				addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
				addToContactTextView.setText(R.string.btn_view_local_contact);
			} else {
				addToContactsButton.setImageResource(R.drawable.contactcard_add_android_contact);
				addToContactTextView.setText(R.string.btn_search_addcontact);
			}
		} else {
			add_to_contacts_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Voice buttons are made INVISIBLE, so their rows keep their width, while hideVideoButtons
	 * uses GONE.
	 */
	private void hideVoiceButtons() {
		voice_call_conf.setVisibility(View.INVISIBLE);
		voice_call_home.setVisibility(View.INVISIBLE);
		voice_call_work.setVisibility(View.INVISIBLE);
		voice_call_mobile.setVisibility(View.INVISIBLE);
		voice_call_ext.setVisibility(View.INVISIBLE);
	}

	private void showVoiceButtons() {
		voice_call_conf.setVisibility(View.VISIBLE);
		voice_call_home.setVisibility(View.VISIBLE);
		voice_call_work.setVisibility(View.VISIBLE);
		voice_call_mobile.setVisibility(View.VISIBLE);
		voice_call_ext.setVisibility(View.VISIBLE);
	}

	private void hideVideoButtons() {
		video_call_conf.setVisibility(View.GONE);
		video_call_home.setVisibility(View.GONE);
		video_call_work.setVisibility(View.GONE);
		video_call_mobile.setVisibility(View.GONE);
		video_call_ext.setVisibility(View.GONE);
	}

	private void showVideoButtons() {
		video_call_conf.setVisibility(View.VISIBLE);
		video_call_home.setVisibility(View.VISIBLE);
		video_call_work.setVisibility(View.VISIBLE);
		video_call_mobile.setVisibility(View.VISIBLE);
		video_call_ext.setVisibility(View.VISIBLE);
	}

	/**
	 * Dials the number behind the pressed button. Any video_call_* button makes it a video call.
	 * The number source depends on the contact type and on which row was pressed, and an empty
	 * result places no call.
	 */
	private View.OnClickListener callButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CallHelper helper = new CallHelper(getActivity());

			String number = "";
			ArrayList<Communication> numbersList = null;
			boolean isVideo = false;

			if (view == video_call_conf || view == video_call_ext || view == video_call_home
					|| view == video_call_mobile || view == video_call_work) {
				isVideo = true;
			}

			Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;

			// For saved contacts each row maps to its own number list. The top Call action uses
			// the priority number instead.
			if (contact instanceof ExtendedContact) {
				if (view == voice_call_conf || view == video_call_conf) {
					numbersList = ((ExtendedContact) contact).getConfNumberList();
				} else if (view == voice_call_ext || view == video_call_ext) {
					numbersList = ((ExtendedContact) contact).getExtNumberList();
				} else if (view == voice_call_home || view == video_call_home) {
					numbersList = ((ExtendedContact) contact).getHomePhoneList();
				} else if (view == voice_call_mobile || view == video_call_mobile) {
					numbersList = ((ExtendedContact) contact).getMobilePhoneList();
				} else if (view == voice_call_work || view == video_call_work) {
					numbersList = ((ExtendedContact) contact).getWorkPhoneList();
				} else if (view == callLabel) {
					number = ((ExtendedContact) contact).getPriorityNumber();
				}
				// The first entry of the list tied to the pressed row is dialled. If that list is
				// empty and no priority number was set above, the SIP URI is used.
				if (numbersList != null && !numbersList.isEmpty()) {
					number = numbersList.get(0).getNumberToBeDialed();
				} else if (TextUtils.isEmpty(number)) {
					number = ((ExtendedContact) contact).getSipUri();
				}
			} else if (contact instanceof XMPPContact) {
				// A roster contact always dials its SIP URI, whichever button was pressed.
				number = ((XMPPContact) contact).getSipUri();
			} else if (contact instanceof ContactInfo) {
				// For directory entries only the mobile, extension and work rows and the top Call
				// action map to a number. Work uses getAvailablePhoneNumber, so a local entry with
				// no main number falls back to its local number.
				if (view == voice_call_mobile || view == video_call_mobile) {
					number = ((ContactInfo) contact).getMobile();
				} else if (view == voice_call_ext || view == video_call_ext) {
					number = ((ContactInfo) contact).getExtension();
				} else if (view == voice_call_work || view == video_call_work) {
					number = getAvailablePhoneNumber(((ContactInfo) contact));
				} else if (view == callLabel) {
					number = ((ContactInfo) contact).getDefaultNumber();
				}
			} else if (contact instanceof CallLogInfo) {
				// A call log entry always dials its enhanced number, whichever button was pressed.
				number = ((CallLogInfo) contact).getEnhancedNumber();
			}

			if (!TextUtils.isEmpty(number)) {
				if (isVideo) {
					helper.makeVideoCall(number);
				} else {
					helper.makeVoiceCall(number);
				}
			}
		}
	};

	/**
	 * Hiding the card clears both contact and call log selection. Showing it again reselects the
	 * current details, if any.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			onRemoveContactSelection();
			onRemoveCallLogSelection();
		} else {
			if (contactDetails != null) {
				onSelectContact(contactDetails);
			}
		}
	}

	/**
	 * Directory entries and call log entries have their own click handlers. The rest of this
	 * method serves roster and address-book contacts, and for those the XMPP URI is the first JID
	 * of a saved contact or the URI of a roster contact.
	 */
	@Override
	public void onClick(View view) {
		Log.started(TAG, "onClick()#started" + "   view=" + view);

		ClientCommonApplication app = ClientCommonApplication.getInstance();
		Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;
		String xmppUri = null;

		if (contact instanceof ContactInfo) {
			onContactInfoClick(view, (ContactInfo) contact);
		} else if (contact instanceof CallLogInfo) {
			onCallLogInfoClick(view, (CallLogInfo) contact);
		} else {
			if (contact instanceof ExtendedContact) {
				ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
				// A saved contact with no JIDs leaves xmppUri null, and the chat and add paths
				// below then work with a null URI.
				if (!jidList.isEmpty()) {
					xmppUri = jidList.get(0);
				}
			} else if (contact instanceof XMPPContact) {
				xmppUri = ((XMPPContact) contact).getUri();
			}

			if (view == btnchat || view == chatLabel) {
				Log.i(TAG, "onClick()#btnchat");
				Log.d(TAG, "Here we start initializing the XMPP chat window");

				// A saved contact opens chat with its roster entry when one exists. Otherwise a
				// temporary XMPP contact is created from it first.
				if (contact instanceof ExtendedContact) {
					XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(xmppUri);
					if (xmppContact == null) {
						xmppContact = app.getXmppContactManager().createTempXmppContact(
								(ExtendedContact) contact);
					}
					onCreateSingleChat(xmppContact);
				} else {
					onCreateSingleChat((XMPPContact) contact);
				}
				return;

			} else if (view == addToImBuddiesButton) {
				// Adding to the roster stops with a toast when the URI is already in the roster or
				// is the user's own XMPP name. Otherwise roster contacts go through a ContactTask
				// when the address book can be uploaded, and saved contacts are added through the
				// XMPP manager as a temporary XMPP contact.
				AbstractContact existingContact = app.getXmppContactManager()
						.findContactByXmppUri(xmppUri);
				if (existingContact != null) {
					String text;

					// If formatting the message with the URI throws, the message is shown without
					// it.
					try {
						text = getString(R.string.search_exists, xmppUri);
					} catch (Exception e) {
						text = getString(R.string.search_exists);
					}
					Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
					return;
				}

				UCConfiguration config = app.getUCConfiguration();
				String username = config.getXmppUserName();
				if (xmppUri != null && xmppUri.equalsIgnoreCase(username)) {
					Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (contact instanceof XMPPContact
						&& ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
								.canUploadAddressBook()) {
					contactTask = new ContactTask(getActivity(), xmppUri, null);
					contactTask.execute();
				} else if (contact instanceof ExtendedContact) {
					XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
							.createTempXmppContact((ExtendedContact) contact);
					ClientCommonApplication.getInstance().getXmppManager().addEntryFromAddressbook(xmppContact);
				} else {
					BackgroundToast.show(ClientCommonApplication.getInstance(),
							ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
				}
			} else if (view == addToContactsButton) {
				// For saved contacts the native phonebook entry is filled with the priority
				// number, display name and email.
				if (contact instanceof ExtendedContact) {
					ExtendedContact exContact = (ExtendedContact) contact;
					PhoneBookUtils.addToNativePhonebook(getActivity(), exContact.getPriorityNumber(),
							ContactUtils.getDisplayName(exContact), exContact.getEmail());
				}
			} else if (view == roomLabel) {
				// Joining a room needs an XMPP connection. The room id comes from the roster entry
				// found by the first JID for saved contacts, or from the roster contact itself.
				if (ClientCommonApplication.getInstance().isXmppConnected()) {

					XMPPContact xmppContact;
					if (contact instanceof ExtendedContact) {
						xmppContact = app.getXmppContactManager().findContactByXmppUri(xmppUri);
					} else {
						xmppContact = (XMPPContact) contact;
					}

					app.getXmppManager().joinGroupChat(xmppContact.getMyRoomId());
				} else {
					Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
				}
			} else if (view == btnsms) {
				// SMS to a saved contact lists every dialable number it has. Any other contact
				// sends to its SIP URI, but only when the URI without its SIP parts is non-empty.
				ArrayList<String> numbers = new ArrayList<String>();
				String displayName = ContactUtils.getDisplayName((AbstractContact) contact);

				if (contact instanceof ExtendedContact) {
					for (Communication communication : ((ExtendedContact) contact).getAllNumbers()) {
						numbers.add(communication.getNumberToBeDialed());
					}
				} else if (!TextUtils.isEmpty(((AbstractContact) contact).getSipUri()) && 
						!TextUtils.isEmpty(SipSimpleUtils.stripSipUri(((AbstractContact) contact).getSipUri()))) {
					numbers.add(((AbstractContact) contact).getSipUri());
				}
				ContextUtils.sendSmsMms(getActivity(), numbers, displayName);
			} else if (view == freetxt && !TextUtils.isEmpty(freetxt.getText())) {
				Intent intent = new Intent(getActivity(), ExpandedIMStatusActivity.class);
				intent.putExtra("extra_contact_name", nametxt.getText());
				intent.putExtra("extra_contact_status", freetxt.getText());
				startActivity(intent);
			} else if (view == addToFavorites) {
				if (app.isXmppConnected() && contact instanceof ExtendedContact) {
					ExtendedContact extContact = (ExtendedContact) contact;
					Addressbook addressbook = app.getXmppContactManager().getAddressbook();
					Group favoriteContacts = addressbook.getFavorites();
					boolean wasFavorite = extContact.isFavorite();
					extContact.setFavorite(!wasFavorite);
					if (wasFavorite) {
						favoriteContacts.removeContact(extContact);
					} else {
						favoriteContacts.addContact(extContact);
					}
					updateToolbar();

					app.getXmppManager().editGroup(favoriteContacts, addressbook);
					app.getXmppContactManager().notifyContactDataChanged();
					syncContactInfo();
				} else if (!app.isXmppConnected()) {
					Toast.makeText(getActivity(), getString(R.string.connectionlost),
							Toast.LENGTH_SHORT).show();
				}
			}
			Log.finished(TAG, "onClick()#finished");
		}

	}

	/**
	 * Call log actions use the entry's enhanced number. Adding to IM opens the add screen
	 * prefilled with that number and the entry's name instead of adding directly.
	 */
	private void onCallLogInfoClick(View view, CallLogInfo callLogInfo) {
		if (view == btnsms) {
			ContextUtils.sendSmsMms(getActivity(), callLogInfo.getEnhancedNumber());
		} else if (view == addToContactsButton) {
			PhoneBookUtils.addToNativePhonebook(getActivity(), callLogInfo.getEnhancedNumber(),
					ContactUtils.getDisplayName(contactDetails), null);
		} else if (view == addToImBuddiesButton) {
			Intent intent = new Intent(getActivity(), ContactAddActivity.class);
			intent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);
			intent.putExtra("extra_number", callLogInfo.getEnhancedNumber());
			intent.putExtra("extra_name", callLogInfo.getEnhancedName());
			startActivity(intent);
		}

	}

	/**
	 * Handles clicks while a directory entry is shown. SMS gathers the main number, extension and
	 * mobile that are non-empty, plus, for local entries, the number from getAvailablePhoneNumber.
	 */
	public void onContactInfoClick(View view, ContactInfo contactInfo) {
		if (view == btnsms) {
			ArrayList<String> numbers = new ArrayList<String>();
			if (!TextUtils.isEmpty(contactInfo.getNumber())) {
				numbers.add(contactInfo.getNumber());
			}
			if (!TextUtils.isEmpty(contactInfo.getExtension())) {
				numbers.add(contactInfo.getExtension());
			}
			if (!TextUtils.isEmpty(contactInfo.getMobile())) {
				numbers.add(contactInfo.getMobile());
			}
			if (contactInfo.isLocal()) {
				String phone = getAvailablePhoneNumber(contactInfo);
				if (!TextUtils.isEmpty(phone)) {
					numbers.add(phone);
				}
			}
			ContextUtils.sendSmsMms(getActivity(), numbers, ContactUtils.getDisplayName(contactInfo));
		} else if (view == addToContactsButton) {
			PhoneBookUtils.addToNativePhonebook(getActivity(), contactInfo.getDefaultNumber(),
					ContactUtils.getDisplayName(contactInfo), contactInfo.getEmailAddress());
		} else if (view == addToImBuddiesButton) {
			// Without an IM id the add screen opens, prefilled with the first non-empty of number,
			// extension and mobile. With one, the id is turned into a URI, checked against the
			// roster and the user's own address, then added through ContactTask when the address
			// book can be uploaded.
			String impId = contactInfo.getImpId();
			String uri;

			if (TextUtils.isEmpty(impId)) {
				Intent intent = new Intent(getActivity(), ContactAddActivity.class);
				intent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);

				String number = "";
				if (!TextUtils.isEmpty(contactInfo.getNumber())) {
					number = contactInfo.getNumber();
				} else if (!TextUtils.isEmpty(contactInfo.getExtension())) {
					number = contactInfo.getExtension();
				} else if (!TextUtils.isEmpty(contactInfo.getMobile())) {
					number = contactInfo.getMobile();
				}
				intent.putExtra("extra_number", number);
				intent.putExtra("extra_name", contactInfo.getDisplayName());
				startActivity(intent);

			} else {
				AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
						.findContactByXmppUri(impId);
				if (contact != null) {
					String text;

					try {
						text = getString(R.string.search_exists, impId);
					} catch (Exception e) {
						text = getString(R.string.search_exists);
					}
					Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
					return;
				}

				if (ClientCommonApplication.getInstance().isXmppEnabled()) {
					if (impId.indexOf('@') > 0) {
						uri = impId;
					} else {
						String user = ClientCommonApplication.getInstance().getUCConfiguration()
								.getXmppUserName();
						String domain = ClientCommonApplication.getInstance().getUCConfiguration()
								.getXmppDomain();
						if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
							domain = user.substring(user.indexOf('@') + 1);
						}
						uri = getString(R.string.uri, impId, domain);
					}

					UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
					String username = config.getXmppUserName();
					if (uri.equalsIgnoreCase(username)) {
						Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT)
								.show();
						return;
					}
				} else {
					// With XMPP disabled, the id becomes a SIP URI and is compared with the user's
					// own SIP URI, ignoring case.
					uri = getSipUri(impId);

					String ownSipUri = getOwnSipUri();
					if (uri.equalsIgnoreCase(ownSipUri)) {
						Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}

				if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
						.canUploadAddressBook()) {
					contactTask = new ContactTask(getActivity(), uri, contactInfo.getDisplayName());
					// Registering this card as listener lets onContactSuccessfullyAdded hide the
					// add-to-IM row once the add succeeds.
					contactTask.setOnContactAddSuccessListener(this);
					contactTask.execute();
				} else {
					BackgroundToast.show(ClientCommonApplication.getInstance(),
							ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
				}
			}
		} else if (view == btnchat || view == chatLabel) {

			// Chat for a directory entry builds the URI the same way as the add path. It uses the
			// roster contact when one exists, and otherwise one created from the URI, then asks
			// the hosting activity to open the chat.
			String impId = contactInfo.getImpId();

			ClientCommonApplication app = ClientCommonApplication.getInstance();
			String uri;
			if (impId.indexOf('@') > 0) {
				uri = impId;
			} else {
				String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
				String domain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
				if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
					domain = user.substring(user.indexOf('@') + 1);
				}
				uri = getString(R.string.uri, impId, domain);
			}

			XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(uri);
			if (xmppContact == null) {
				xmppContact = app.getXmppContactManager().createContactFromParticipant(uri);
			}

			ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(xmppContact, null);
			if (chatBean != null) {
				Activity activity = getActivity();
				if (activity instanceof ChatManagementListener) {
					((ChatManagementListener) activity).initiateChat(chatBean);
				}
			}
		} else if (view == myRoomBtnVoiceCall || view == roomLabel) {
			// Both the room row's call button and the Call room action place a room call for the
			// entry.
			handleCallRoom(contactInfo, getActivity());
		}
	}

	/**
	 * A chat is opened only when a ChatBean was found and the hosting activity implements
	 * ChatManagementListener. Otherwise nothing happens.
	 */
	private void onCreateChat(ChatBean chatBean) {
		if (chatBean != null) {
			Activity activity = getActivity();
			if (activity instanceof ChatManagementListener) {
				((ChatManagementListener) activity).initiateChat(chatBean);
			}
		}

	}

	private void onCreateSingleChat(XMPPContact xmppContact) {
		ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(xmppContact, null);
		onCreateChat(chatBean);
	}

	/**
	 * Phones use this in-layout toolbar with the contact card menu, sending menu clicks to
	 * onOptionsItemSelected and the back arrow to the activity's back handling. Tablets skip it
	 * and use the activity's options menu.
	 */
	private void initToolbar(View view) {
		if (!ClientCommonApplication.getInstance().isTablet()) {
			toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
			toolbar.inflateMenu(R.menu.contactcard);
			toolbar.setVisibility(View.VISIBLE);
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideKeyboard();
					onBackPressed();
				}
			});
		}
	}

	/**
	 * Both menu paths are refreshed: the activity's options menu, used on tablets, is invalidated,
	 * and the toolbar's own menu, used on phones, is prepared directly because it is not managed
	 * by the activity.
	 */
	@Override
	public void updateToolbar() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (ClientCommonApplication.getInstance().isTablet()) {
			inflater.inflate(R.menu.contactcard, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	/**
	 * With no contact, a directory entry or a call log entry, edit and subscribe are hidden.
	 * Remove stays available only for call log entries, and the method returns early. For other
	 * contacts the last block decides edit and remove: both are hidden for roster contacts and
	 * temporary contacts, and shown for all others, whatever was set above.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem editMenuItem = menu.findItem(R.id.edit);
		MenuItem subscribeMenuIem = menu.findItem(R.id.subscribe);
		MenuItem menuItem = menu.findItem(R.id.remove);

		Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;

		if (contact == null || contact instanceof ContactInfo || contact instanceof CallLogInfo) {
			// no contact, directory contact or call log entry
			if (editMenuItem != null) {
				editMenuItem.setVisible(false);
			}

			if (subscribeMenuIem != null) {
				subscribeMenuIem.setVisible(false);
			}

			if ((contact == null || contact instanceof ContactInfo) && menuItem != null) {
				menuItem.setVisible(false);
			}
			return;
		} else if (contact instanceof ExtendedContact
				&& ((ExtendedContact) contact).getId() != TEMP_EXTENDED_CONTACT_ID) {
			// local contact
			if (editMenuItem != null) {
				editMenuItem.setVisible(true);
				editMenuItem.setTitle(R.string.edit);
			}

		} else {
			// remove options - vault contacts and temporary extended contacts
			if (editMenuItem != null) {
				editMenuItem.setVisible(false);
			}
		}

		// Subscribe titles follow the subscription state, and only with a chat license. Saved
		// contacts look up their first JID in the roster, and an entry that is missing or can
		// still subscribe shows Subscribe.
		if (LicenseManager.getInstance().isChatLicensed()) {
			if (contact instanceof XMPPContact) {
				if (subscribeMenuIem != null) {
					XMPPContact xmppContact = (XMPPContact) contact;
					if (xmppContact.canSubscribe()) {
						subscribeMenuIem.setTitle(R.string.contextmenu_subscribe);
					} else {
						subscribeMenuIem.setTitle(R.string.contextmenu_unsubscribe);
					}
				}
			} else if (contact instanceof ExtendedContact) {
				if (subscribeMenuIem != null) {
					ExtendedContact extContact = (ExtendedContact) contact;
					List<String> jids = extContact.getJidList();
					if (jids.size() > 0
							&& ((ExtendedContact) contact).getId() != TEMP_EXTENDED_CONTACT_ID) {
						subscribeMenuIem.setVisible(true);
						XMPPContact xmppContact = ClientCommonApplication.getInstance()
								.getXmppContactManager().findContactByXmppUri(jids.get(0));
						if (xmppContact != null && !xmppContact.canSubscribe()) {
							subscribeMenuIem.setTitle(R.string.contextmenu_unsubscribe);
						} else {
							subscribeMenuIem.setTitle(R.string.contextmenu_subscribe);
						}
					} else {
						subscribeMenuIem.setVisible(false);
					}
				}
			}
		}

		if ((contact instanceof XMPPContact)
				|| (contact instanceof ExtendedContact
						&& ((ExtendedContact) contact).getId() == TEMP_EXTENDED_CONTACT_ID)) {
			// remove options - vault contacts and temporary extended contacts
			if (editMenuItem != null) {
				editMenuItem.setVisible(false);
			}

			if (menuItem != null) {
				menuItem.setVisible(false);
			}
		} else {
			if (editMenuItem != null) {
				editMenuItem.setVisible(true);
				editMenuItem.setTitle(R.string.edit);
			}

			if (menuItem != null) {
				menuItem.setVisible(true);
				menuItem.setTitle(R.string.remove);
			}
		}
	}

	/**
	 * Returns true only when removal or editing was started. Subscribe requests and any offline
	 * refusal return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.started(TAG, "onOptionsItemSelected()#started" + "   item=" + item);
		super.onOptionsItemSelected(item);
		boolean retVal = false;
		Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;

		if (item.getItemId() == R.id.subscribe) {

			// Subscribing or unsubscribing needs an XMPP connection. For a saved contact the
			// action applies to its first JID, and a missing roster entry counts as not yet
			// subscribed.
			if (!ClientCommonApplication.getInstance().isXmppConnected()) {
				Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT)
						.show();
				return retVal;
			} else if (contact instanceof XMPPContact) {
				XMPPContact xmppContact = (XMPPContact) contact;
				if (xmppContact.canSubscribe()) {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendSubscribe(xmppContact.getUri());
				} else {
					ClientCommonApplication.getInstance().getXmppManager()
							.sendUnSubscribe(xmppContact.getUri());
				}

			} else if (contact instanceof ExtendedContact) {
				ExtendedContact extContact = (ExtendedContact) contact;
				List<String> jids = extContact.getJidList();
				if (jids.size() > 0) {
					String xmppUri = jids.get(0);
					XMPPContact xmppContact = ClientCommonApplication.getInstance()
							.getXmppContactManager().findContactByXmppUri(xmppUri);
					if (xmppContact != null && !xmppContact.canSubscribe()) {
						ClientCommonApplication.getInstance().getXmppManager().sendUnSubscribe(xmppUri);
					} else {
						ClientCommonApplication.getInstance().getXmppManager().sendSubscribe(xmppUri);
					}

				}
			}
		}

		if (item.getItemId() == R.id.remove) {

			// Removing a call log entry tells the delete listener, if one is set, then leaves the
			// card. It needs no connection and no confirmation.
			if (contact instanceof CallLogInfo) {

				if (callLogChangedListener != null) {
					callLogChangedListener.onDeleteCallLog((CallLogInfo) contact);
				}

				FragmentActivity activity = getActivity();
				if (!isDetached() && activity != null && !activity.isFinishing()) {
					activity.onBackPressed();
				}

				retVal = true;
			} else if (ClientCommonApplication.getInstance().isXmppConnected()) {

				final Object contactToRemove = contact;
				// Other contacts need an XMPP connection and a confirmation dialog. The removal
				// itself runs in ContactRemoveTask.
				ThemedAlertDialog rmdialog = new ThemedAlertDialog.Builder(getActivity())
						.setMessage(R.string.deletecontactremind)
						.setTitle(R.string.contact_delete)
						.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new ContactRemoveTask((AbstractContact) contactToRemove).execute();
							}
						})
						.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.build();

				rmdialog.show();
				retVal = true;
			} else {
				Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT)
						.show();
			}
		} else if (item.getItemId() == R.id.edit) {
			if (!ClientCommonApplication.getInstance().isXmppConnected()) {
				Toast.makeText(getActivity(), getString(R.string.connectionlost), Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent intent = new Intent(mContext, ContactAddActivity.class);
				intent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_EDIT_CONTACT);
				// Edit passes the saved contact's id to the add screen in edit mode.
				intent.putExtra("extra_contact_id", ((ExtendedContact) contact).getId());
				startActivity(intent);
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Removes a roster or saved contact behind a progress dialog, then leaves the card if the
	 * fragment is still attached.
	 */
	protected class ContactRemoveTask extends AsyncTask<Void, Void, Boolean> {

		private AbstractContact contact;

		public ContactRemoveTask(AbstractContact contact) {
			this.contact = contact;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			if (getActivity() != null && !isDetached()) {
				String message = getString(R.string.processing);
				progressDialog = ProgressDialog.show(getActivity(), "", message, true);
			}
		}

		/**
		 * Returns false only when the fragment has lost its activity or is detached at the start.
		 * A saved contact is removed from the server by its first JID when it has one, then from
		 * the local address book and the server-side address book, and contact data listeners are
		 * notified.
		 */
		protected Boolean doInBackground(Void... arg0) {
			Boolean retVal;
			if (getActivity() != null && !isDetached()) {
				ClientCommonApplication app = ClientCommonApplication.getInstance();
				XMPPContactManager xmppContactManager = app.getXmppContactManager();
				if (contact instanceof XMPPContact) {
					xmppContactManager.deleteContactFromServer(getActivity(), ((XMPPContact) contact).getUri());
					MockMSRPChatManager.getInstance().closeContactChat(((XMPPContact) contact).getUri());
				} else if (contact instanceof ExtendedContact) {

					ExtendedContact extContact = (ExtendedContact) contact;

					if (!extContact.getJidList().isEmpty()) {
						String jid = extContact.getJidList().get(0);

						xmppContactManager.deleteContactFromServer(getActivity(), jid);
						MockMSRPChatManager.getInstance().closeContactChat(jid);

						// wait until contact has actually been removed - however, if the server is slow or otherwise
						// unavailable, the delete won't go through, so only wait a certain amount of time - 1 minute
						int waitTime = 0;
						// The roster is checked before each sleep. Because waitTime goes 0, 5000
						// and so on up to 55000, there are at most 12 sleeps of 5000 ms. An
						// interrupted sleep still counts as 5000 ms.
						while (xmppContactManager.findContactByXmppUri(jid) != null
								&& waitTime < (1000 * 60)) {
							int sleepTime = 5000;
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
								// ignore
							}
							waitTime += sleepTime;
						}
					}

					Addressbook book = xmppContactManager.getAddressbook();
					book.removeContact(extContact);
					app.getXmppManager().removeExtendedContact(extContact, xmppContactManager.getAddressbook());
					xmppContactManager.notifyContactDataChanged();
				}
				retVal = true;
			} else {
				retVal = false;
			}
			return retVal;
		}

		protected void onPostExecute(Boolean result) {
			dismissProgressDialog();

			if (!isDetached()) {
				// A false result means the background step was skipped, and a failure toast is
				// shown instead of leaving the card.
				if (result == false) {
					Toast.makeText(mContext, R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
				} else {
					onBackPressed();
				}
			}

		}
	}

	@Override
	public synchronized void onContactChanged(XMPPContact contact) {
		String contactJid = contact.getUri();
		synchContactInfoIfNeeded(contactJid);
	}

	@Override
	public void onContactChanged(ExtendedContact contact) {
		if (!contact.getJidList().isEmpty()) {
			synchContactInfoIfNeeded(contact.getJidList().get(0));
		}
	}

	/**
	 * Refreshes the card only when the changed JID is the first JID of the shown saved contact, or
	 * the URI of the shown roster contact. Any other change is ignored.
	 */
	public void synchContactInfoIfNeeded(String contactJid) {
		if (contactDetails != null) {
			final Object contact = contactDetails != null ? contactDetails.getOriginalContact() : null;

			boolean isExtendedContactMatch = false;
			boolean isXmppContactMatch = false;
			if (contact instanceof ExtendedContact) {
				ExtendedContact extContact = (ExtendedContact) contact;
				if (!extContact.getJidList().isEmpty()
						&& extContact.getJidList().get(0).equals(contactJid)) {
					isExtendedContactMatch = true;
				}
			} else if (contact instanceof XMPPContact) {
				if (contactJid.equals(((XMPPContact) contact).getUri()))
					isXmppContactMatch = true;
			}

			if (isExtendedContactMatch || isXmppContactMatch) {
				syncContactInfo();
			}
		}
	}

	/**
	 * Replaces the shown contact with its current copy. A temporary contact is first turned back
	 * into an XMPP participant from its first JID. A roster contact prefers its address-book
	 * entry. A saved contact is found again by id. If nothing is found the old object stays, and
	 * the view refresh is always posted through the handler.
	 */
	private void syncContactInfo() {
		Log.started(TAG, "syncContactInfo()#started");
		if (contactDetails != null) {
			Object originalContact = contactDetails != null ? contactDetails.getOriginalContact()
					: null;
			if (originalContact instanceof AbstractContact) {
				AbstractContact currentContact = (AbstractContact) originalContact;
				AbstractContact contact = null;
				XMPPContactManager xmppContactManager = ClientCommonApplication
						.getInstance()
						.getXmppContactManager();
				if (currentContact.getId() == TEMP_EXTENDED_CONTACT_ID) {
					currentContact = xmppContactManager.createContactFromParticipant(((ExtendedContact) currentContact)
							.getJidList().get(0));
				}

				if (currentContact instanceof XMPPContact) {
					List<ExtendedContact> contacts;
					contacts = xmppContactManager.getAddressbook()
							.getContactsByJid(((XMPPContact) currentContact).getUri());
					if (contacts != null && !contacts.isEmpty()) {
						contact = contacts.get(0);
					} else {
						contact = xmppContactManager.findContactByXmppUri(((XMPPContact) currentContact)
								.getUri());
					}
				} else if (currentContact instanceof ExtendedContact) {
					contact = xmppContactManager.getAddressbook().getContactById(
							((ExtendedContact) currentContact).getId());
				}
				if (contact != null) {
					contactDetails.setOriginalContact(contact);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.started(TAG, "syncContactInfo()#run()#started");

						if (getActivity() != null && !isDetached()) {
							updateContactViews();
							Log.finished(TAG, "syncContactInfo()#run()#finished");
						}
					}
				});

				Log.finished(TAG, "onContactDataChanged()#finished");
			}
		}
	}

	/**
	 * Safe to call when no dialog was ever shown, or when it is already closed.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void onBackPressed() {
		hideKeyboard();

		Activity activity = getActivity();
		if (activity != null) {
			activity.onBackPressed();
		}
	}

	/**
	 * Unregisters both contact listeners and closes any open dialogs before the fragment is
	 * destroyed.
	 */
	public void onDestroy() {
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);

		dismissProgressDialog();

		if (contactTask != null) {
			contactTask.dismissDialog();
		}

		super.onDestroy();
	}

	@Override
	public void onAddressBookLoaded() {
		syncContactInfo();
	}

	@Override
	public void onContactDataChanged() {
		// do nothing
	}

	/**
	 * Repeats the login check from onCreate, since the session may have ended while paused. Labels
	 * are reset before the views are rebuilt, so type-specific labels set during the rebuild are
	 * the ones that stay. The toolbar title is then announced for accessibility.
	 */
	public void onResume() {
		super.onResume();

		if (!ClientCommonApplication.getInstance().isLoggedIn() && !UCSharedPreference.hasRestoreInfo()) {
			getActivity().finish();
		} else {
			updateLabels();
			updateContactViews();
			syncDirectoryDataIfNeeded();

			if (toolbar != null) {
				AccessibilityUtils.announceForAccessibilityCompat(getActivity(), getView(),
						toolbar.getTitle());
			}
		}
	}

	/**
	 * Restores the default label texts. initContactInfoUI and initCallLogInfoUI may replace the
	 * work label afterwards.
	 */
	private void updateLabels() {
		callLabel.setText(R.string.text_call);
		chatLabel.setText(R.string.chat);
		work_text.setText(R.string.work_phone);
		extension_text.setText(R.string.work_extension);
		mobile_text.setText(R.string.mobile_phone);
		home_text.setText(R.string.personal_phone);
		conf_text.setText(R.string.dial_in_number);
		pin1_text.setText(R.string.pre_bridge_conf_id);
		pin2_text.setText(R.string.pre_bridge_security_pin);
		chat_id.setText(R.string.im_address);
		add_to_im_buddies.setText(R.string.btn_search_add_to_contacts);
		send_sms_mms.setText(R.string.send_personal_sms);
		weburl_text.setText(R.string.web_url);
		my_room_text_view.setText(R.string.my_room);
	}

	/**
	 * Directory sync runs only for saved contacts, and only when both directory integration and
	 * automatic sync are enabled. It runs on a separate thread because it makes a network request.
	 */
	private void syncDirectoryDataIfNeeded() {
		Object originalContact = contactDetails != null ? contactDetails.getOriginalContact() : null;
		if (originalContact instanceof ExtendedContact
				&& ClientCommonApplication.getInstance().getUCConfiguration().isDirectoryIntegrationEnabled()
				&& ClientCommonApplication.getInstance().getUCConfiguration().isAutomaticSyncEnabled()) {

			final Object contact = originalContact;
			new Thread() {
				@Override
				public void run() {
					syncDirectoryData((ExtendedContact) contact);
				}
			}.start();
		}
	}

	/**
	 * Builds a copy of the contact with its scalar fields and the first entry of each JID and
	 * number list, then asks the directory for data by the first JID used as an email address. If
	 * the helper reports changes and the address book can be uploaded while the fragment is still
	 * attached, a ContactTask uploads the copy from the UI thread.
	 */
	private void syncDirectoryData(ExtendedContact extContact) {
		final ExtendedContact newExtContact = new ExtendedContact();
		newExtContact.setId(extContact.getId());
		newExtContact.setDefaultNumber(extContact.getDefaultNumber());
		newExtContact.setFavorite(extContact.isFavorite());
		newExtContact.setName(extContact.getName());
		newExtContact.setFirstName(extContact.getFirstName());
		newExtContact.setLastName(extContact.getLastName());
		newExtContact.setAddress(extContact.getAddress());
		newExtContact.setEmail(extContact.getEmail());
		newExtContact.setWeb(extContact.getWeb());
		newExtContact.setBwUserId(extContact.getBwUserId());
		newExtContact.setDepartment(extContact.getDepartment());
		newExtContact.setGroupId(extContact.getGroupId());
		newExtContact.setHgFirstName(extContact.getHgFirstName());
		newExtContact.setHgLastName(extContact.getHgLastName());
		newExtContact.setPager(extContact.getPager());
		newExtContact.setTitle(extContact.getTitle());
		newExtContact.setYahooId(extContact.getYahooId());
		if (!extContact.getJidList().isEmpty()) {
			newExtContact.addJid(extContact.getJidList().get(0));
		}
		newExtContact.setFirstName(extContact.getFirstName());
		newExtContact.setLastName(extContact.getLastName());
		if (!extContact.getWorkPhoneList().isEmpty()) {
			newExtContact.addWorkPhone(extContact.getWorkPhoneList().get(0));
		}
		if (!extContact.getMobilePhoneList().isEmpty()) {
			newExtContact.addMobilePhone(extContact.getMobilePhoneList().get(0));
		}
		if (!extContact.getHomePhoneList().isEmpty()) {
			newExtContact.addHomePhone(extContact.getHomePhoneList().get(0));
		}
		if (!extContact.getExtNumberList().isEmpty()) {
			newExtContact.addExtPhone(extContact.getExtNumberList().get(0));
		}
		if (!extContact.getSipPhoneList().isEmpty()) {
			newExtContact.addSipPhone(extContact.getSipPhoneList().get(0));
		}
		if (!extContact.getConfNumberList().isEmpty()) {
			newExtContact.addConfNumber(extContact.getConfNumberList().get(0));
		}

		boolean toUpdate = false;
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		XsiRequestManager xsiRequestManager = app.getXsiRequestManager();

		if (!newExtContact.getJidList().isEmpty()) {
			try {
				ArrayList<ContactInfo> contactData = xsiRequestManager.getContactInfoByEmail(newExtContact
						.getJidList().get(0));
				// The helper receives the current flag and returns whether the copy was changed by
				// the directory data. A failed lookup leaves the flag false, so nothing is
				// uploaded.
				toUpdate = ContactUtils.populateContactInformation(toUpdate, newExtContact, contactData);
			} catch (XsiException e) {
				// directory lookup failed, keep the current data
			}
		}

		if (toUpdate
				&& ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
						.canUploadAddressBook() && !isDetached() && getActivity() != null
				&& !getActivity().isFinishing()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					contactTask = new ContactTask(getActivity(), newExtContact);
					contactTask.execute();
				}
			});
		}
	}

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

	@Override
	public void onEmailButtonClicked(String email) {
		startActivity(IntentUtils.getEmailIntent(email, ""));
	}

	/**
	 * Returns "" for a null entry. Otherwise it returns the main number when that is non-empty,
	 * else the local number's value, else "".
	 */
	private String getAvailablePhoneNumber(ContactInfo contactInfo) {

		return contactInfo == null ? "" : StringUtils.isEmpty(contactInfo.getNumber()) ? (contactInfo
				.getLocalNumber() != null ? contactInfo.getLocalNumber().getNumber() : "") : contactInfo
				.getNumber();
	}

	private String getSipUri(String messagingId) {
		String sipUri = messagingId;

		if (!sipUri.contains("sip:")) {
			sipUri = "sip:" + sipUri;
		}

		if (!sipUri.contains("@")) {
			sipUri += "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
		}

		return sipUri;
	}

	/**
	 * Builds the user's own SIP URI the same way as getSipUri, from the configured SIP user name,
	 * so the two can be compared ignoring case.
	 */
	private String getOwnSipUri() {
		String ownSipUri = ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName();

		if (!ownSipUri.contains("sip:")) {
			ownSipUri = "sip:" + ownSipUri;
		}

		if (!ownSipUri.contains("@")) {
			ownSipUri += "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
		}

		return ownSipUri;
	}

	/**
	 * The room row's voice call button. It is bound in onCreateView and compared by reference in
	 * onContactInfoClick.
	 */
	private View myRoomBtnVoiceCall;

	/**
	 * The room data carries the bridge id and the room id. bridgeNumber is copied in only when it
	 * differs from the bridge id, which leaves it out after a lookup that found no number or
	 * extension. If the data's number is empty, the call goes to the SIP URI from getUVSSIPNumber;
	 * otherwise its conference number is dialled.
	 */
	private void handleCallRoom(ContactInfo contactInfo, Activity activity) {
		RoomBridgeData conferenceData = new RoomBridgeData();

		conferenceData.setConfType("UVS");
		conferenceData.setBridgeId(contactInfo.getBridgeId());
		conferenceData.setRoomId(contactInfo.getRoomId());

		if (contactInfo.getBridgeId() != null && !contactInfo.getBridgeId().equals(bridgeNumber)) {
			conferenceData.setNumber(bridgeNumber);
		}

		CallHelper helper = new CallHelper(activity);

		if (StringUtils.isEmpty(conferenceData.getNumber())) {
			helper.makeVoiceCallToURL(
					getUVSSIPNumber(contactInfo.getBridgeId(), contactInfo.getRoomId()), conferenceData);
		} else {
			helper.makeVoiceCall(conferenceData.getConferenceNumber(), conferenceData);
		}
	}

	/**
	 * Puts the room id after the part of the bridge id before '@', and moves the domain to the
	 * end. For example, bridge "br@host" and room "42" give "sip:br;roomid=42@host". An empty
	 * bridge id gives "sip:;roomid=42".
	 */
	private String getUVSSIPNumber(String bridgeId, String roomId) {
		StringBuffer uvsConferenceNumber = new StringBuffer();
		uvsConferenceNumber.append("sip:");

		if (!TextUtils.isEmpty(bridgeId)) {
			if (bridgeId.contains("@")) {
				uvsConferenceNumber.append(bridgeId.substring(0, bridgeId.indexOf("@")));
			} else {
				uvsConferenceNumber.append(bridgeId);
			}
		}

		uvsConferenceNumber.append(";roomid=");
		uvsConferenceNumber.append(roomId);

		if (!TextUtils.isEmpty(bridgeId) && bridgeId.contains("@")) {
			uvsConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));
		}

		return uvsConferenceNumber.toString();
	}

	/**
	 * A null date gives "". Today's calls use the today string with the time, and older calls use
	 * the date and the time. If formatting either string throws, the string is used without
	 * arguments.
	 */
	private String formatTime(Date date) {
		StringBuilder sb = new StringBuilder();
		String formatted = "";

		if (date != null) {
			long time = date.getTime();
			if (DateUtils.isToday(time)) {
				try {
					formatted = getActivity().getString(R.string.calllog_title_today,
							java.text.DateFormat.getTimeInstance().format(date));
				} catch (Exception e) {
					formatted = getActivity().getString(R.string.calllog_title_today);
				}
			} else {
				try {
					formatted = getActivity().getString(R.string.calllog_title_not_today,
							java.text.DateFormat.getDateInstance().format(date),
							java.text.DateFormat.getTimeInstance().format(date));
				} catch (Exception e) {
					formatted = getActivity().getString(R.string.calllog_title_not_today);
				}
			}

			sb.append(formatted);
		}

		return sb.toString();
	}

	@Override
	public void onContactSuccessfullyAdded() {
		if (getActivity() != null && !isDetached() && add_to_im_buddies_layout != null) {
			add_to_im_buddies_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the list's height to the sum of its measured rows plus one divider between each pair of
	 * rows, so it can sit inside a ScrollView. For example, three rows of 60 px with a 1 px
	 * divider give 182 px. A list with no adapter is left as it is.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		View listItem = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// One row view is reused as the convertView for every position, so only one row is
			// held while measuring. The first row gets layout params so that measure has params to
			// read.
			listItem = listAdapter.getView(i, listItem, listView);
			if (i == 0) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
}
