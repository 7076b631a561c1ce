/*
 * Ties a call-capable activity to CallController. It turns launch intents and controller callbacks
 * into incoming-call and waiting-call dialogs, in-call window flags and calls to the host's
 * ICallActivity screens. The host must call onResume, onPostResume, onPause and onDestroy from the
 * matching lifecycle methods. The handler is resumed in onPostResume and paused in onPause, and
 * the XSI trigger listener is attached and removed at the same two points. Callbacks that may come
 * from other threads are posted as messages, so showCall and closing dialogs happen in
 * processMessage. The two dialog fields and incomingCall are shared by the dialog builders, the
 * Bluetooth callbacks and the handler.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.util.PauseHandler;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;

import java.util.ArrayList;

import org.belrito.android.calling.R;

public class CallUIHelper implements ActiveCallsUpdateListener
{
	
	private static final String TAG = Log.getTagUI(CallUIHelper.class);

    /**
     * Message codes read only by the handler's processMessage; each value only has to differ from
     * the other three.
     */
    private final static int MESSAGE_TYPE_CALL = 17;

	private final static int MESSAGE_TYPE_CLOSE_INCOMING_CALL_DIALOG = 19;

	private final static int MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG = 21;

	private final static int MESSAGE_TYPE_UPDATE_XSI_CALLS = 23;

	/**
	 * Several methods cast this to ICallActivity, so a host that does not implement that interface
	 * fails with ClassCastException on those paths.
	 */
	private Activity activity = null;

	/**
	 * Holds the dialog of the ringing call; it is dismissed and nulled when a new incoming dialog
	 * is built, on accept or reject, and on MESSAGE_TYPE_CLOSE_INCOMING_CALL_DIALOG.
	 */
	private Dialog incomingCallDialog;

	/**
	 * Shared by native and XSI waiting calls, so opening either kind dismisses whichever waiting
	 * dialog was showing.
	 */
	private Dialog callWaitingDialog;

	/**
	 * Set together with incomingCallDialog in handleCall; onCallInfoUpdated compares against it so
	 * only the shown caller's name and number are refreshed.
	 */
	private Call incomingCall;

	/**
	 * Attached to the XSI manager only between onPostResume and onPause; it posts a message
	 * instead of touching views, so the hasCall check runs in processMessage.
	 */
	private TriggerXsiCallControlUiListener triggerXsiUiListener = new TriggerXsiCallControlUiListener()
	{
		@Override
		public void onExistingXsiCalls()
		{
			Message msg = CallUIHelper.this.handler.obtainMessage(MESSAGE_TYPE_UPDATE_XSI_CALLS);
			CallUIHelper.this.handler.sendMessage(msg);
		}
	};

	/**
	 * Registers for call updates at once, so callbacks can arrive before the first onResume.
	 */
	public CallUIHelper(Activity activity)
	{
		this.activity = activity;
		CallController.getInstance().addActiveCallsUpdateListener(this);
	}

	public void onDestroy()
	{
		CallController.getInstance().removeActiveCallsUpdateListener(this);
	}

	/**
	 * The network state is forced to update before the listener is added and voicemail is checked,
	 * on every resume.
	 */
	public void onResume()
	{
		CallController controller = CallController.getInstance();
		controller.getSipConnectionManager().forceUpdateNetworkState();
		controller.addActiveCallsUpdateListener(this);
		controller.checkVoiceMail();
	}

	public void onPostResume()
	{
		// Resumed before anything else so messages posted while paused, such as a pending
		// showCall, reach processMessage.
		handler.resume();
		XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
		if (xsiCallManager != null)
		{
			xsiCallManager.setTriggerUIListener(triggerXsiUiListener);
			xsiCallManager.initXsiCallLogic();
		}
		// Also clears the in-call window flags when no call is active any more.
		updateCurrentCalls();
	}

	public void onPause()
	{
		// Paused first, so callbacks after this point do not reach processMessage until
		// onPostResume resumes the handler.
		handler.pause();
		XsiCallManager xsiCallManager = CallController.getInstance().getXsiCallManager();
		if (xsiCallManager != null)
		{
			xsiCallManager.removeTriggerUIListener();
		}
	}

	/**
	 * Dispatches on the intent action; an intent with no action is ignored. For example,
	 * action_voice_call with EXTRA_CALL_ID 5 stores the intent and runs handleCall(5), while a
	 * missing id (default -1) only cancels the calling notification.
	 */
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		if(TextUtils.isEmpty(action))
		{
			return;
		}
		Log.v(TAG, "MainActivity onNewIntent this="+CallUIHelper.this.toString()+";action="+action);
		if ("action_voice_call".equals(action)) {
			int id = intent.getIntExtra("EXTRA_CALL_ID", -1);
			if (id != -1) {
				// Makes this intent the activity's current one, so later getIntent calls see the
				// call being handled.
				activity.setIntent(intent);
				handleCall(id);
			} else {
				CallController.getInstance().getAppNotificationManager().cancelCallingNotification();
			}
		} else if ("action_voice_call_selected".equals(action)) {
			int id = intent.getIntExtra("EXTRA_CALL_ID", -1);
			if (id != -1) {
				activity.setIntent(intent);
				handleSelectedCall(id);
			}
		} else if ("action_xsi_call".equals(action)) {
			activity.setIntent(intent);
			// Entries 0, 1 and 2 are read as the XSI call id, name and number, in that order.
			ArrayList<String> values = intent.getStringArrayListExtra("call_info_extra");
			if (values == null) {
				((ICallActivity) activity).showXsiCall();
			} else {
				createXsiWaitingCallDialog(values.get(0), values.get(1), values.get(2));

			}
		} else if ("action_voicemail".equals(action)) {
			showDialpadTab();
		} else if ("action_missed_calls".equals(action)) {
			((ICallActivity) activity).showCallLogTab();
			CallController.getInstance().getAppNotificationManager().cancelMissedCallsNotification();
		}
	}

	/**
	 * Only phones re-lay out open dialogs; on tablets the layout is left as it was built.
	 * Orientations other than landscape and portrait change nothing.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (!CallController.getInstance().isTablet()) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				changeDialogOrientation(callWaitingDialog, LinearLayout.HORIZONTAL);
				changeDialogOrientation(incomingCallDialog, LinearLayout.HORIZONTAL);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				changeDialogOrientation(callWaitingDialog, LinearLayout.VERTICAL);
				changeDialogOrientation(incomingCallDialog, LinearLayout.VERTICAL);
			}
		}
	}

    /**
     * Posted to the UI thread so it can be called from controller callbacks on any thread.
     */
    public void setInCallFlags() {
        Log.d(TAG, "setInCallFlags()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        });
    }

    private void clearInCallFlags() {
        Log.d(TAG, "clearInCallFlags()");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        });
    }

	/**
	 * Skips a null or hidden dialog; both dialog kinds inflate the same incoming_call layout, so
	 * one view id serves both.
	 */
	private void changeDialogOrientation(Dialog dialog, int newOrientation) {
		if (dialog != null && dialog.isShowing()) {
			LinearLayout dlgView = (LinearLayout) dialog.findViewById(R.id.incomingcall_call_layout);
			dlgView.setOrientation(newOrientation);
		}
	}

	/**
	 * Chooses a path from the call state: 2 opens the incoming-call dialog, 4 opens the
	 * waiting-call dialog, and any other state goes straight to the call screen. An unknown id
	 * only cancels the calling notification.
	 */
	private void handleCall(int id) {
		Call call = CallController.getInstance().getCall(id);
		if (call != null) {
			int callState = call.getState();
			// The video controls are offered only when the call is video and video is enabled in
			// the controller.
			boolean isVideo = call.isVideo() && CallController.getInstance().isVideoEnabled();
			if (callState == 2) {
				incomingCall = call;
				createIncomingCallDialog(id, isVideo, call);
			} else if (callState == 4) {
				createWaitingCallDialog(id, isVideo, call);
			} else {
				handleOngoingCall(id);
			}
		} else {
			CallController.getInstance().getAppNotificationManager().cancelCallingNotification();
		}
	}

	/**
	 * Unlike handleOngoingCallHandler, this passes true to showCall and runs directly instead of
	 * going through the handler.
	 */
	private void handleSelectedCall(int id) {
		Call call = CallController.getInstance().getCall(id);
		if (call != null) {
			setInCallFlags();
			((ICallActivity) activity).showCall(call, true);
		}
	}

	/**
	 * Only landscape on a phone switches the row to horizontal; otherwise the orientation set in
	 * the layout is kept.
	 */
	private View createIncomingCallView() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.incoming_call, null);
		if (!CallController.getInstance().isTablet()) {
			int orientation = activity.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout dlgView = (LinearLayout) view.findViewById(R.id.incomingcall_call_layout);
				dlgView.setOrientation(LinearLayout.HORIZONTAL);
			}
		}
		return view;
	}

	private void createIncomingCallDialog(final int id, boolean isVideo, final Call call) {
		final CallController callControllerBusinessLogic = CallController.getInstance();
		// The screen flags are set before the dialog is built, so the dialog can appear over the
		// lock screen and wake the display.
		setInCallFlags();
		if (this.incomingCallDialog != null) {
			this.incomingCallDialog.dismiss();
			this.incomingCallDialog = null;
		}
		View dlgView = createIncomingCallView();
		this.incomingCallDialog = createIncomingCallDialog(dlgView);
		if (this.incomingCallDialog != null) {
			this.incomingCallDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
							// While the dialog has focus, volume keys go to the controller, whose
							// return value decides whether the key is consumed.
							return callControllerBusinessLogic.handleVolumeUpDownButtons();
						}
					}
					return false;
				}
			});

			View.OnClickListener acceptAudioListener = new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog is cleared before accepting, so it is gone by the time
					// handleOngoingCall's message opens the call screen.
					clearIncomingCallData();
					callControllerBusinessLogic.acceptIncomingAudioCall();
					handleOngoingCall(id);
				}
			};
			View.OnClickListener acceptVideoListener = new View.OnClickListener() {
				public void onClick(View v) {
					clearIncomingCallData();
					callControllerBusinessLogic.acceptIncomingVideoCall();
					handleOngoingCall(id);
				}
			};
			// Rejecting only dismisses and declines; the call screen is not opened.
			View.OnClickListener rejectListener = new View.OnClickListener() {
				public void onClick(View v) {
					clearIncomingCallData();
					callControllerBusinessLogic.declineIncomingCall();
				}
			};
			populateDialog(isVideo, call.getDisplayName(), call.getDisplayNumber(), dlgView, acceptAudioListener, acceptVideoListener, rejectListener);

			if (this.incomingCallDialog != null) {
				this.incomingCallDialog.show();
			}
		}
	}

	private void clearIncomingCallData() {
		this.incomingCall = null;
		if (this.incomingCallDialog != null) {
			this.incomingCallDialog.dismiss();
			this.incomingCallDialog = null;
		}
	}

	/**
	 * Builds the dialog with the incoming theme; both the native and XSI waiting dialogs reuse it.
	 */
	private ThemedAlertDialog createIncomingCallDialog(View contentView) {
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
		builder.setThemeIncoming().setContentView(contentView);
		return builder.build();
	}

	private void createWaitingCallDialog(final int callId, boolean isVideo, final Call call) {
		if (this.callWaitingDialog != null) {
			this.callWaitingDialog.dismiss();
		}
		View dlgView = createIncomingCallView();
		final ThemedAlertDialog callWaitingDialog = createIncomingCallDialog(dlgView);
		// Any earlier waiting dialog is dismissed before its reference is overwritten.
		this.callWaitingDialog = callWaitingDialog;
		// The listeners capture the local callWaitingDialog, so each button dismisses the dialog
		// it belongs to even after the field points to a newer one.
		View.OnClickListener acceptAudioListener = new View.OnClickListener() {
			public void onClick(View v) {
				callWaitingDialog.dismiss();
				CallController.getInstance().acceptWaitingCall(false, callId);
				handleOngoingCall(callId);
			}
		};
		View.OnClickListener acceptVideoListener = new View.OnClickListener() {
			public void onClick(View v) {
				callWaitingDialog.dismiss();
				CallController.getInstance().acceptWaitingCall(true, callId);
				handleOngoingCall(callId);
			}
		};
		View.OnClickListener rejectListener = new View.OnClickListener() {
			public void onClick(View v) {
				callWaitingDialog.dismiss();
				CallController.getInstance().declineIncomingCall();
			}
		};
		populateDialog(isVideo, call.getDisplayName(), call.getDisplayNumber(), dlgView, acceptAudioListener, acceptVideoListener, rejectListener);

		this.callWaitingDialog.show();
	}

	/**
	 * The XSI variant keys the call by a String id and never offers video: isVideo is false, so
	 * populateDialog hides the video button that has a null listener.
	 */
	private void createXsiWaitingCallDialog(final String callId, String name, String number) {
		if (this.callWaitingDialog != null) {
			this.callWaitingDialog.dismiss();
		}
		View dlgView = createIncomingCallView();
		final ThemedAlertDialog callWaitingDialog = createIncomingCallDialog(dlgView);
		this.callWaitingDialog = callWaitingDialog;
		View.OnClickListener acceptAudioListener = new View.OnClickListener() {
			public void onClick(View v) {
				callWaitingDialog.dismiss();
				CallController.getInstance().getXsiCallManager().acceptWaitingCall(activity, callId);
				((ICallActivity) activity).showXsiCall();
			}
		};
		View.OnClickListener rejectListener = new View.OnClickListener() {
			public void onClick(View v) {
				callWaitingDialog.dismiss();
				CallController.getInstance().getXsiCallManager().declineIncomingCall(callId);
			}
		};
		populateDialog(false, name, number, dlgView, acceptAudioListener, null, rejectListener);

		this.callWaitingDialog.show();
	}

	/**
	 * Chain up the UI thread
	 */
	private void handleOngoingCall(int id) {
		Log.d(TAG, "[surfaces] handleOngoingCall " + id);
		// Sent through the handler so showCall runs in processMessage; posts made while the
		// handler is paused wait for onPostResume.
		Message msg = handler.obtainMessage(MESSAGE_TYPE_CALL);
		msg.arg1 = id;
		handler.sendMessage(msg);
	}

	private void handleOngoingCallHandler(int id) {
		Log.d(TAG, "[surfaces] handleOngoingCallHandler " + id);
		// The call is looked up again when the message is processed; if getCall returns null by
		// then, nothing is shown.
		Call call = CallController.getInstance().getCall(id);
		handleOngoingCallHandler(call);
	}

	private void handleOngoingCallHandler(Call call) {
		if (call != null) {
			setInCallFlags();
			((ICallActivity) activity).showCall(call, false);
		}
	}

	/**
	 * Fills either dialog kind. A video call labels the audio button as accept-audio, while a
	 * voice call labels it plain accept and hides the video button.
	 */
	private void populateDialog(boolean isVideo, String name, String number, View dlgView, View.OnClickListener acceptAudioListener, final View.OnClickListener acceptVideoListener, View.OnClickListener rejectListener) {
		ImageView avatarImageView = (ImageView) dlgView.findViewById(R.id.incoming_call_avatar);

		CallController.getInstance().displayProfileImage(name, number, avatarImageView);

		TextView nameTextView = (TextView) dlgView.findViewById(R.id.incoming_call_name);
		nameTextView.setText(name);
		TextView numberTextView = (TextView) dlgView.findViewById(R.id.incoming_call_number);
		numberTextView.setText(number);
		TextView incomingCallTextView = (TextView) dlgView.findViewById(R.id.incoming_call_text);
		if (isVideo) {
			incomingCallTextView.setText(R.string.incoming_video_call);
		} else {
			incomingCallTextView.setText(R.string.incoming_call);
		}
		RelativeLayout acceptAudioLayout = (RelativeLayout) dlgView.findViewById(R.id.audio_call_answer_layout);
		ImageView audioImageView = (ImageView) acceptAudioLayout.findViewById(R.id.incoming_call_button_image);
		audioImageView.setImageResource(R.drawable.incomingcall_voice_regular);
		TextView audioTextView = (TextView) acceptAudioLayout.findViewById(R.id.incoming_call_button_text);
		if (isVideo) {
			audioTextView.setText(R.string.btn_call_accept_audio_value);
		} else {
			audioTextView.setText(R.string.accept);
		}
		acceptAudioLayout.setOnClickListener(acceptAudioListener);
		RelativeLayout acceptVideoLayout = (RelativeLayout) dlgView.findViewById(R.id.video_call_answer_layout);
		ImageView videoImageView = (ImageView) acceptVideoLayout.findViewById(R.id.incoming_call_button_image);
		videoImageView.setImageResource(R.drawable.incomingcall_video_regular);
		TextView videoTextView = (TextView) acceptVideoLayout.findViewById(R.id.incoming_call_button_text);
		videoTextView.setText(R.string.btn_call_accept_video_value);
		acceptVideoLayout.setOnClickListener(acceptVideoListener);
		if (!isVideo) {
			// INVISIBLE rather than GONE keeps the video button's space, so the other buttons stay
			// where they are.
			acceptVideoLayout.setVisibility(View.INVISIBLE);
		}
		RelativeLayout rejectLayout = (RelativeLayout) dlgView.findViewById(R.id.call_reject_layout);
		rejectLayout.setOnClickListener(rejectListener);
	}

	/**
	 * Moves the work off the UI thread onto a new thread; a caller already off it runs the toggle
	 * in place.
	 */
	public void handleSwitchVoipMode() {
		if (SipUtils.isOnUIThread()) {
			Thread thread = new Thread("handleSwitchVoipMode") {
				public void run() {
					handleSwitchVoipModeSynchronous();
				}
			};
			thread.start();
		} else {
			handleSwitchVoipModeSynchronous();
		}
	}

	private void handleSwitchVoipModeSynchronous() {
		// Flips the stored flag: for example, stored false becomes true, so outgoing option 3 is
		// set and SIP logs in alone. Stored true becomes false and leads to logoutSipOnly.
		boolean isVoipModeActive = !CallSharedPreferences.isVoipModeActive();
		CallSharedPreferences.setVoipModeActive(isVoipModeActive);
		Log.d(TAG, "VoIP mode enabled: " + isVoipModeActive);

		// BW services
		BWLocationUtils.handleBWServices();

		CallSettings callSettings = CallSettings.getInstance();
		if (isVoipModeActive) {
			callSettings.setOutgoingCallOption(3);
			CallController.getInstance().getSipConnectionManager().loginSipOnly();
		} else {
			// Option 0 is chosen only when mobile call permissions are granted, call-through is
			// possible and the configuration shows it; if any of these fails, option 1 is used.
			if (PermissionManager.hasMobileCallPermissions() && callSettings.canCallThrough() && CallController.getInstance().getUCConfiguration().isCallThroughShown()) {              
				callSettings.setOutgoingCallOption(0);
			} else {
			    callSettings.setOutgoingCallOption(1);
			}
			CallController.getInstance().getSipConnectionManager().logoutSipOnly();
		}
	}

	@Override
	public void onCallInfoUpdated(final Call call) {
		Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated displayName: " + call.getDisplayName());
		if (this.incomingCallDialog != null && this.incomingCallDialog.isShowing()) {
			final Dialog dialog = this.incomingCallDialog;
			Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated incommingCall is showing ");
			if (call.equals(incomingCall)) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated onUI displayName: " + call.getDisplayName());
						TextView nameTextView = (TextView) dialog.findViewById(R.id.incoming_call_name);
						nameTextView.setText(call.getDisplayName());
						TextView numberTextView = (TextView) dialog.findViewById(R.id.incoming_call_number);
						numberTextView.setText(call.getDisplayNumber());
					}
				});
			}
		}
	}

	/**
	 * Chain up the UI thread
	 */
	@Override
	public void onWaitingCallTerminated() {
		Message msg = handler.obtainMessage(MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG);
		handler.sendMessage(msg);
	}

	/**
	 * Chain up the UI thread
	 */
	@Override
	public void onIncomingCallTerminated() {
		Message msg = handler.obtainMessage(MESSAGE_TYPE_CLOSE_INCOMING_CALL_DIALOG);
		handler.sendMessage(msg);
	}

	/**
	 * The incoming dialog takes precedence over a waiting one. The click is simulated so the same
	 * accept listener runs as for a tap.
	 */
	@Override
	public void onAnswerCallViaBluetooth() {
		if (this.incomingCallDialog != null && this.incomingCallDialog.isShowing()) {
			View acceptButton = this.incomingCallDialog.findViewById(R.id.audio_call_answer_layout);
			performClick(acceptButton);
		} else if (this.callWaitingDialog != null && this.callWaitingDialog.isShowing()) {
			View acceptButton = this.callWaitingDialog.findViewById(R.id.audio_call_answer_layout);
			performClick(acceptButton);
		}
	}

	@Override
	public void onDeclineCallViaBluetooth() {
		if (this.incomingCallDialog != null && this.incomingCallDialog.isShowing()) {
			View declineButton = this.incomingCallDialog.findViewById(R.id.call_reject_layout);
			performClick(declineButton);
		} else if (this.callWaitingDialog != null && this.callWaitingDialog.isShowing()) {
			View declineButton = this.callWaitingDialog.findViewById(R.id.call_reject_layout);
			performClick(declineButton);
		}
	}

	/**
	 * The flags are cleared only when no call is in progress; the host's call list is refreshed in
	 * both cases.
	 */
	@Override
	public void updateCurrentCalls() {
		if (!CallController.getInstance().isCurrentlyCalling()) {
			clearInCallFlags();
		}
		((ICallActivity) activity).updateCurrentCalls();
	}

	@Override
	public void showChatTab() {
		((ICallActivity) activity).showChatTab();
	}

	@Override
	public void showDialpadTab() {
		((ICallActivity) activity).showDialpadTab();
	}

	@Override
	public void hideDialpadTab() {
		((ICallActivity) activity).hideDialpadTab();
	}

	/**
	 * Posts the click to the view's queue so the listener runs on the UI thread; a null view, such
	 * as a missing button, is ignored.
	 */
	private void performClick(final View view)
	{
		if (view != null)
		{
			view.post(new Runnable()
			{
				public void run()
				{
					view.performClick();
				}
			});
		}
	}

	/**
	 * storeMessage returns true for every message, and processMessage handles the four codes by
	 * value; any other code is ignored.
	 */
	private PauseHandler handler = new PauseHandler()
	{
		@Override
		protected boolean storeMessage(Message message)
		{
			return true;
		}

		@Override
		protected void processMessage(Message message)
		{
			if (message.what == MESSAGE_TYPE_CALL)
			{
				// arg1 carries the call id set in handleOngoingCall.
				handleOngoingCallHandler(message.arg1);
			}
			else if (message.what == MESSAGE_TYPE_CLOSE_INCOMING_CALL_DIALOG)
			{
				Log.d(TAG, "[surfaces] onIncomingCallTerminated");
				if (incomingCallDialog != null)
				{
					Log.d(TAG, "[surfaces] has incoming dialog");
					if (incomingCallDialog.isShowing())
					{
						Log.d(TAG, "[surfaces] is showing dialog");
					}
					// Dismissed and nulled whether or not it is showing; the isShowing check only
					// adds a log line.
					incomingCallDialog.dismiss();
					incomingCallDialog = null;
				}
			}
			else if (message.what == MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG)
			{
				Log.d(TAG, "[surfaces] onWaitingCallTerminated");
				if (callWaitingDialog != null)
				{
					Log.d(TAG, "[surfaces] has waiting dialog");
					if (callWaitingDialog.isShowing())
					{
						Log.d(TAG, "[surfaces] is showing dialog");
					}
					callWaitingDialog.dismiss();
					callWaitingDialog = null;
				}
			}
			else if (message.what == MESSAGE_TYPE_UPDATE_XSI_CALLS)
			{
			    // A call found by the XSI manager switches the host to its XSI call screen;
			    // otherwise nothing happens.
			    if (CallController.getInstance().getXsiCallManager().hasCall())
		        {
			        ((ICallActivity)activity).showXsiCall();
		        }
			}
		}
	};
}
