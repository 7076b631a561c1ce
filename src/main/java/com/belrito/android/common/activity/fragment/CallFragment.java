/*
 * Drives the in-call screen: it binds the caller header, the IncallGrid of call-function buttons
 * and the transfer controls, and keeps their enabled, selected and title states in step with the
 * call reported by the CallController singleton. User actions arrive through onClick, the grid,
 * the dialpad, the audio-source picker and the call-control fragment, and they converge on
 * onCallFunctionEvent, which turns each function id into a controller command. Controller
 * callbacks arrive through the CallEventsListener methods and mostly run their UI work through
 * runOnUiThreadIfAttached. Requests to show, detach or remove child fragments go through
 * sendMessage into a PauseHandler, which onPause pauses and onResume resumes, and processMessage
 * dispatches them. onCreate must set the child fragment manager before anything adds the video
 * fragment, and onViewCreated registers the listener and starts the call only after all views are
 * bound.
 */
package com.belrito.android.common.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ICallActivity;
import com.belrito.android.common.activity.ParticipantAdapter;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.activity.view.BackgroundCall;
import com.belrito.android.common.activity.view.BrandableEditText;
import com.belrito.android.common.activity.view.DialpadPopupWindow;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.util.DynamicBranding;
import com.belrito.android.util.PauseHandler;
import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.belrito.android.calling.R;

/**
 * Implements every listener interface that its collaborators report back through, so the dialpad
 * popup, the call-control fragment, the audio-source picker, the controller and the grid all call
 * into this single object. The video, security, overflow and audio-source fragments live in the
 * child fragment manager, while the call-control fragment is looked up in the manager that holds
 * this fragment.
 */
public class CallFragment extends BaseFragment
	implements
		View.OnClickListener,
		DialpadPopupWindow.OnDialpadNumberEventListener,
		CallControlBase.OnCallControlEventListener,
		AudioSourcesFragment.OnAudioSourceSelectedEventListener,
		CallEventsListener,
		CallFunctionEventListener
{

	/**
	 * Tag under which the audio-source picker is shown in the child fragment manager.
	 */
	public static final String AUDIO_SOURCES_FRAGMENT = "AUDIO_SOURCES_FRAGMENT";

	/**
	 * Fetched once when the field is initialised; every call state read and every call command in
	 * this class goes through this controller.
	 */
	private CallController callControllerBusinessLogic = CallController.getInstance();

	/**
	 * Prefix prepended to each log message so that this fragment's lines can be told apart under
	 * the shared UI tag.
	 */
	protected static final String SUB_TAG = "[call-fragment] ";
	protected static final String TAG = Log.getTagUI(CallFragment.class);

	/**
	 * Set in onViewCreated only when the parent fragment implements the interface, and left null
	 * otherwise; the methods here test getParentFragment() directly rather than reading this
	 * field.
	 */
	CallControlManagementEventListener callControlManagementEventListener;

	private TextView tv_displayName;
	private TextView tv_displayNumber;
	private TextView participantCount;
	private TextView tv_callStatus;
	private TextView tv_callClock;
	/**
	 * Shown only while updateDebugText receives non-empty text, which it renders as HTML.
	 */
	private TextView debug_txt;

	/**
	 * Unread chat count badge, visible only when the count is above zero.
	 */
	private TextView chat_badge;
	private RelativeLayout chat_layout;
	private ImageButton callOverflowButton;

	/**
	 * Button row of call functions addressed by integer ids; setters change the state and most
	 * paths end with rebuild() so the changes appear on screen.
	 */
	private IncallGrid incallGrid;

	private ImageView icon_avatar;
	private ImageView call_quality;

	private RelativeLayout call_bar;

	/**
	 * Used on phones only; rebuildBackgroundCalls clears it each time and adds at most one
	 * BackgroundCall view.
	 */
	private LinearLayout waiting_calls_layout;

	/**
	 * Regular call controls; onViewCreated and refreshCallFunctions always give this and
	 * transferCallControls opposite visibility, switching on hasTransferTalkFirstCalls().
	 */
	private LinearLayout callControls;
	private LinearLayout transferCallControls;

	/**
	 * Tagged 9 in onViewCreated, so a click is routed to the transfer branch of
	 * onCallFunctionEvent; its enabled state comes from updateCallFunctionsUIControls.
	 */
	private Button btn_transfer_complete;

	private View btn_call_hangup;
	private View btn_transfer_hangup;

	/**
	 * Created lazily by showDialpad and set back to null on configuration change so that the next
	 * show builds one for the new configuration.
	 */
	private DialpadPopupWindow dialpadPopupWindow;

	/**
	 * Hidden while the video fragment is shown and made visible again when it is removed.
	 */
	private View voiceCallLayout;

	/**
	 * Non-null exactly while this class believes the overflow dialog is shown; showOverflowMenu
	 * refuses to create a second one and removeOverflowMenu clears it.
	 */
	private CallOverflowFragment callOverflow;

	/**
	 * Same show-once guard as callOverflow, for the audio-source picker.
	 */
	private AudioSourcesFragment audioSources;

	/**
	 * Child fragment manager assigned in onCreate; until then it is null and the video and
	 * security helpers do nothing.
	 */
	private FragmentManager mFragmentManager;

	/**
	 * Last value passed to onHiddenChanged, read by onStart so that proximity handling is not
	 * switched back on for a hidden fragment.
	 */
	private boolean isHidden;

	private ThemedAlertDialog downgradeWarningDialog;
	/**
	 * Each of these references lets a new dialog dismiss the previous one of its kind first, and
	 * lets dismissCallDialogs close all of them.
	 */
	private ThemedAlertDialog upgradeWariningDialog;
	private ThemedAlertDialog transferToMobileDialog;
	private ThemedAlertDialog transferOptionsDialog;

	/**
	 * Message kinds carried in Message.what; processMessage compares them with ==, so each message
	 * carries exactly one kind and the values only need to be distinct.
	 */
	public static final int MESSAGE_CALL_CONTROL_FRAGMENT = 1;

	private static final int MESSAGE_VIDEO_CALL_FRAGMENT = 16;
	private static final int MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT = 32;

	private static final int MESSAGE_AUDIO_SOURCES_FRAGMENT = 4;
	private static final int MESSAGE_OVERFLOW_MENU_FRAGMENT = 8;

	/**
	 * Actions carried in Message.arg1; the video, audio-source and overflow kinds act on TYPE_SHOW
	 * and TYPE_REMOVE only, and TYPE_DETACH takes effect only for MESSAGE_CALL_CONTROL_FRAGMENT.
	 */
	public static final int TYPE_SHOW = 1;
	public static final int TYPE_REMOVE = 4;
	public static final int TYPE_DETACH = 16;

	/**
	 * Fragment tags; CALL_CONTROL_FRAGMENT is looked up in the parent-level fragment manager, the
	 * other three in the child manager.
	 */
	public static final String CALL_CONTROL_FRAGMENT = "CALL_CONTROL_FRAGMENT";
	public static final String CALL_OVERFLOW_FRAGMENT = "CALL_OVERFLOW_FRAGMENT";
	public static final String INCALL_SECURITY_FRAGMENT = "INCALL_SECURITY_FRAGMENT";
	public static final String VIDEO_CALL_FRAGMENT = "VIDEO_CALL_FRAGMENT";

	/**
	 * Single entry point for fragment show, detach and remove requests queued by sendMessage;
	 * onPause pauses it and onResume resumes it.
	 */
	@SuppressLint("HandlerLeak")
	private PauseHandler handler = new PauseHandler()
	{
		@Override
		protected boolean storeMessage(final Message message)
		{
			// Answers true for every message, so no kind of message is set apart from the rest by
			// the pause mechanism.
			return true;
		}

		@Override
		protected void processMessage(final Message message)
		{
			// Never changes; the TYPE_SHOW branch below passes it as the hide-timer flag only when
			// the chat fragment is not visible.
			boolean callControlHiddenFlag = true;

			Log.d(TAG, SUB_TAG + "processMessage() type " + message.arg1 + " what " + message.what);
			// For MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT arg1 is 0 and unused; any other kind whose
			// type matches no branch is silently dropped.
			int type = message.arg1;

			if (MESSAGE_VIDEO_CALL_FRAGMENT == message.what)
			{
				if (TYPE_SHOW == type)
				{
					showVideoCallFragment();
				}
				else if (TYPE_REMOVE == type)
				{
					removeVideoCallFragment();
				}
			}
			else if (MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT == message.what)
			{
				updateSecurityControls();
			}
			else if (MESSAGE_AUDIO_SOURCES_FRAGMENT == message.what)
			{
				if (TYPE_SHOW == type)
				{
					showAudioSourcesFragment();
				}
				else if (TYPE_REMOVE == type)
				{
					removeAudioSourcesFragment();
				}
			}
			else if (MESSAGE_OVERFLOW_MENU_FRAGMENT == message.what)
			{
				if (TYPE_SHOW == type)
				{
					showOverflowMenu();
				}
				else if (TYPE_REMOVE == type)
				{
					removeOverflowMenu();
				}
			}
			else if (MESSAGE_CALL_CONTROL_FRAGMENT == message.what)
			{
				if (TYPE_DETACH == type)
				{
					// Detaching keeps the fragment and its arguments in the manager so
					// showCallControl can reattach it, whereas removing destroys it and the next
					// show builds a new one.
					detachCallControl();
				}
				else if (TYPE_REMOVE == type)
				{
					removeCallControl();
				}
				else if (TYPE_SHOW == type)
				{
					// While the chat fragment is visible, show the call controls without hide timer.
					showCallControl(isChatFragmentVisible() ? false : callControlHiddenFlag);
				}
			}
		}
	};

	/**
	 * On phones it unlocks orientation so the video can rotate, makes sure the video fragment
	 * exists, hides the voice layout and starts the video only when the current call is accepted
	 * or in early media.
	 */
	private void showVideoCallFragment()
	{
		Log.d(TAG, SUB_TAG + "showVideoCallFragment()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				final FragmentActivity activity = getActivity();

				if (!callControllerBusinessLogic.isTablet())
				{
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}

				// Add video fragment if needed.
				prepareVideoCallFragment();

				// Guards against running before onCreate has set the child manager, in which case
				// neither the voice layout nor the video is touched.
				if (null != mFragmentManager)
				{
					voiceCallLayout.setVisibility(View.GONE);

					VideoCallFragment videoFragment = getVideoCallFragment();
					Call currentCall = callControllerBusinessLogic.getCurrentCall();

					if ((videoFragment != null) && (currentCall != null) && currentCall.isAcceptedOrEarlyMedia())
					{
						videoFragment.showVideo();
					}
				}
			}
		});
	}

	/**
	 * Adds the video fragment at most once, under VIDEO_CALL_FRAGMENT; it is called from onCreate
	 * as well, so the fragment is normally present even during a voice call, and
	 * showVideoCallFragment re-adds it after a removal.
	 */
	private void prepareVideoCallFragment()
	{
		if (mFragmentManager != null)
		{
			VideoCallFragment videoFragment = getVideoCallFragment();

			if (videoFragment == null)
			{
				FragmentTransaction ft = mFragmentManager.beginTransaction();
				VideoCallFragment fragment = new VideoCallFragment();
				ft.add(R.id.callFragmentContainer, fragment, VIDEO_CALL_FRAGMENT);
				ft.commit();

				try
				{
					// Runs the add at once so that findFragmentByTag, used right afterwards by
					// showVideoCallFragment through getVideoCallFragment, already finds the new
					// fragment.
					mFragmentManager.executePendingTransactions();
				}
				catch(Exception e)
				{
					// Ignored; another transaction may already be running.
				}
			}
		}
	}

	/**
	 * Mirrors showVideoCallFragment in reverse: the voice layout comes back, phones are locked to
	 * portrait and the video fragment is removed; a later show adds a new one through
	 * prepareVideoCallFragment.
	 */
	private void removeVideoCallFragment()
	{
		Log.d(TAG, SUB_TAG + "removeVideoCallFragment()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				voiceCallLayout.setVisibility(View.VISIBLE);

				if (!callControllerBusinessLogic.isTablet())
				{
					final FragmentActivity activity = getActivity();

					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				if (mFragmentManager != null)
				{
					Fragment videoFragment = mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT);
					if (videoFragment != null)
					{
						FragmentTransaction ft = mFragmentManager.beginTransaction();
						ft.remove(videoFragment).commit();
					}
				}
			}
		});
	}

	/**
	 * The built-in dialpad popup is sized for one configuration, so a showing popup is torn down
	 * and rebuilt with its typed digits carried over, while a hidden one is just dropped.
	 * Dismissing it also fires dismissListener, which deselects the keypad grid button before
	 * showDialpad shows it again.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, SUB_TAG + "onConfigurationChanged()# " + newConfig.orientation);

		if (null != dialpadPopupWindow)
		{
			if (dialpadPopupWindow.isShowing())
			{
				// Get the value from existing dial-pad before dismiss it.
				String digitsText = dialpadPopupWindow.getDigitsText();

				dialpadPopupWindow.dismiss();
				dialpadPopupWindow = null;

				// Show using the new configurations.
				showDialpad(digitsText);
			}
			else
			{
				dialpadPopupWindow = null;
			}
		}
	}

	/**
	 * Proximity handling is on only while the fragment is visible; the hidden state is forwarded
	 * by hand to the video child fragment so it can react as well.
	 */
	@Override
	public void onHiddenChanged(final boolean hidden)
	{
		Log.d(TAG, "[proximity] CallFragment::onHiddenChanged::handleProximity(" + (!hidden) + ")");
		isHidden = hidden;
		callControllerBusinessLogic.handleProximity(!hidden);

		VideoCallFragment videoCallFragment = getVideoCallFragment();
		if (videoCallFragment != null)
		{
			videoCallFragment.onHiddenChanged(hidden);
		}

		super.onHiddenChanged(hidden);
	}

	/**
	 * Closes the audio-source picker and overflow menu directly rather than through messages, then
	 * pauses the handler.
	 */
	@Override
	public void onPause()
	{
		Log.d(TAG, SUB_TAG + "onPause");

		removeAudioSourcesFragment();
		removeOverflowMenu();
		handler.pause();

		super.onPause();
	}

	/**
	 * The handler is resumed only after the tablet chat case has been handled, at the end of
	 * resume.
	 */
	@Override
	public void onResume()
	{
		Log.d(TAG, SUB_TAG + "onResume");

		super.onResume();

		// On tablet with the chat fragment visible during a call, show the call
		// control without hide timer.
		if (callControllerBusinessLogic.isTablet() && isChatFragmentVisible() && getCurrentCall() != null)
		{
			showCallControl(false);
		}

		handler.resume();
	}

	/**
	 * mFragmentManager must be set before prepareVideoCallFragment, which does nothing while it is
	 * null.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, SUB_TAG + "onCreate hash: " + hashCode());

		// NOTE: This is the right fragment manager for child fragments.
		mFragmentManager = getChildFragmentManager();
		prepareVideoCallFragment();
	}

	/**
	 * Balances the setCallEventsListener registration made in onViewCreated.
	 */
	@Override
	public void onDetach()
	{
		callControllerBusinessLogic.removeCallEventsListener(this);
		super.onDetach();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.call, container, false);

		return view;
	}

	/**
	 * Binds views, trims and sets up the grid, and only then registers as the controller's
	 * listener and starts the call, so any callback that follows has the views it updates.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG, SUB_TAG + "onViewCreated()#started");

		if (getParentFragment() instanceof CallControlManagementEventListener)
		{
			callControlManagementEventListener = (CallControlManagementEventListener)getParentFragment();
		}

		voiceCallLayout = view.findViewById(R.id.ll_voice_call_id);

		waiting_calls_layout = (LinearLayout)view.findViewById(R.id.waiting_calls_layout);
		debug_txt = (TextView)view.findViewById(R.id.debug_txt);

		call_bar = (RelativeLayout)view.findViewById(R.id.call_bar);
		// The call bar background comes from dynamic branding rather than the layout.
		call_bar.setBackground(DynamicBranding.getCallBarBackground(getContext()));

		tv_displayName = (TextView)view.findViewById(R.id.tv_call_displayname);
		tv_displayNumber = (TextView)view.findViewById(R.id.tv_call_displaymobile);
		participantCount = (TextView)view.findViewById(R.id.participant_count);
		tv_callStatus = (TextView)view.findViewById(R.id.tv_call_status);
		tv_callClock = (TextView)view.findViewById(R.id.tv_call_clock);

		icon_avatar = (ImageView)view.findViewById(R.id.icon_avatar);
		call_quality = (ImageView)view.findViewById(R.id.call_quality);

		incallGrid = (IncallGrid)view.findViewById(R.id.gridControls);
		incallGrid.initView(CallFunctionManager.getInstance());
		incallGrid.setCallFunctionEventListener(this);

		callControls = (LinearLayout)view.findViewById(R.id.callControls);

		View leftMargin = view.findViewById(R.id.leftMargin);
		View rightMargin = view.findViewById(R.id.rightMargin);
		View paddingMobile = view.findViewById(R.id.paddingMobile);

		// Tablets show the side margins; phones hide them and show the mobile padding view
		// instead.
		if (callControllerBusinessLogic.isTablet())
		{
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		}
		else
		{
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}

		// Tags hold the call function ids handled in onClick().
		chat_layout = (RelativeLayout)view.findViewById(R.id.chat_layout);
		chat_layout.setTag(18);
		chat_layout.setContentDescription(getString(R.string.accessibility_chatlist));

		chat_badge = (TextView)view.findViewById(R.id.badge);

		callOverflowButton = (ImageButton)view.findViewById(R.id.callOverflow);
		callOverflowButton.setTag(13);
		callOverflowButton.setContentDescription(getString(R.string.accessibility_moreoptions));

		transferCallControls = (LinearLayout)view.findViewById(R.id.transferCallControls);

		btn_call_hangup = view.findViewById(R.id.btn_call_hangup);
		btn_call_hangup.setTag(14);
		btn_call_hangup.setContentDescription(getString(R.string.accessibility_endcall));

		btn_transfer_hangup = view.findViewById(R.id.btn_transfer_hangup);
		// Both hang-up buttons carry the end-call id, so either one ends the call through
		// onCallFunctionEvent.
		btn_transfer_hangup.setTag(14);
		btn_transfer_hangup.setContentDescription(getString(R.string.accessibility_endcall));

		btn_transfer_complete = (Button)view.findViewById(R.id.btn_transfer_complete);
		btn_transfer_complete.setTag(9);

		chat_layout.setOnClickListener(this);
		callOverflowButton.setOnClickListener(this);

		btn_call_hangup.setOnClickListener(this);
		btn_transfer_hangup.setOnClickListener(this);
		btn_transfer_complete.setOnClickListener(this);

		// INVISIBLE rather than GONE keeps the chat entry's space in the layout when it is not
		// offered, on tablets or when the chat function is absent.
		if (callControllerBusinessLogic.isTablet() || !callControllerBusinessLogic.hasFunctionChat())
		{
			chat_layout.setVisibility(View.INVISIBLE);
		}

		// Remove add video button if video is not enabled.
		if (!callControllerBusinessLogic.isVideoEnabled())
		{
			// Grid button 3 is the add-video function.
			incallGrid.removeButton(3);
		}

		// For transfer talk first calls, remove transfer control.
		if (callControllerBusinessLogic.hasTransferTalkFirstCalls())
		{
			// Display transfer talk first widget.
			incallGrid.removeButton(5);
			// Buttons 5 and 9 are the add-call and transfer functions in onCallFunctionEvent; with
			// talk-first transfers pending they are removed and the separate transfer controls are
			// shown instead.
			incallGrid.removeButton(9);

			callControls.setVisibility(View.GONE);
			transferCallControls.setVisibility(View.VISIBLE);
		}
		else
		{
			// Display regular call widget.
			incallGrid.addButton(5);
			// The else branch adds buttons back, but later steps can still remove them; for
			// example with no talk-first calls and transfer disabled, 9 is added here and removed
			// again below, so these steps must stay in this order.
			incallGrid.addButton(9);

			callControls.setVisibility(View.VISIBLE);
			transferCallControls.setVisibility(View.GONE);
		}

		// Remove call functions for background calls.
		if (callControllerBusinessLogic.hasBackgroundCalls())
		{
			// Background calls take away the add-call button even after the branch above has added
			// it.
			incallGrid.removeButton(5);
		}
		// Remove transfer button if transfer is not enabled.
		if (!callControllerBusinessLogic.isTransferEnabled())
		{
			incallGrid.removeButton(9);
		}

		if (!callControllerBusinessLogic.isConferenceEnabled())
		{
			// Button 10 is the conference function.
			incallGrid.removeButton(10);
		}

		// Remove overflow button if not available.
		if (!hasEnabledOverflowFunctions())
		{
			// Only hidden here; refreshCallFunctions recomputes the overflow button's visibility
			// on later call updates.
			callOverflowButton.setVisibility(View.INVISIBLE);
		}

		updateSecurityControls();
		updateMessageCount();

		callControllerBusinessLogic.setCallEventsListener(this);
		incallGrid.rebuild();

		// Start call.
		Intent intent = getActivity().getIntent();
		// Starts the call whose id the activity was launched with; -1 is passed when the intent
		// carries no EXTRA_CALL_ID.
		callControllerBusinessLogic.startCall(intent.getIntExtra("EXTRA_CALL_ID", -1));

		Log.d(TAG, SUB_TAG + "onViewCreated()#finished");
	}

	/**
	 * onHiddenChanged switches proximity handling on and off while the fragment lives; onStart
	 * switches it back on only when the fragment is not hidden.
	 */
	@Override
	public void onStart()
	{
		Log.d(TAG, SUB_TAG + "onStart()");
		super.onStart();

		// When hidden, proximity was already turned off in onHiddenChanged().
		if (!isHidden)
		{
			Log.d(TAG, "[proximity] CallFragment::onStart::handleProximity(true)");
			callControllerBusinessLogic.handleProximity(true);
		}

	}

	/**
	 * Closes the transient picker and overflow menu so they are not left over when the fragment
	 * returns.
	 */
	@Override
	public void onStop()
	{
		Log.d(TAG, SUB_TAG + "onStop()");
		removeAudioSourcesFragment();
		removeOverflowMenu();
		super.onStop();
	}

	/**
	 * Proximity handling is always turned off on destroy, whatever the hidden state.
	 */
	@Override
	public void onDestroy()
	{
		Log.d(TAG, SUB_TAG + "onDestroy()");
		Log.d(TAG, "[proximity] CallFragment::onDestroy::handleProximity(false)");
		callControllerBusinessLogic.handleProximity(false);
		super.onDestroy();
	}

	/**
	 * With neither call recording nor security classification enabled it only tells the controller
	 * there is no call security. Otherwise each call moves the security fragment one step: the
	 * first adds it hidden, a later call shows it if hidden, and a call while it is shown hides it
	 * only when there is no current or background call. For example onViewCreated adds it hidden
	 * and the update message sent by callEstablished shows it. When no activity is available
	 * nothing is reported to the controller.
	 */
	private void updateSecurityControls()
	{
		Log.d(TAG, SUB_TAG + "updateSecurityControls()");

		if (!CallRecordingManager.getInstance().isCallRecordingEnabled()
			&& !callControllerBusinessLogic.getSecurityClassificationManager().isSecurityClassificationEnabled())
		{
			callControllerBusinessLogic.updateCallSecurity(false);
		}
		else
		{
			Activity activity = getActivity();

			if ((activity != null) && !isDetached() && activity instanceof FragmentActivity && mFragmentManager != null)
			{
				Fragment security = mFragmentManager.findFragmentByTag(INCALL_SECURITY_FRAGMENT);

				if (security == null)
				{
					security = new IncallSecurityFragment();
					FragmentTransaction ft = mFragmentManager.beginTransaction();
					ft.add(R.id.incallSecurityFragmentContainer, security, INCALL_SECURITY_FRAGMENT);
					ft.hide(security);
					ft.commit();
				}
				else if (security.isHidden())
				{
					FragmentTransaction ft = mFragmentManager.beginTransaction();
					ft.show(security).commit();
				}
				else if (callControllerBusinessLogic.getCurrentCall() == null && !callControllerBusinessLogic.hasBackgroundCalls())
				{
					FragmentTransaction ft = mFragmentManager.beginTransaction();
					ft.hide(security).commit();
				}

				callControllerBusinessLogic.updateCallSecurity(true);
			}
		}
	}

	/**
	 * Enabled feature codes, circuit switch or call park, are enough on their own; otherwise the
	 * answer depends on whether the function list for the device and call type, tablet, voice or
	 * video, has any visible entries. With no current call only the feature codes count.
	 */
	private boolean hasEnabledOverflowFunctions()
	{
		boolean hasFACs = callControllerBusinessLogic.isCircuitSwitchEnabled() || callControllerBusinessLogic.isCallParkEnabled();
		boolean hasCallOverflowFunctions = false;

		final Call currentCall = callControllerBusinessLogic.getCurrentCall();

		if (null != currentCall)
		{
			if (callControllerBusinessLogic.isTablet())
			{
				hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleCallControlOverflowFunctions().isEmpty();

			}
			else if (!currentCall.isVideo())
			{
				hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions().isEmpty();
			}
			else
			{
				hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions().isEmpty();
			}
		}

		return hasFACs || hasCallOverflowFunctions;
	}

	/**
	 * Closes the overflow menu through a message and, unless told otherwise, the dialpad directly;
	 * onCallStatusIncall passes false for feature-code calls so their dialpad stays open.
	 */
	private void dismissPopupWindows()
	{
		dismissPopupWindows(true);
	}

	private void dismissPopupWindows(boolean dismissDialpad)
	{
		Log.d(TAG, SUB_TAG + "dismissPopupWindows()");

		// In case the callOverflow is open, send message to close.
		sendRemoveOverflowMenu();

		if (dismissDialpad)
		{
			// With an external dialpad on phones the dialpad is a tab to hide, not the popup.
			if (callControllerBusinessLogic.useExternalDialpadImpementationForPhone())
			{
				callControllerBusinessLogic.hideDialpadTab();
			}
			else if (null != dialpadPopupWindow && dialpadPopupWindow.isShowing())
			{
				dialpadPopupWindow.dismiss();
			}
		}
	}

	/**
	 * Tablets and phones with an external dialpad switch to the dialpad tab; otherwise the popup
	 * is reused if it exists or created over the activity's decor view. digitsText is null from
	 * the keypad button and holds earlier digits after a configuration change.
	 */
	private void showDialpad(final String digitsText)
	{
		Log.d(TAG, SUB_TAG + "showDialpad()");

		if (callControllerBusinessLogic.isTablet() || callControllerBusinessLogic.useExternalDialpadImpementationForPhone())
		{
			callControllerBusinessLogic.showDialpadTab();
		}
		else if (null != dialpadPopupWindow)
		{
			dialpadPopupWindow.show(digitsText);
			dialpadPopupWindow.update();
		}
		else
		{
			final Activity activity = getActivity();

			if ((activity != null) && !isDetached())
			{
				dialpadPopupWindow = new DialpadPopupWindow(activity, activity.getWindow().getDecorView(), this);
				dialpadPopupWindow.setOnDismissListener(dismissListener);
				dialpadPopupWindow.show(digitsText);
			}
		}
	}

	/**
	 * Only the chat, overflow, end-call and transfer-complete views are wired here, tagged with
	 * function ids in onViewCreated; any other tag is ignored.
	 */
	@Override
	public void onClick(final View v)
	{
		Log.d(TAG, SUB_TAG + "onClick() " + v);

		Object tag = v.getTag();
		if ((null != tag) && (tag instanceof Integer))
		{
			int function = (Integer)tag;
			switch (function)
			{
				case 9:  // transfer
				case 13: // overflow
				case 14: // end call
				case 18: // chat
					onCallFunctionEvent(function);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onStartTouchDialpadNumber(final char number)
	{
		// Tones are sent as soon as a key is touched, one DTMF per character.
		callControllerBusinessLogic.sendDTMF(number);
	}

	/**
	 * Only a first, non-repeated back press during an accepted call acts: it closes the dialpad
	 * and overflow and asks for the call control to be shown. True is returned for every key code,
	 * so callers treat the key as consumed.
	 */
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		// BackButton (aka 'HardBackKey' aka 'BackArrow')
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			final Call currentCall = callControllerBusinessLogic.getCurrentCall();

			if (currentCall != null && currentCall.isAccepted())
			{
				if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing())
				{
					dialpadPopupWindow.dismiss();
				}
				sendRemoveOverflowMenu();
				sendShowCallControl();
			}
		}

		// Return true to indicate that we've consumed the event,
		// and prevent later receivers from getting it.
		return true;
	}

	/**
	 * Shared by every dialpad popup created in showDialpad so that closing the popup in any way
	 * clears the keypad button's selection.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener()
	{
		@Override
		public void onDismiss()
		{
			// Deselect the keypad button.
			incallGrid.setButtonSelected(4, false);
			incallGrid.rebuild();
		}
	};

	/**
	 * The speaker button's enabled state comes from the argument, while its selected state always
	 * comes from the controller's current speaker route.
	 */
	private void updateSpeakerphoneControls(final boolean enable)
	{
		Log.d(TAG, SUB_TAG + "updateSpeakerphoneControls() " + enable);

		incallGrid.setButtonEnabled(2, enable);
		incallGrid.setButtonSelected(2, callControllerBusinessLogic.getSpeakerOn());

		CallControlBase callControl = getCallControl();

		if (callControl != null)
		{
			callControl.enableSpeaker(enable);
		}
	}

	/**
	 * Applies a hold state to the video fragment, the call control and grid button 1. Handover
	 * always disables the control, and a test call keeps hold disabled whatever enabledFlag says.
	 * A textId of 0 or -1 leaves the current title. For example a remote hold passes enabled
	 * false, selected true and the on-hold title, giving a selected, disabled button labelled on
	 * hold.
	 */
	private void updateHoldUiControls(final boolean enabledFlag, final int textId, final boolean selectedFlag)
	{
		Log.d(TAG, SUB_TAG + "updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag="
			+ selectedFlag + " textId=" + textId);

		final boolean enabled = enabledFlag && !callControllerBusinessLogic.isInHandover();

		Call currentCall = callControllerBusinessLogic.getCurrentCall();

		VideoCallFragment videoFragment = getVideoCallFragment();
		if (videoFragment != null)
		{
			videoFragment.setOnHold(enabled, selectedFlag);
		}

		CallControlBase callControl = getCallControl();

		if (callControl != null)
		{
			callControl.toggleHold(selectedFlag);

			// If we have a hold on test call we need to disable the control.
			if (currentCall != null && currentCall.isTestCall())
			{
				callControl.enableHold(false);
			}
			else
			{
				callControl.enableHold(enabled);
			}
		}

		// Grid button 1 is hold.
		incallGrid.setButtonSelected(1, selectedFlag);
		incallGrid.setButtonEnabled(1,
			enabled && currentCall != null && !currentCall.isTestCall() ? true : false);

		// Callers pass 0 or -1 when the title should stay as it is.
		if (textId > 0)
		{
			incallGrid.setButtonTitle(1, textId);
		}
	}

	/**
	 * Derives each grid button's enabled state from the call. enabled is the argument unless a
	 * handover is running; isConnected also holds in call state 2 or 3 without a handover. For
	 * example isEnabled false in state 2 with no handover disables mute (0) but still enables
	 * merge (7), 8, transfer (9) and conference (10), except that test calls lose 9 and 10.
	 */
	private void updateCallFunctionsUIControls(final boolean isEnabled)
	{
		Log.d(TAG, SUB_TAG + "updateCallFunctionsUIControls() " + isEnabled);

		final boolean isHandover = callControllerBusinessLogic.isInHandover();
		final boolean enabled = isEnabled && !isHandover;

		final int callState = callControllerBusinessLogic.getCallState();
		final boolean isConnected = !isHandover && (callState == 2
			|| callState == 3 || enabled);

		incallGrid.setButtonEnabled(0, enabled);

		final Call currentCall = callControllerBusinessLogic.getCurrentCall();

		final boolean currentCallIsNotNull = currentCall != null ? true : false;
		final boolean currentCallIsTestCall = currentCallIsNotNull && currentCall.isTestCall() ? true : false;

		// Add-video is disabled for conferences when UVS audio is on but UVS video is off.
		boolean disableBecauseUvsVideoDisabled = currentCallIsNotNull && currentCall.isConference()
			&& callControllerBusinessLogic.isUvsAudioEnabled()
			&& !callControllerBusinessLogic.isUvsVideoEnabled();

		// True only for an accepted current call; it drives the swap button 6 and the
		// transfer-complete button.
		final boolean disable = currentCallIsNotNull && currentCall.isAccepted();

		RoomBridgeData data = callControllerBusinessLogic.getMyRoomInfoData();
		String roomNumber = data.getConferenceNumber();
		// A call is treated as dialling the user's own room when it is outgoing and its original
		// dialed number equals the room's conference number; that room without UVS video also
		// blocks add-video.
		boolean ownRoomNumberDial = currentCallIsNotNull && currentCall.isOutgoing()
			&& currentCall.getOriginalDialedNumber().equals(roomNumber);

		boolean disableBecauseDialedOwnRoomAndVideoDisabled = ownRoomNumberDial && !callControllerBusinessLogic.isUvsVideoEnabled();

		// Test calls ignore the UVS and own-room rules; add-video then depends only on enabled and
		// the test-call configuration flag.
		if (currentCallIsTestCall)
		{
			incallGrid.setButtonEnabled(3, enabled
				&& callControllerBusinessLogic.getUCConfiguration().isTestCallsAddRemoveVideoEnabled());
		}
		else
		{
			incallGrid.setButtonEnabled(3, enabled && !disableBecauseUvsVideoDisabled
				&& !disableBecauseDialedOwnRoomAndVideoDisabled);
		}
		// The keypad stays usable during early media even while other functions are off, but never
		// during a handover.
		incallGrid.setButtonEnabled(4, isHandover ? false
			: (enabled || (currentCall != null ? currentCall.isEarlyMedia() : false)));
		// Add-call is also allowed in call state 4, besides the connected case, but never for a
		// test call.
		incallGrid.setButtonEnabled(5, (callState == 4 || isConnected)
			&& !currentCallIsTestCall && !isHandover);
		incallGrid.setButtonEnabled(7, isConnected);
		incallGrid.setButtonEnabled(8, isConnected);
		incallGrid.setButtonEnabled(9, isConnected && !currentCallIsTestCall);
		incallGrid.setButtonEnabled(10, isConnected && !currentCallIsTestCall);
		incallGrid.setButtonEnabled(6, disable);

		// Needs talk-first transfers, an accepted call, no handover and call state 2 or 3.
		boolean enabledTransferCompleteButton = callControllerBusinessLogic.hasTransferTalkFirstCalls() && disable
			&& !isHandover && (callState == 2 || callState == 3);

		btn_transfer_complete.setEnabled(enabledTransferCompleteButton);

		CallControlBase callControl = getCallControl();
		// A detached call control is skipped; showCallControl refreshes it from arguments when it
		// is attached again.
		if (callControl != null && !callControl.isDetached())
		{
			callControl.enableMute(enabled);
			callControl.enableSpeaker(enabled);
			callControl.enableVideo(enabled && !disableBecauseUvsVideoDisabled && !disableBecauseDialedOwnRoomAndVideoDisabled);
			callControl.enableVoiceOnly(enabled);
			callControl.enableSwapCamera(enabled);

			callControl.enableCompleteTransfer(enabledTransferCompleteButton);
		}
	}

	private VideoCallFragment getVideoCallFragment()
	{
		// Returns null before onCreate or while no fragment carries the video tag.
		return (mFragmentManager == null ? null : (VideoCallFragment)mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT));
	}

	@Override
	public void onCallControlEvent(final int item)
	{
		// Event 0 hides the control through the handler; event 1 swaps the camera directly.
		switch (item)
		{
			case 0: // hide
				sendDetachCallControl();
				break;

			case 1: // swap camera
				callControllerBusinessLogic.swapCamera();
				break;

			default:
				break;
		}
	}

	@Override
	public void onCallControlSwapEvent(View backgroundCallView)
	{
		// The view's tag holds the background call's id as an Integer, which is resolved through
		// the controller before swapping.
		if (null != backgroundCallView)
		{
			callControllerBusinessLogic.swapCalls(callControllerBusinessLogic.getCall(((Integer)backgroundCallView.getTag()).intValue()));
		}
	}

	/**
	 * Searches the manager that holds this fragment, not the child manager, because
	 * showCallControl adds the control there in the container from getCallControlViewId; null when
	 * the fragment is not attached.
	 */
	private CallControlBase getCallControl()
	{
		final FragmentManager fm = getFragmentManager();
		return fm == null ? null : (CallControlBase)fm.findFragmentByTag(CALL_CONTROL_FRAGMENT);
	}

	/**
	 * Only the phone call-control fragment shows the background call; the tablet control is left
	 * alone.
	 */
	private void updateVideoBackgroundCalls(Call backgroundCall)
	{
		Log.d(TAG, SUB_TAG + "updateVideoBackgroundCalls()");

		CallControlBase callControl = getCallControl();
		if (null != callControl && (callControl instanceof PhoneCallControlFragment))
		{
			((PhoneCallControlFragment)callControl).updateBackgroundCall(backgroundCall);
		}
	}

	/**
	 * Sources 0 to 3 are speaker, handset, Bluetooth and cancel. The picker is always closed
	 * first, a video call outside chat shows the call control with its hide timer, and the audio
	 * button is redrawn at the end whichever source was chosen. Nothing happens without a current
	 * call.
	 */
	@Override
	public void onAudioSourceSelected(final int source)
	{
		Log.d(TAG, SUB_TAG + "onAudioSourceSelected() " + source);

		final Call currentCall = callControllerBusinessLogic.getCurrentCall();
		if (currentCall != null)
		{
			sendRemoveAudioSourcesFragment();
			if (getCurrentCall().isVideo() && !isChatFragmentVisible())
			{
				showCallControl(true);
			}

			switch (source)
			{
				case 0: // speaker
					callControllerBusinessLogic.audioThroughSpeaker();
					break;
				case 1: // handset
					callControllerBusinessLogic.audioThroughHandset();
					break;
				case 2: // bluetooth
					callControllerBusinessLogic.audioThroughBluetooth();
					break;
				case 3: // cancel
					// Show the call control.
					if (currentCall.isVideo())
					{
						sendShowCallControl();
					}
					break;
				default:
					break;
			}

			updateAudioSourceUI();
		}
	}

	/**
	 * Acts on tablets only: an accepted or early-media video call gets the call control with hide
	 * timer, anything else has it detached.
	 */
	public void onCallFragmentSelected()
	{
		if (callControllerBusinessLogic.isTablet() && getCurrentCall() != null)
		{
			if (getCurrentCall().isVideo() && getCurrentCall().isAcceptedOrEarlyMedia())
			{
				showCallControl(true);
			}
			else
			{
				detachCallControl();
			}
		}
	}

	/**
	 * With the chat open, tablets keep the call control without a hide timer while phones detach
	 * it.
	 */
	public void onChatFragmentSelected()
	{
		if (getCurrentCall() != null)
		{
			if (callControllerBusinessLogic.isTablet())
			{
				showCallControl(false);
			}
			else
			{
				detachCallControl();
			}
		}
	}

	public void onSharingFragmentSelected()
	{
		showCallControl(true);
	}

	/**
	 * Toggles: an attached call control is detached; otherwise it is shown for an accepted or
	 * early-media call, with the hide timer only when chat is not visible, and the parent is asked
	 * to update its own visibility.
	 */
	public void updateCallControlVisibility()
	{
		Log.d(TAG, SUB_TAG + "updateCallControlVisibility() ");

		CallControlBase callControl = getCallControl();

		// Toggle: hide the call control when shown, otherwise show it.
		if (null != callControl && !callControl.isDetached())
		{
			detachCallControl();
		}
		else
		{
			if (getCurrentCall() != null && getCurrentCall().isAcceptedOrEarlyMedia())
			{
				showCallControl(!isChatFragmentVisible());
			}

			if ((getParentFragment() instanceof CallControlManagementEventListener))
			{
				((CallControlManagementEventListener)getParentFragment()).updateCallControlVisibility();
			}
		}
	}

	/**
	 * The call control is placed in this fragment's own container unless the parent supplies one.
	 */
	private int getCallControlViewId()
	{
		int id = R.id.callControlFragmentContainer;

		// Use the parent's container view id when the parent manages the call control.
		if ((getParentFragment() instanceof CallControlManagementEventListener))
		{
			id = ((CallControlManagementEventListener)getParentFragment()).getCallControlViewId();
		}

		return id;
	}

	/**
	 * Does nothing unless the current call is accepted or in early media. A missing control is
	 * created, phone or tablet flavour, with fresh arguments and added at once; a detached one
	 * gets its existing arguments rewritten and is reattached; an attached one is refreshed in
	 * place. In every case the swap-camera button is shown only for video outside chat.
	 */
	private void showCallControl(final boolean hasHideTimer)
	{
		Log.d(TAG, SUB_TAG + "showCallControl() ");

		final Call call = callControllerBusinessLogic.getCurrentCall();

		if (call != null && call.isAcceptedOrEarlyMedia())
		{
			runOnUiThreadIfAttached(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(TAG, SUB_TAG + "showCallControl() on UI");

					if ((getParentFragment() instanceof CallControlManagementEventListener))
					{
						((CallControlManagementEventListener)getParentFragment()).onCallControlShown(call.isVideo());
					}

					if (getFragmentManager() != null)
					{
						CallControlBase callControl = getCallControl();

						if (callControl == null)
						{
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							if (!callControllerBusinessLogic.isTablet())
							{
								callControl = new PhoneCallControlFragment();
							}
							else
							{
								callControl = new TabletCallControlFragment();
							}

							Bundle args = new Bundle();
							updateCallControlArgs(call, args);

							int numCameras = Camera.getNumberOfCameras();
							// Swap-camera needs at least two cameras, so the flag is true only
							// when the device reports more than one.
							args.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA", numCameras > 1);

							callControl.setArguments(args);
							callControl.setHasHideTimer(hasHideTimer);
							callControl.setCallFunctionEventListener(CallFragment.this);
							callControl.setCallControlEventListener(CallFragment.this);
							ft.add(getCallControlViewId(), callControl, CALL_CONTROL_FRAGMENT);
							ft.commit();
							//Needed to force the view to be created.
							getFragmentManager().executePendingTransactions();
						}
						else if (callControl.isDetached())
						{
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							// updateCallControlArgs writes into the fragment's own arguments
							// bundle, so the reattached fragment reads the current call state from
							// it.
							Bundle args = callControl.getArguments();
							updateCallControlArgs(call, args);
							callControl.setHasHideTimer(hasHideTimer);
							callControl.setCallFunctionEventListener(CallFragment.this);
							callControl.setCallControlEventListener(CallFragment.this);
							ft.attach(callControl).commit();
						}
						else
						{
							Bundle args = callControl.getArguments();
							updateCallControlArgs(call, args); // update the args before updating the view
							callControl.setHasHideTimer(hasHideTimer);
							callControl.rebuildGrid();
							callControl.update();
						}

						callControl.setShowSwapCamera(call.isVideo() && !isChatFragmentVisible());

						if (!callControllerBusinessLogic.isTablet())
						{
							updateVideoBackgroundCalls(callControllerBusinessLogic.getBackgroundCall());
						}
					}
				}
			});
		}
	}

	/**
	 * False whenever the parent does not implement CallControlManagementEventListener.
	 */
	private boolean isChatFragmentVisible()
	{
		boolean isVisible = false;
		if ((getParentFragment() instanceof CallControlManagementEventListener))
		{
			isVisible = ((CallControlManagementEventListener)getParentFragment()).isChatFragmentVisible();
		}

		return isVisible;
	}

	/**
	 * commitAllowingStateLoss lets the removal go through even after the activity has saved its
	 * state, where a plain commit would throw.
	 */
	public void removeCallControl()
	{
		Log.d(TAG, SUB_TAG + "removeCallControl() ");
		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				Fragment callControl = getFragmentManager().findFragmentByTag(CALL_CONTROL_FRAGMENT);
				if (callControl != null)
				{
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(callControl).commitAllowingStateLoss();
				}
			}
		});
	}

	/**
	 * The parent is always told the control is detached, but on a tablet with chat visible during
	 * a call the control itself stays attached.
	 */
	private void detachCallControl()
	{
		Log.d(TAG, SUB_TAG + "detachCallControl() ");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if ((getParentFragment() instanceof CallControlManagementEventListener))
				{
					((CallControlManagementEventListener)getParentFragment()).onCallControlDetached();
				}

				// For tablet with chat showing, need to keep call
				// control visible.
				if (getCurrentCall() == null || !callControllerBusinessLogic.isTablet() || !isChatFragmentVisible())
				{
					Fragment callControl = getFragmentManager().findFragmentByTag(CALL_CONTROL_FRAGMENT);
					if (callControl != null && !callControl.isDetached())
					{
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.detach(callControl).commit();
					}
				}
			}
		});
	}

	/**
	 * Copies the call's hold, mute, audio route, transfer, test, early-media, video and security
	 * state into the arguments the call control reads; the keys are shared with the call-control
	 * fragments and must match them exactly.
	 */
	private void updateCallControlArgs(Call call, Bundle args)
	{
		args.putBoolean("isOnHold", call.isOnHold());
		args.putBoolean("isRemoteHold", call.isRemoteHold());
		args.putBoolean("isMuted", call.isMuted());
		args.putBoolean("isSpeakerOn", callControllerBusinessLogic.getSpeakerOn());
		args.putBoolean("hasBluetooth", callControllerBusinessLogic.isBluetoothDeviceAvailable());
		args.putBoolean("isBluetooth", callControllerBusinessLogic.isAudioThroughBluetooth());
		args.putBoolean("hasTransferTalkFirst", callControllerBusinessLogic.hasTransferTalkFirstCalls());
		args.putBoolean("isTestCall", call.isTestCall());
		args.putBoolean("isEarlyMEdia", call.isEarlyMedia());
		args.putBoolean("EXTRA_CAN_ADD_VIDEO", callControllerBusinessLogic.canAddVideo());
		args.putBoolean("EXTRA_HAS_CALL_SECURITY", callControllerBusinessLogic.hasCallSecurity());

		// Message count for phone call control only.
		if (!callControllerBusinessLogic.isTablet())
		{
			args.putInt("EXTRA_CHAT_MESSAGE_COUNT", callControllerBusinessLogic.getMessageCount());
		}
	}

	/**
	 * Falls back to the call named by the launching intent when the controller has no current
	 * call, but only while the activity is not finishing.
	 */
	private Call getCurrentCall()
	{
		Call currentCall = callControllerBusinessLogic.getCurrentCall();

		Activity activity = getActivity();
		if (currentCall == null && activity != null && !activity.isFinishing())
		{
			currentCall = callControllerBusinessLogic.getCall(activity.getIntent().getIntExtra("EXTRA_CALL_ID", -1));
		}

		return currentCall;
	}

	/**
	 * Maps a function id to a controller command. Nothing runs without a current call and an
	 * attached activity; otherwise the overflow and audio-source picker are always closed first.
	 * For video calls, functions that open other UI, such as keypad, add call, transfer or
	 * conference, detach the call control first, while mute, speaker and closing the overflow show
	 * it.
	 */
	@Override
	public void onCallFunctionEvent(final int function)
	{
		Log.d(TAG, SUB_TAG + "onCallFunctionEvent() " + function);

		final Call currentCall = callControllerBusinessLogic.getCurrentCall();

		final Activity activity = getActivity();

		if (currentCall != null && activity != null && !isDetached())
		{
			sendRemoveOverflowMenu();
			sendRemoveAudioSourcesFragment();

			CallControlBase callControl = getCallControl();

			switch (function)
			{
				case 0: // mute
				{
					// Show the call control.
					if (currentCall.isVideo())
					{
						sendShowCallControl();
					}
					callControllerBusinessLogic.executeMute();
				}
				break;

				case 1: // hold
				{
					callControllerBusinessLogic.toggleHold();
				}
				break;

				case 2: // speaker
				{
					// With a Bluetooth device present the speaker button opens the source picker
					// instead, and the break leaves the case without toggling the speaker.
					if (callControllerBusinessLogic.isBluetoothDeviceAvailable())
					{
						// Let the user pick the audio source.
						sendShowAudioSourcesFragment();
						break;
					}

					// Show the call control.
					if (currentCall.isVideo())
					{
						sendShowCallControl();
					}
					// Without Bluetooth the button simply flips the speakerphone state.
					callControllerBusinessLogic.switchSpeakerphone(!callControllerBusinessLogic.getSpeakerOn());
				}
				break;

				case 4: // keypad
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}

					showDialpad(null);
				}
				break;

				case 6: // swap
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}
					callControllerBusinessLogic.swapCalls();
				}
				break;

				case 7: // merge calls
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}
					callControllerBusinessLogic.mergeCalls(getActivity());
				}
				break;

				case 5: // add call
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}

					callControllerBusinessLogic.requestNewSipCall();
				}
				break;

				case 9: // transfer
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}

					// Pending talk-first transfers are completed directly; conferences are not
					// transferred; with a background call the user chooses between it and a new
					// target, and otherwise a transfer to a new target is requested.
					if (callControllerBusinessLogic.hasTransferTalkFirstCalls())
					{
						callControllerBusinessLogic.finalizeTransferTalkFirst(activity);
					}
					else if (!currentCall.isConference())
					{
						if (callControllerBusinessLogic.hasBackgroundCalls())
						{
							ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
							String transferToExisting;

							// If reading the background call's name throws, for example when there
							// is no background call, the option falls back to the text without a
							// name.
							try
							{
								String name = callControllerBusinessLogic.getBackgroundCall().getDisplayName();
								transferToExisting = getString(R.string.transfer_to_user, name);
							}
							catch (Exception e)
							{
								transferToExisting = getString(R.string.transfer_to_user);
							}

							items.add(new DialogListItem(transferToExisting, CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
							items.add(new DialogListItem(getString(R.string.transfer_to_new), CALLOPTION_ITEM_TRANSFER_TO_NEW));

							final DialogListAdapter adapter = new DialogListAdapter(activity, items);
							final ListView list = new ListView(activity);
							list.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
							list.setDividerHeight(1);
							list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));
							list.setAdapter(adapter);

							final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
							builder.setTitle(R.string.transfer)
								   .setContentView(list)
								   .setCancelable(true)
								   .setCanceledOnTouchOutside(true);

							// Only one transfer-options dialog may be open; a previous one is
							// dismissed before the reference is replaced.
							if (transferOptionsDialog != null)
							{
								transferOptionsDialog.dismiss();
							}

							transferOptionsDialog = builder.build();
							list.setOnItemClickListener(new AdapterView.OnItemClickListener()
							{
								@Override
								public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
								{
									// Each list item carries one of the CALLOPTION_ITEM commands,
									// and the dialog closes after any choice.
									int action = adapter.getItem(position).getCommand();

									switch (action)
									{
										case CALLOPTION_ITEM_TRANSFER_TO_EXISTING:
										{
											callControllerBusinessLogic.startTransferToBackgroundCall(activity);
										}
										break;
										case CALLOPTION_ITEM_TRANSFER_TO_NEW:
										{
											callControllerBusinessLogic.requestSipTransfer(currentCall.getId());
										}
										break;
										default:
											break;
									}

									if (transferOptionsDialog != null)
									{
										transferOptionsDialog.dismiss();
									}
								}
							});

							transferOptionsDialog.show();
						}
						else
						{
							callControllerBusinessLogic.requestSipTransfer(currentCall.getId());
						}
					}
				}
				break;

				// Ids 8 and 10 both request a conference on the current call.
				case 8:
				case 10: // conference
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}
					callControllerBusinessLogic.requestSipConference(currentCall.getId());
				}
				break;

				case 14: // end call
				{
					callControllerBusinessLogic.endCall();
				}
				break;

				case 3: // add video
				{
					// Disable add video while the request is pending.
					incallGrid.setButtonEnabled(3, false);

					// If we have a call control disable it too.
					if (callControl != null)
					{
						callControl.enableVideo(false);
					}

					// Disable hold while the video request is pending.
					updateHoldUiControls(false, -1, false);
					incallGrid.rebuild();

					callControllerBusinessLogic.addVideo();
				}
				break;

				case 12: // remove video
				{
					callControllerBusinessLogic.executeRemoveVideo();
				}
				break;

				case 13: // call overflow
				{
					sendShowOverflowMenu();
				}
				break;

				case 15: // park call
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}

					// Call park goes through CallHelper only when the activity is an
					// ICallActivity.
					if (activity != null && !isDetached() && activity instanceof ICallActivity)
					{
						new CallHelper(activity).handleCallPark();
					}
				}
				break;

				case 11: // conference participants
				{
					// Lists the conference call's remote contacts as name-number pairs; when the
					// list is null no dialog is shown.
					showParticipantsDialog();
				}
				break;

				case 16: // circuit switch call
				{
					// Hide the call control.
					if (currentCall.isVideo())
					{
						sendDetachCallControl();
					}
					handleCircuitSwitch();
				}
				break;

				// Id 100, sent when the overflow closes, brings the call control back for video
				// calls.
				case 100: // close overflow
				{
					// Show the call control.
					if (currentCall.isVideo())
					{
						sendShowCallControl();
					}
				}
				break;

				case 18: // chat
				{
					CallController.getInstance().showChatTab();
				}
				break;

				default:
					break;
			}
		}
	}

	/**
	 * Each remote contact becomes one row showing its display name and default number; the OK
	 * button only closes the dialog.
	 */
	private void showParticipantsDialog()
	{
		final Activity activity = getActivity();

		if ((activity != null) && !isDetached())
		{
			final Call confCall = callControllerBusinessLogic.getConfCall();

			Vector<ContactInfo> confContacts = confCall.getRemoteContactInfosList();

			if (confContacts != null)
			{
				List<ParticipantData> participants = new ArrayList<ParticipantData>();
				for (ContactInfo contact : confContacts)
				{
					participants.add(new ParticipantData(SipUtils.getDisplayName(contact), contact.getDefaultNumber()));
				}

				ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(activity, participants);

				ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
				builder.setTitle(R.string.btn_manage_conference_value).setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						dialog.dismiss();
					}
				});

				final ListView participantList = new ListView(activity);
				participantList.setAdapter(adapter);

				builder.setContentView(participantList);

				final ThemedAlertDialog dialog = builder.build();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}

	/**
	 * Pre-fills the mobile transfer dialog with the user's own number, adding a leading + when it
	 * starts with 1, so "123" becomes "+123".
	 */
	private void handleCircuitSwitch()
	{
		Log.d(TAG, SUB_TAG + "handleCircuitSwitch()");

		String callingParty = CallSettings.getInstance().getOwnPhoneNumber();
		if (!TextUtils.isEmpty(callingParty) && callingParty.charAt(0) == '1')
		{
			callingParty = "+" + callingParty;
		}

		createCircuitSwitchNumberDialog(callingParty);
	}

	/**
	 * Builds a padded phone-number field inside the transfer-to-mobile dialog and opens the
	 * keyboard on it. Confirming with an empty field transfers nothing but still closes the
	 * dialog; a number starting with 1 gets the same + prefix as in handleCircuitSwitch before
	 * startDirectTransfer.
	 */
	private void createCircuitSwitchNumberDialog(final String number)
	{
		final Activity activity = getActivity();

		if ((activity != null) && !isDetached())
		{
			final BrandableEditText input = new BrandableEditText(activity);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setHint(R.string.phonenumber);
			input.setText(number);

			final LinearLayout content = new LinearLayout(activity);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int offsetTopBottom = SipUtils.translateDimensionToPixels(activity, R.dimen.viewOffsetMedium);
			int offsetSides = SipUtils.translateDimensionToPixels(activity, R.dimen.viewOffsetLarge);
			content.setPadding(offsetSides, 0, offsetSides, offsetTopBottom);

			content.addView(input, params);

			if (null != transferToMobileDialog)
			{
				transferToMobileDialog.dismiss();
			}

			ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
			transferToMobileDialog = builder.setTitle(R.string.text_transfer_to_mobile)
											.setMessage(R.string.text_call_will_be_transferred_to)
											.setContentView(content)
											.setCancelable(true)
											.setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener()
											{
												public void onClick(final DialogInterface dialog, final int whichButton)
												{
													String callingParty = input.getText().toString();
													if (!TextUtils.isEmpty(callingParty))
													{
														// Add + for numbers starting with 1.
														if (callingParty.charAt(0) == '1')
														{
															callingParty = "+" + callingParty;
														}
														callControllerBusinessLogic.startDirectTransfer(activity, callingParty);
													}
													hideKeyboard(input);
													dialog.dismiss();
												}
											}).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener()
											{
												public void onClick(final DialogInterface dialog, final int whichButton)
												{
													hideKeyboard(input);
													dialog.dismiss();
												}
											}).build();

			transferToMobileDialog.show();

			showKeyboard(input);
		}
	}

	/**
	 * Mirrors the speaker route in the grid and the call control; the enabled state is left
	 * untouched.
	 */
	@Override
	public void onSpeakerPhoneSwitched(final boolean select)
	{
		Log.d(TAG, SUB_TAG + "onSpeakerPhoneSwitched()" + select);
		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				incallGrid.setButtonSelected(2, select);
				incallGrid.rebuild();

				CallControlBase callControl = getCallControl();

				if (callControl != null)
				{
					callControl.toggleSpeaker(select);
				}
			}
		});
	}

	@Override
	public void onTimeChanged(final String clockTime)
	{
		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				// The same clock text goes to the header and to the call control, if one exists.
				tv_callClock.setText(clockTime);

				CallControlBase callControl = getCallControl();

				if (callControl != null)
				{
					callControl.setCallClockTime(clockTime);
				}
			}
		});
	}

	/**
	 * Tears down the video UI, then rereads hold and video state from the call, which after a
	 * downgrade to audio enables add-video again when allowed.
	 */
	@Override
	public void onVideoRemoved(final Call currentCall)
	{
		Log.d(TAG, SUB_TAG + "onVideoRemoved()" + currentCall.getId());

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				removeVideoLayout();
				updateCallHoldAndVideoButtons(currentCall); // update the call hold
															// and remove
															// video buttons after
															// downgrade to audio
			}
		});
	}

	/**
	 * On tablets with a call, the call-control functions are recomputed for audio and the control
	 * is kept but detached; otherwise the control is removed. The video fragment removal is always
	 * requested last, through the handler.
	 */
	@Override
	public void removeVideoLayout()
	{
		Log.d(TAG, SUB_TAG + "removeVideoLayout()");

		final Call currentCall = callControllerBusinessLogic.getCurrentCall();

		// In case the callOverflow is open, send message to close.
		sendRemoveOverflowMenu();

		if (callControllerBusinessLogic.isTablet() && currentCall != null)
		{
			CallFunctionManager.getInstance().updateTabletCallControlFunctions(currentCall, callControllerBusinessLogic.hasBackgroundCalls());

			CallControlBase callControlBase = getCallControl();
			if (callControlBase != null)
			{
				callControlBase.rebuildGrid();
				callControlBase.update();
			}

			// Hide the call control for tablets.
			sendDetachCallControl();
		}
		else
		{
			// Remove the call controls since we are back in audio mode.
			sendRemoveCallControl();
		}
		sendRemoveVideoCallFragmentMessage();
	}

	/**
	 * A video call gets the video fragment and refreshed functions; the security fragment is
	 * updated only when no background call exists.
	 */
	@Override
	public void callEstablished(final Call call, final boolean hasBackgroundCalls)
	{
		Log.d(TAG, SUB_TAG + "callEstablished()" + call.getId() + " hasBackgroundCalls:" + hasBackgroundCalls);

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if (call.isVideo())
				{
					sendShowVideoCallFragmentMessage();
					refreshCallFunctions();
				}

				if (!hasBackgroundCalls)
				{
					sendUpdateSecurityFragmentMessage();
				}
			}
		});
	}

	/**
	 * Mute state goes to the grid, the video fragment and the call control alike.
	 */
	@Override
	public void updateMuteUIControls(final boolean isMuted)
	{
		Log.d(TAG, SUB_TAG + "updateMuteUIControls() isMuted:" + isMuted);

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				incallGrid.setButtonSelected(0, isMuted);
				incallGrid.rebuild();

				VideoCallFragment videoFragment = getVideoCallFragment();
				if (videoFragment != null)
				{
					videoFragment.setMuted(isMuted);
				}

				CallControlBase callControl = getCallControl();

				if (callControl != null)
				{
					callControl.toggleMute(isMuted);
				}
			}
		});
	}

	/**
	 * Background calls only rebuild the waiting-call strip. For the foreground call in any state
	 * other than 4 it fills in the header, makes the call bar open the participant list for
	 * conferences and, for feature-code calls, opens the dialpad when the dialed number matches
	 * the call-park or retrieve code.
	 */
	@Override
	public void updateCallsUI(final Call call, final boolean isBackground)
	{
		Log.d(TAG, SUB_TAG + "updateCallsUI()" + call.getId() + " isBackground:" + isBackground);

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if (isBackground)
				{
					CallFragment.this.rebuildBackgroundCalls(call);
				}
				else
				{
					if (call.getState() != 4)
					{
						populateCallParticipantInfo(call);

						final boolean isConfCall = call.isConference();
						if (isConfCall)
						{
							final int occupantCount = call.getRemoteContactInfosList().size();

							participantCount.setVisibility(View.VISIBLE);
							participantCount.setText("(" + occupantCount + ")");
							// Example: three participants give "(3)" as text and "3" followed by
							// the plural participant word for accessibility.
							participantCount.setContentDescription(occupantCount + " " + (occupantCount == 1 ? getString(R.string.accessibility_participant) : getString(R.string.accessibility_participants)));

							call_bar.setEnabled(true);
							// The bar gets an id only while it is clickable for a conference and
							// loses it again, with its listener, for ordinary calls.
							call_bar.setId(R.id.audio_call_control_participants);

							call_bar.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									// Show the conference participants.
									onCallFunctionEvent(11);
								}
							});
						}
						else
						{
							participantCount.setVisibility(View.GONE);
							call_bar.setEnabled(false);
							call_bar.setId(View.NO_ID);
							call_bar.setOnClickListener(null);
						}

						// Show keypad if call FAC dialed.
						if (call.isFAC())
						{
							final String callParkFAC = callControllerBusinessLogic.getFacCallPark();
							final String callParkRetrieveFAC = callControllerBusinessLogic.getFacCallRetrieve();
							// Both codes must be configured; the dialed number is compared after
							// partialStripSipUri.
							if (!TextUtils.isEmpty(callParkFAC) && !TextUtils.isEmpty(callParkRetrieveFAC))
							{
								if (callParkFAC.contentEquals(SipSimpleUtils.partialStripSipUri(call.getOriginalDialedNumber()))
									|| callParkRetrieveFAC.contentEquals(SipSimpleUtils.partialStripSipUri(call.getOriginalDialedNumber())))
								{
									showDialpad(null);
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void updateBackgroundView(final Call backgroundCall, final Call foregroundCall)
	{
		Log.d(TAG, SUB_TAG + "updateBackgroundView() bgCall: " + backgroundCall.getId() + " fgCall:" + foregroundCall.getId());
		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				rebuildBackgroundCalls(backgroundCall);
				updateVideoLayout(foregroundCall);
			}
		});
	}

	/**
	 * Levels 0, 1 and 2 map to the first three quality images; any other level keeps the previous
	 * image but still makes the indicator visible.
	 */
	@Override
	public void updateCallQuality(final int level, final boolean isVideo)
	{
		Log.d(TAG, SUB_TAG + "updateCallQuality() level: " + level + " isVideo:" + isVideo);

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				CallControlBase callControl = getCallControl();

				if (callControl != null)
				{
					callControl.onCallQualityChanged(level);
				}

				switch (level)
				{
					case 0:
					{
						call_quality.setImageResource(R.drawable.call_quality_1);
					}
					break;
					case 1:
					{
						call_quality.setImageResource(R.drawable.call_quality_2);
					}
					break;
					case 2:
					{
						call_quality.setImageResource(R.drawable.call_quality_3);
					}
					break;
					default:
						break;
				}

				call_quality.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Only accepted calls are updated. Remote hold disables the hold button and labels it on hold,
	 * local hold keeps it enabled as resume, and otherwise it is an enabled hold button; add-video
	 * requires not being on hold and canAddVideo().
	 */
	@Override
	public void updateCallHoldAndVideoButtons(final Call call)
	{
		boolean isAccepted = call.isAccepted();

		Log.d(TAG, SUB_TAG + "updateCallHoldAndVideoButtons() call: " + call.getId() + " isAccepted: " + isAccepted);

		if (isAccepted)
		{
			runOnUiThreadIfAttached(new Runnable()
			{
				@Override
				public void run()
				{
					if (call.isRemoteHold())
					{
						updateHoldUiControls(false, R.string.onhold_uppercase, true);
					}
					else if (call.isOnHold())
					{
						updateHoldUiControls(true, R.string.btn_call_resume_value, true);
					}
					else
					{
						updateHoldUiControls(true, R.string.btn_call_hold_value, false);
					}

					incallGrid.setButtonEnabled(3, !call.isOnHold()
						&& callControllerBusinessLogic.canAddVideo());
					incallGrid.rebuild();

					CallControlBase callControl = getCallControl();

					if (callControl != null)
					{
						callControl.enableVideo(!call.isOnHold()
							&& callControllerBusinessLogic.canAddVideo());
						callControl.enableVoiceOnly(call.isOnHold() ? false : true);
					}
				}
			});
		}
	}

	/**
	 * With a Bluetooth device the audio button opens the source picker, so it does not toggle; its
	 * icon and description follow the current route and it is disabled while a route change is
	 * pending. Without Bluetooth it is a speaker toggle whose description stays -1. The call
	 * control gets the same values for video calls only.
	 */
	@Override
	public void updateAudioSourceUI()
	{
		Log.d(TAG, SUB_TAG + "updateAudioSourceUI()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				int audioBtnLabel;
				int audioBtnContDesc = -1;
				int audioBtnIconRes;
				boolean audioBtnToggle;
				boolean audioBtnEnabled;

				if (callControllerBusinessLogic.isBluetoothDeviceAvailable())
				{
					audioBtnEnabled = !callControllerBusinessLogic.isWaitingForAudioRouteChange();
					audioBtnToggle = false;
					audioBtnLabel = R.string.btn_call_audio_source;
					if (callControllerBusinessLogic.isAudioThroughBluetooth())
					{
						audioBtnIconRes = R.drawable.call_btn_bluetooth;
						audioBtnContDesc = R.string.btn_call_bluetooth;
					}
					else if (callControllerBusinessLogic.getSpeakerOn())
					{
						audioBtnIconRes = R.drawable.call_btn_speaker;
						audioBtnContDesc = R.string.btn_call_speaker_value;
					}
					else
					{
						audioBtnIconRes = R.drawable.call_btn_handset;
						audioBtnContDesc = R.string.btn_call_handset;
					}
				}
				else
				{
					audioBtnEnabled = true;
					audioBtnToggle = true;
					audioBtnLabel = R.string.btn_call_speaker_value;
					audioBtnIconRes = R.drawable.call_btn_speaker;
				}

				incallGrid.setButtonIcon(2, audioBtnIconRes);
				incallGrid.setButtonTitle(2, audioBtnLabel);
				incallGrid.setButtonDescription(2, audioBtnContDesc);
				incallGrid.setButtonEnabled(2, audioBtnEnabled);
				incallGrid.setButtonToggle(2, audioBtnToggle);
				incallGrid.rebuild();

				final Call currentCall = callControllerBusinessLogic.getCurrentCall();
				if (currentCall != null && currentCall.isVideo())
				{
					CallControlBase callControl = getCallControl();

					if (callControl != null)
					{
						callControl.updateAudioSourceUI(audioBtnIconRes, audioBtnToggle, audioBtnEnabled, audioBtnLabel, audioBtnContDesc);
					}
				}
			}
		});
	}

	/**
	 * Empty or null text hides the debug view.
	 */
	@Override
	public void updateDebugText(final String txt)
	{
		Log.d(TAG, SUB_TAG + "updateDebugText()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if (!TextUtils.isEmpty(txt))
				{
					Spanned text = Html.fromHtml(txt, null, null);
					debug_txt.setText(text);
					debug_txt.setVisibility(View.VISIBLE);
				}
				else
				{
					debug_txt.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Tears down call control, popups and video, leaves hold disabled with its default title,
	 * shows rejected or ended in place of the clock, and disables all call functions and the
	 * speaker.
	 */
	@Override
	public void onLastCallTerminated(final boolean isRejected)
	{
		Log.d(TAG, SUB_TAG + "onLastCallTerminated() isRejected: " + isRejected);

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				removeCallControl();
				dismissPopupWindows();
				removeVideoLayout();

				updateHoldUiControls(false, R.string.btn_call_hold_value, false);

				if (isRejected)
				{
					tv_callStatus.setText(R.string.call_rejected);
				}
				else
				{
					tv_callStatus.setText(R.string.call_ended);
				}

				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);

				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);

				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Asks the user, with a non-cancelable dialog, whether to accept the remote video upgrade.
	 * Accepting shows the video fragment, informs the listener and the controller, and refreshes
	 * functions. Declining rereads the call by id because it may have ended meanwhile; if it still
	 * exists its hold and video buttons are refreshed.
	 */
	@Override
	public void createVideoAcceptDialog(final Call call, final VideoUpgradeListener videoUpgradeListener)
	{
		Log.d(TAG, SUB_TAG + "createVideoAcceptDialog() " + call.getId());

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				// In case the callOverflow is open, send message to close.
				sendRemoveOverflowMenu();

				sendRemoveCallControl();

				final Activity activity = getActivity();

				if ((activity != null) && !isDetached())
				{

					final int callId = call.getId();
					ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);

					String message;
					// Falls back to the text without a name if the display name cannot be read.
					try
					{
						String callDisplayName = SipSimpleUtils.partialStripSipUri(call.getDisplayName());
						message = getString(R.string.upgradetovideo, callDisplayName);
					}
					catch (Exception e)
					{
						message = getString(R.string.upgradetovideo);
					}

					builder.setTitle(getString(R.string.upgradetovideo_title))
						   .setMessage(message)
						   .setCancelable(false)
						   .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
						   {
							   public void onClick(final DialogInterface dialog, final int whichButton)
							   {
								   sendShowVideoCallFragmentMessage();
								   videoUpgradeListener.acceptVideoUpgrade();
								   refreshCallFunctions();

								   callControllerBusinessLogic.acceptVideoUpgrade();
								   dialog.dismiss();
							   }
						   })
						   .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener()
						   {
							   public void onClick(final DialogInterface dialog, final int whichButton)
							   {
								   videoUpgradeListener.rejectVideoUpgrade();

								   Call call = callControllerBusinessLogic.getCall(callId);
								   if (call == null)
								   {
									   dialog.dismiss();
									   return;
								   }

								   updateCallHoldAndVideoButtons(call);
								   dialog.dismiss();
							   }
						   });

					if (upgradeWariningDialog != null)
					{
						upgradeWariningDialog.dismiss();
					}

					upgradeWariningDialog = builder.build();
					upgradeWariningDialog.show();
				}
			}
		});
	}

	/**
	 * Refreshes the function lists before the video UI is removed.
	 */
	@Override
	public void downgradedToAudio()
	{
		Log.d(TAG, SUB_TAG + "downgradedToAudio()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				refreshCallFunctions();
				removeVideoLayout();
			}
		});
	}

	/**
	 * Recomputes which grid buttons exist and the CallFunctionManager lists for the current call.
	 * Unlike onViewCreated, transfer is re-added only for non-conference calls, and add-call is
	 * disabled for remote hold, test calls, unaccepted calls or handover. Phones refresh the video
	 * function list, tablets the call-control list, and the overflow button appears only when
	 * hasEnabledOverflowFunctions() says so.
	 */
	@Override
	public void refreshCallFunctions()
	{
		Log.d(TAG, SUB_TAG + "refreshCallFunctions()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				Call currentCall = callControllerBusinessLogic.getCurrentCall();

				if (currentCall != null && incallGrid != null)
				{
					if (callControllerBusinessLogic.hasTransferTalkFirstCalls())
					{
						// Display 'transfer talk first' widget.
						incallGrid.removeButton(5);
						incallGrid.removeButton(9);

						callControls.setVisibility(View.GONE);
						transferCallControls.setVisibility(View.VISIBLE);
					}
					else
					{
						// Display regular call widget.
						incallGrid.addButton(5);

						if (currentCall.isRemoteHold() || currentCall.isTestCall()
							|| !currentCall.isAccepted() || callControllerBusinessLogic.isInHandover())
						{
							incallGrid.setButtonEnabled(5, false);
						}
						else
						{
							incallGrid.setButtonEnabled(5, true);
						}

						if (!currentCall.isConference())
						{
							incallGrid.addButton(9);
						}

						callControls.setVisibility(View.VISIBLE);
						transferCallControls.setVisibility(View.GONE);
					}

					boolean hasBackgorundCalls = callControllerBusinessLogic.hasBackgroundCalls();

					CallFunctionManager.getInstance().updateVoiceFunctions(currentCall, hasBackgorundCalls);

					if (!callControllerBusinessLogic.isTablet())
					{
						CallFunctionManager.getInstance().updateVideoFunctions(currentCall, hasBackgorundCalls);
					}
					else
					{
						CallFunctionManager.getInstance().updateTabletCallControlFunctions(currentCall, hasBackgorundCalls);
					}

					incallGrid.rebuild();
					updateAudioSourceUI();

					if (hasEnabledOverflowFunctions())
					{
						callOverflowButton.setVisibility(View.VISIBLE);
					}
					else
					{
						callOverflowButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Shows the video fragment for an accepted or early-media video call and otherwise removes the
	 * video UI.
	 */
	@Override
	public void updateVideoLayout(final Call foregroundCall)
	{
		Log.d(TAG, SUB_TAG + "updateVideoLayout()" + foregroundCall.getId());

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if ((foregroundCall.isVideo() && foregroundCall.isAcceptedOrEarlyMedia()))
				{
					sendShowVideoCallFragmentMessage();
				}
				else
				{
					removeVideoLayout();
				}
			}
		});
	}

	/**
	 * Phones only: the strip is cleared and refilled with one view for the background call, or
	 * hidden when there is none, and the phone call control gets the same call. A tap swaps to the
	 * call whose id the view carries as its tag.
	 */
	@Override
	public void rebuildBackgroundCalls(final Call backgroundCall)
	{
		Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if (!callControllerBusinessLogic.isTablet())
				{
					waiting_calls_layout.removeAllViews();

					if (null == backgroundCall)
					{
						waiting_calls_layout.setVisibility(View.GONE);
					}
					else
					{
						BackgroundCall backgroundCallView = new BackgroundCall(waiting_calls_layout.getContext());

						backgroundCallView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{
								callControllerBusinessLogic.swapCalls(callControllerBusinessLogic.getCall(((Integer)v.getTag()).intValue()));
							}
						});

						backgroundCallView.setCall(backgroundCall);

						waiting_calls_layout.addView(backgroundCallView);
						waiting_calls_layout.setVisibility(View.VISIBLE);
					}

					updateVideoBackgroundCalls(backgroundCall);
				}
			}
		});
	}

	@Override
	public void videoStarted()
	{
		Log.d(TAG, SUB_TAG + "videoStarted()");
		// The overflow is closed before the call control is shown; both go through the handler in
		// that order.
		sendMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);

		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
	}

	private void sendShowOverflowMenu()
	{
		Log.d(TAG, SUB_TAG + "sendShowOverflowMenu()");
		sendMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_SHOW);
	}

	private void sendRemoveOverflowMenu()
	{
		Log.d(TAG, SUB_TAG + "sendRemoveOverflowMenu()");
		sendMessage(MESSAGE_OVERFLOW_MENU_FRAGMENT, TYPE_REMOVE);
	}

	private void sendShowAudioSourcesFragment()
	{
		Log.d(TAG, SUB_TAG + "sendShowAudioSourcesFragment()");
		sendMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_SHOW);
	}

	private void sendRemoveAudioSourcesFragment()
	{
		Log.d(TAG, SUB_TAG + "sendRemoveAudioSourcesFragment()");
		sendMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_REMOVE);
	}

	public void sendShowCallControl()
	{
		Log.d(TAG, SUB_TAG + "sendShowCallControl()");
		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_SHOW);
	}

	private void sendDetachCallControl()
	{
		Log.d(TAG, SUB_TAG + "sendDetachCallControl()");
		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_DETACH);
	}

	private void sendRemoveCallControl()
	{
		Log.d(TAG, SUB_TAG + "sendRemoveCallControlMessage()");
		sendMessage(MESSAGE_CALL_CONTROL_FRAGMENT, TYPE_REMOVE);
	}

	private void sendShowVideoCallFragmentMessage()
	{
		Log.d(TAG, SUB_TAG + "sendShowVideoCallFragmentMessage()");
		sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_SHOW);
	}

	private void sendRemoveVideoCallFragmentMessage()
	{
		Log.d(TAG, SUB_TAG + "sendRemoveVideoCallFragmentMessage()");
		sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_REMOVE);
	}

	private void sendUpdateSecurityFragmentMessage()
	{
		Log.d(TAG, SUB_TAG + "sendUpdateSecurityFragmentMessage()");
		sendMessage(MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT, 0);
	}

	/**
	 * Message.obtain takes a message from the platform's pool; what holds the kind and arg1 the
	 * action that processMessage dispatches on.
	 */
	private void sendMessage(final int message, final int type)
	{
		Message msg = Message.obtain();
		msg.what = message;
		msg.arg1 = type;
		handler.sendMessage(msg);
	}

	/**
	 * Shown only if no picker is already open. Phones anchor it at the bottom offset; tablets with
	 * an attached call control anchor it from the top at the control's window y plus half the
	 * bottom bar height, so a control at y 600 with a 96-pixel bar gives 648; otherwise the bottom
	 * offset is used.
	 */
	private void showAudioSourcesFragment()
	{
		Log.d(TAG, SUB_TAG + "showAudioSourcesFragment()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if (null == audioSources)
				{
					final FragmentManager fragmentManager = getChildFragmentManager();
					audioSources = AudioSourcesFragment.newInstance(CallFragment.this);
					Bundle bundle = new Bundle();

					if (!CallController.getInstance().isTablet())
					{
						bundle.putBoolean("LOC_TOP", false);
						bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
					}
					else if (getCallControl() != null && !getCallControl().isDetached())
					{
						int[] pos = new int[2];
						getCallControl().getView().getLocationInWindow(pos);
						bundle.putBoolean("LOC_TOP", true);
						bundle.putInt("LOC_OFFSET", pos[1] + SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_bar_height) / 2);
					}
					else
					{
						bundle.putBoolean("LOC_TOP", false);
						bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
					}

					audioSources.setArguments(bundle);
					audioSources.show(fragmentManager, AUDIO_SOURCES_FRAGMENT);
				}
			}
		});
	}

	private void removeAudioSourcesFragment()
	{
		Log.d(TAG, SUB_TAG + "removeAudioSourcesFragment()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				// Clearing the reference lets the next showAudioSourcesFragment create a picker
				// again.
				if (null != getChildFragmentManager() && null != audioSources)
				{
					audioSources.dismiss();
					audioSources = null;
				}
			}
		});
	}

	/**
	 * Same placement rules as the audio-source picker; SHOW_VOICE_CONTROL is true on tablets only,
	 * and the overflow reports chosen functions back through onCallFunctionEvent.
	 */
	private void showOverflowMenu()
	{
		Log.d(TAG, SUB_TAG + "showCallOverflow()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if (null != getChildFragmentManager() && null == callOverflow)
				{
					final FragmentManager fragmentManager = getChildFragmentManager();
					callOverflow = new CallOverflowFragment();
					Bundle bundle = new Bundle();

					final boolean showVoiceControl = CallController.getInstance().isTablet();
					bundle.putBoolean("SHOW_VOICE_CONTROL", showVoiceControl);

					if (!showVoiceControl)
					{
						bundle.putBoolean("LOC_TOP", false);
						bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
					}
					else if (getCallControl() != null && !getCallControl().isDetached())
					{
						int[] pos = new int[2];
						getCallControl().getView().getLocationInWindow(pos);
						bundle.putBoolean("LOC_TOP", true);
						bundle.putInt("LOC_OFFSET", pos[1] + SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_bar_height) / 2);
					}
					else
					{
						bundle.putBoolean("LOC_TOP", false);
						bundle.putInt("LOC_OFFSET", SipUtils.translateDimensionToPixels(getActivity(), R.dimen.bottom_overflow_offset));
					}

					callOverflow.setArguments(bundle);
					callOverflow.setCallFunctionListener(CallFragment.this);
					callOverflow.show(fragmentManager, CALL_OVERFLOW_FRAGMENT);
				}
			}
		});
	}

	private void removeOverflowMenu()
	{
		Log.d(TAG, SUB_TAG + "removeCallOverflow()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				// Clearing the reference lets the next showOverflowMenu create the overflow again.
				if (null != getChildFragmentManager() && null != callOverflow)
				{
					callOverflow.dismiss();
					callOverflow = null;
				}
			}
		});
	}

	/**
	 * While calling or ringing all functions, hold and the grid are disabled at once, and the
	 * status text replaces the clock.
	 */
	@Override
	public void onCallStatusCallingOrRinging(final boolean isCalling, final Call call)
	{
		Log.d(TAG, SUB_TAG + "onCallStatusCallingOrRinging()" + call.getId());

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				dismissPopupWindows();
				refreshCallFunctions(); // Need to refresh call functions in order to disable them while
										// we have a outgoing or incoming call

				tv_displayName.setText(call.getDisplayName());

				if (callControllerBusinessLogic.isInHandover())
				{
					// During a handover the number is shown inside the handover message.
					tv_displayNumber.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
				}
				else
				{
					tv_displayNumber.setText(call.getDisplayNumber());
				}

				updateHoldUiControls(false, R.string.btn_call_hold_value, false);
				updateCallFunctionsUIControls(false);

				// Immediately update the UI so that user will not be able to accidently press
				// any button before the next call update()
				incallGrid.rebuild();

				if (isCalling)
				{
					tv_callStatus.setText(R.string.callingnull);
				}
				else
				{
					tv_callStatus.setText(R.string.ringing);
				}

				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onCallStatusEarlyMedia(final Call call)
	{
		Log.d(TAG, SUB_TAG + "onCallStatusEarlyMedia()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				// Refreshing functions for a video call afterwards can re-add buttons for the
				// video state.
				updateCallFunctionsUIControls(false); // disable call functions since we don't know our media state yet
				incallGrid.rebuild();

				if (call.isVideo())
				{
					sendShowVideoCallFragmentMessage();
					refreshCallFunctions();
				}
			}
		});
	}

	/**
	 * Enables hold, functions and speaker; the clock is reset to its initial text and shown only
	 * when resetTimer is true, otherwise the status display is left as it was.
	 */
	@Override
	public void onCallStatusIncall(final boolean isFAC, final boolean resetTimer)
	{
		Log.d(TAG, SUB_TAG + "onCallStatusIncall()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				dismissPopupWindows(!isFAC); // Dismiss dialpad for non FAC cases only.
				refreshCallFunctions(); // Need to refresh call functions in order to enable them

				updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				updateCallFunctionsUIControls(true);
				updateSpeakerphoneControls(true);

				// Immediately update the UI so that user will not accidently hit the
				// wrong button.
				incallGrid.rebuild();

				if (resetTimer)
				{
					tv_callStatus.setText("");
					tv_callStatus.setVisibility(View.GONE);
					tv_callClock.setVisibility(View.VISIBLE);
					tv_callClock.setText(R.string.call_duration_init);
				}
			}
		});
	}

	/**
	 * Local hold keeps the button enabled as resume, remote hold disables it; all other functions
	 * and the speaker are disabled and the status shows on hold instead of the clock.
	 */
	@Override
	public void onCallStatusHold(final boolean isRemote)
	{
		Log.d(TAG, SUB_TAG + "onCallStatusHold() isRemote:" + isRemote);

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				dismissPopupWindows();
				refreshCallFunctions(); // need to enable the Hold button so that we can
										// change to resume
				if (isRemote)
				{
					updateHoldUiControls(false, R.string.onhold_uppercase, true);
				}
				else
				{
					updateHoldUiControls(true, R.string.btn_call_resume_value, true);
				}

				tv_callStatus.setText(R.string.onhold_uppercase);
				tv_callStatus.setVisibility(View.VISIBLE);
				tv_callClock.setVisibility(View.GONE);
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);

				// Immediately update the UI so that user will not accidently hit the
				// wrong button.
				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Everything is disabled, 0 keeps the hold title, and the number already shown is wrapped in
	 * the handover message.
	 */
	@Override
	public void onCallStatusHandover()
	{
		Log.d(TAG, SUB_TAG + "onCallStatusHandover()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				dismissPopupWindows();
				refreshCallFunctions();

				updateHoldUiControls(false, 0, false);
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);

				// Immediately update the UI so that user will not accidently hit the
				// wrong button.
				incallGrid.rebuild();

				tv_displayNumber.setText(String.format(getString(R.string.handover_message), tv_displayNumber.getText().toString()));
			}
		});
	}

	/**
	 * Undoes onCallStatusHold: hold becomes an enabled hold button, the clock returns and
	 * functions and speaker are enabled.
	 */
	@Override
	public void onCallStatusResume()
	{
		Log.d(TAG, SUB_TAG + "onCallStatusResume()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				dismissPopupWindows();
				refreshCallFunctions(); // need to enable the Hold button so that we can
										// change to Hold
				updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				tv_callStatus.setText("");
				tv_callStatus.setVisibility(View.GONE);
				tv_callClock.setVisibility(View.VISIBLE);

				updateCallFunctionsUIControls(true);
				updateSpeakerphoneControls(true);

				// Immediately update the UI so that user will not accidently hit the
				// wrong button.
				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Disables every control while the end of the call is pending; -1 leaves the hold title
	 * unchanged.
	 */
	@Override
	public void onCallStatusEndRequested()
	{
		Log.d(TAG, SUB_TAG + "onCallStatusEndRequested()");

		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				dismissPopupWindows();
				refreshCallFunctions();
				updateCallFunctionsUIControls(false);
				updateSpeakerphoneControls(false);
				updateHoldUiControls(false, -1, false);

				// Immediately update the UI so that user will not accidently hit the
				// wrong button.
				incallGrid.rebuild();
			}
		});
	}

	/**
	 * Conferences show a tinted group avatar and test calls a tinted conference avatar. Other
	 * calls with a room name show that name and hide the avatar; without one the controller loads
	 * the image for the caller's name and number.
	 */
	private void populateCallParticipantInfo(final Call call)
	{
		icon_avatar.setVisibility(View.VISIBLE);
		tv_displayName.setText(call.getDisplayName());

		if (callControllerBusinessLogic.isInHandover())
		{
			tv_displayNumber.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
		}
		else
		{
			tv_displayNumber.setText(call.getDisplayNumber());
		}

		if (call.isConference())
		{
			icon_avatar.setImageDrawable(SipUtils.generateReusableTintedDrawableWithColor(icon_avatar.getContext(), R.drawable.avatar_group,
				CallController.getInstance().getColorProvider().getPrimaryButton(icon_avatar.getContext())));
		}
		// Test call avatar.
		else if (call.isTestCall())
		{
			icon_avatar.setImageDrawable(SipUtils.generateReusableTintedDrawableWithColor(icon_avatar.getContext(), R.drawable.avatar_conference,
				CallController.getInstance().getColorProvider().getPrimaryButton(icon_avatar.getContext())));
		}
		else
		{
			String name = callControllerBusinessLogic.getRoomCallName(call);
			String number = call.getDisplayNumber();
			if (!TextUtils.isEmpty(name))
			{
				tv_displayName.setText(name);
				icon_avatar.setVisibility(View.GONE);
			}
			else
			{
				name = call.getDisplayName();
				callControllerBusinessLogic.displayImage(name, number, icon_avatar);
			}
		}
	}

	/**
	 * The count is read on the calling thread before the UI work is posted. For count 3 the badge
	 * shows "3" and the chat entry's description gains a line with the unread-items text and the
	 * plural chat word; for 0 the badge is invisible and the description is just the chat list
	 * label.
	 */
	public void updateMessageCount()
	{
		final int count = callControllerBusinessLogic.getMessageCount();
		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				String messageCountString = "";
				if (chat_badge != null)
				{
					chat_badge.setText(String.valueOf(count));
					if (count > 0)
					{
						chat_badge.setVisibility(View.VISIBLE);
					}
					else
					{
						chat_badge.setVisibility(View.INVISIBLE);
					}

					if (count >= 1)
					{
						messageCountString += "\n";
						messageCountString += getString(R.string.accessibility_count_unread_items, Integer
							.toString(count), (count == 1 ? getString(R.string.accessibility_chat)
							: getString(R.string.accessibility_chats)));
					}
					chat_layout.setContentDescription(getString(R.string.accessibility_chatlist)
						+ messageCountString);
				}

				CallControlBase callControl = getCallControl();

				if (callControl != null)
				{
					callControl.updateMessageCount(count);
				}
			}
		});
	}

	@Override
	protected View getFocusPool()
	{
		// Returning null gives the base fragment no view to manage focus for.
		return null;
	}

	@Override
	public void updateToolbar()
	{
		if (getActivity() != null)
		{
			// Makes the activity rebuild its options menu.
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Closes every dialog this class keeps a reference to and clears the references; the keyboard
	 * opened for the mobile-transfer field is hidden first.
	 */
	@Override
	public void dismissCallDialogs()
	{
		if (null != downgradeWarningDialog)
		{
			downgradeWarningDialog.dismiss();
			downgradeWarningDialog = null;
		}

		if (null != upgradeWariningDialog)
		{
			upgradeWariningDialog.dismiss();
			upgradeWariningDialog = null;
		}

		if (null != transferOptionsDialog)
		{
			transferOptionsDialog.dismiss();
			transferOptionsDialog = null;
		}

		if (null != transferToMobileDialog)
		{
			hideKeyboard();
			transferToMobileDialog.dismiss();
			transferToMobileDialog = null;
		}
	}

	@Override
	public void onVideoStarted()
	{
		// NOOP.
	}

	@Override
	public void onVideoStopped()
	{
		// NOOP.
	}

	/**
	 * Implemented by the parent fragment to own the call control's placement and visibility;
	 * callers test getParentFragment() for it each time, so every method works without such a
	 * parent.
	 */
	public interface CallControlManagementEventListener
	{
		void onCallControlDetached();

		void onCallControlShown(boolean isVideo);

		void updateCallControlVisibility();

		boolean isChatFragmentVisible();

		int getCallControlViewId();
	}

	/**
	 * Commands of the two transfer-options items, read back in the list's click handler.
	 */
	protected static final int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;
	protected static final int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;
}
