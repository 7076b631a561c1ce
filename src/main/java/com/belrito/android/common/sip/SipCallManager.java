/*
 * Tracks the app's VoIP calls and turns user actions and call-stack events into call state changes
 * and UI callbacks. Calls live in a CallInfoHolder keyed by id, and currentCallId marks the
 * foreground call, with -1 meaning none. User actions such as accept, hold, swap, transfer and
 * conference go to VoIPManager, while the on* methods take stack events, update the Call objects
 * and notify the single SipEventsListener. Swapping, accepting a waiting call and dialing beside
 * an active call first hold the current call with a HoldResumeFinish listener, and continue in
 * that callback on a new thread. Native phone state changes reach the inner TelephonyStateListener
 * and cause SIP calls to be rejected, hung up or held.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.util.SipUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.URI;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.android.calling.R;

public class SipCallManager {

	/**
	 * hasReachedMaxNumberOfCalls compares the holder size against this with >=, so once two calls
	 * are held, onIncomingCall rejects a third incoming call.
	 */
	private static final int MAX_SUPPORTED_CALLS_COUNT = 2;
	/**
	 * Milliseconds that dialDTMFSequence sleeps before each queued DTMF string, the first one
	 * included, so each string starts at least 3 seconds after the previous one.
	 */
	private static final int CONFERENCE_PIN_WAIT = 3000;
	public static final String TAG = Log.getTagClient(SipCallManager.class);

	/**
	 * Id of the foreground call, looked up in callHolder by getCurrentCall, and -1 when there is
	 * none. It is set on accept, on outgoing start, on swap and on conference success, and
	 * changeCurrentCallId recomputes it when the current call ends.
	 */
	private int currentCallId;

	private Context ctx;
	private SipPhoneStateListener phoneStateListener;
	private CallInfoHolder callHolder;
	private CallController controller;
	private SipEventsListener sipEventsListener;
	private AudioManager audioManager;
	private ICallInfoLoader callInfoLoader;
	private VoIPManager voipManager;
	private VideoViewsAspectRatioListener mediaListener;
	/**
	 * Set by setRejectOnNativeCallAnswered and never cleared in this class. While true,
	 * onMobileCallAnswered hangs up even an accepted current call instead of holding it.
	 */
	private boolean rejectOnNativeCallAnswered = false;

	/**
	 * Registers the telephony listener here, so native call state changes reach this manager from
	 * construction on; currentCallId starts at -1 because the holder starts empty.
	 */
	public SipCallManager(Context ctx, CallController callController, VoIPManager voipManager, PhoneCallStateHandler telephonyHandler, ICallInfoLoader callInfoLoader) {
		this.currentCallId = -1;
		this.callHolder = new CallInfoHolder();
		this.ctx = ctx;
		this.controller = callController;
		this.callInfoLoader = callInfoLoader;
		this.voipManager = voipManager;
		this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		phoneStateListener = new SipPhoneStateListener();
		telephonyHandler.addListener(phoneStateListener);
	}

	/**
	 * True for any call in the holder, including ringing, waiting or not yet accepted ones.
	 */
	public synchronized boolean isCurrentlyCalling() {
		return !callHolder.getCallsList().isEmpty();
	}

	public void setUIListener(SipEventsListener sipEventsListener) {
		this.sipEventsListener = sipEventsListener;
	}

	/**
	 * Only clears the field when the given listener is the one that is set, so a listener that was
	 * already replaced cannot remove its successor.
	 */
	public void removeUIListener(SipEventsListener sipEventsListener) {
		if (this.sipEventsListener != null && this.sipEventsListener.equals(sipEventsListener)) {
			Log.d(TAG, "[videocall] removeUIListener hash: " + sipEventsListener.hashCode());
			this.sipEventsListener = null;
		}
	}

	/**
	 * An accepted call is terminated and removed unless it is pending a conference, in which case
	 * it stays in the holder. A call that is not accepted, or not found, is only removed. If the
	 * ended id was current, the video invite UI is cleared and the first remaining call becomes
	 * current, or -1 if none remain. The listener is not told of the termination here; callers do
	 * that.
	 */
	public synchronized void endCall(int callId) {
		Call endedCall = getCall(callId);
		if (endedCall != null && endedCall.isAccepted()) {
			if (!endedCall.isPendingConference()) {
				endedCall.terminateCall();
				callHolder.removeCall(callId);
			}
		} else {
			callHolder.removeCall(callId);
		}
		if (currentCallId == callId) {
			if (sipEventsListener != null) {
				sipEventsListener.onClearVideoInvite();
			}
			changeCurrentCallId();
		}
	}

	/**
	 * Hands the foreground call id to the stack for transfer; the local call list is not changed
	 * here.
	 */
	public void transferCurrentCall(String phoneNumber) {
		voipManager.transferCall(currentCallId, phoneNumber);
	}

	/**
	 * The stack is told first, then the Call is marked terminated, then endCall removes it. For a
	 * call rejected from onIncomingCall the Call was never added, so getCall returns null and only
	 * the removal in endCall runs.
	 */
	public void rejectCall(int callId) {
		Log.d(TAG, "2call rejectCall");
		voipManager.rejectCall(callId);
		Call rejectedCall = getCall(callId);
		if (rejectedCall != null) {
			rejectedCall.terminateCall();
		}
		endCall(callId);
	}

	public void addVideo() {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.addVideo(call.getId());
		}
	}

	/**
	 * Marks the call as audio locally before asking the stack to drop video.
	 */
	public void removeVideo() {
		Call call = getCurrentCall();
		if (call != null) {
			videoToAudio(currentCallId);
			voipManager.removeVideo(call.getId());
		}
	}

	/**
	 * Skips calls already marked terminated, so a repeated hangup sends no second request. The
	 * Call stays in the holder until endCall removes it.
	 */
	public void hangupCall() {
		Call currentCall = getCurrentCall();
		if (currentCall != null && !currentCall.isTerminated()) {
			currentCall.terminateCall();
			voipManager.hangupCall(currentCall.getId());
		}
	}

	public void hangupCall(int callId) {
		Call call = getCall(callId);
		if (call != null && !call.isTerminated()) {
			call.terminateCall();
			voipManager.hangupCall(callId);
		}
	}

	/**
	 * Chooses hold or resume from the locally stored hold state of the current call.
	 */
	public void toggleHold() {
		Call call = getCurrentCall();
		if (call != null) {
			if (call.isOnHold()) {
				resumeCurrentCall();
			} else {
				holdCurrentCall();
			}
		}
	}

	/**
	 * Asks the stack to hold the current call. Results 0 and 1 mark the current call held and
	 * report it; result 2 marks it resumed again and reports a resume, so the UI returns to the
	 * active state.
	 */
	private void holdCurrentCall() {
		IVoIPCall.HoldResumeFinish holdListener = new IVoIPCall.HoldResumeFinish() {
			public void Complete(int result) {
				// 0 and 1 report success, 2 reports a failed operation
				switch (result) {
				case 0:
				case 1:
					// The thread reads getCurrentCall again instead of capturing the Call, so it
					// acts on whatever call is current when it runs.
					new Thread("ExplicitHoldOperationSuccessThread") {
						public void run() {
							Call currentCall = getCurrentCall();
							if (currentCall != null) {
								currentCall.holdCall();
								if (sipEventsListener != null) {
									sipEventsListener.onExecuteCurrentCallHold();
								}
							}
						}
					}.start();
					break;
				case 2:
					new Thread("ExplicitHoldOperationFailedThread") {
						public void run() {
							Call currentCall = getCurrentCall();
							if (currentCall != null) {
								currentCall.resumeCall();
								if (sipEventsListener != null) {
									sipEventsListener.onExecuteCurrentCallResume();
								}
							}
						}
					}.start();
					break;
				}
			}
		};
		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * Refuses to resume while a native call is in progress and shows a toast instead. Otherwise,
	 * on success the audio mode is set back to in-communication, the call is marked resumed and
	 * reported; on failure it is marked held again.
	 */
	private void resumeCurrentCall() {
		if (CallController.getInstance().isNativeCallInProgress()) {
			BackgroundToast.show(ctx, ctx.getString(R.string.autohold_by_mobile_call_in_progress));
		} else {
			IVoIPCall.HoldResumeFinish resumeListener = new IVoIPCall.HoldResumeFinish() {
				public void Complete(int result) {
					switch (result) {
					case 0:
					case 1:
						new Thread("ExplicitHoldOperationSuccessThread") {
							public void run() {
								Call currentCall = getCurrentCall();
								if (currentCall != null) {
									// onMobileCallAnswered switches the mode to MODE_NORMAL before
									// holding, so resuming has to restore MODE_IN_COMMUNICATION.
									audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
									currentCall.resumeCall();
									if (sipEventsListener != null) {
										sipEventsListener.onExecuteCurrentCallResume();
									}
								}
							}
						}.start();
						break;
					case 2:
						new Thread("ExplicitHoldOperationFailedThread") {
							public void run() {
								Call currentCall = getCurrentCall();
								if (currentCall != null) {
									currentCall.holdCall();
									if (sipEventsListener != null) {
										sipEventsListener.onExecuteCurrentCallHold();
									}
								}
							}
						}.start();
						break;
					}
				}
			};
			// Without a current call no resume is requested and resumeListener is never called.
			Call call = getCurrentCall();
			if (call != null) {
				voipManager.resumeCall(currentCallId, resumeListener);
			}
		}
	}

	/**
	 * Local mute state is updated first, then the stack is told by currentCallId.
	 */
	public void muteCall() {
		Call call = getCurrentCall();
		if (call != null) {
			call.muteCall();
			voipManager.muteCall(currentCallId);
		}
	}

	public void unmuteCall() {
		Call call = getCurrentCall();
		if (call != null) {
			call.unmuteCall();
			voipManager.unmuteCall(currentCallId);
		}
	}

	public synchronized Call getCurrentCall() {
		return callHolder.getCall(currentCallId);
	}

	/**
	 * Counts every call, so with two calls this is true even when neither is current.
	 */
	public synchronized boolean hasBackgroundCalls() {
		return callHolder.getCallsList().size() > 1;
	}

	/**
	 * Any id other than currentCallId counts, including unknown ids, and every id counts while
	 * currentCallId is -1.
	 */
	public synchronized boolean isBackgroundCall(int id) {
		return currentCallId != id;
	}

	public synchronized ArrayList<Call> getAllCalls() {
		return callHolder.getCallsList();
	}

	/**
	 * Builds a new list of the calls other than the current one; with no current call every call
	 * is included.
	 */
	public synchronized ArrayList<Call> getBackgroundCalls() {
		ArrayList<Call> backgroundCalls = new ArrayList<Call>();
		ArrayList<Call> allCalls = callHolder.getCallsList();
		Call currentCall = getCurrentCall();
		for (Call call : allCalls) {
			if (currentCall == null || currentCall.getId() != call.getId()) {
				backgroundCalls.add(call);
			}
		}
		return backgroundCalls;
	}

	/**
	 * A conference counts only if it is not the current call.
	 */
	public synchronized boolean hasBackgroundConference() {
		ArrayList<Call> callList = callHolder.getCallsList();
		for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null && call.getId() != currentCallId && call.isConference()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the current call first, then searches the other calls only when there is more than
	 * one call.
	 */
	public synchronized boolean hasTransferTalkFirstCalls() {
		if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
			return true;
		} else if (hasBackgroundCalls()) {
			ArrayList<Call> callList = callHolder.getCallsList();
			for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
				Call call = callList.get(i);
				if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first conference call in list order, whether current or not, or null.
	 */
	public synchronized Call getConfCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null && call.isConference()) {
				return call;
			}
		}
		return null;
	}

	/**
	 * currentCallId is set before the lookup so that getCurrentCall returns the call being
	 * accepted. If it was offered as video, it is flagged as audio before the stack accepts it,
	 * and the audio mode is switched first.
	 */
	public void acceptIncomingAudioCall(int callId) {
		Log.e(TAG, "[videocall] 2call acceptIncoming " + callId);
		CallController.getInstance().notifyInCall();
		this.currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		Call call = getCurrentCall();
		if (call != null && call.isVideo()) {
			videoToAudio(callId);
		}
		voipManager.acceptIncomingAudioCall(callId);
		Log.e(TAG, "[videocall] 2call after acceptIncoming ");
	}

	/**
	 * Same order as the audio accept without the downgrade: the call becomes current and the audio
	 * mode is set before the stack accepts with video.
	 */
	public void acceptIncomingVideoCall(int callId) {
		Log.d(TAG, "[videocall] acceptIncomingVideoCall");
		CallController.getInstance().notifyInCall();
		this.currentCallId = callId;
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		voipManager.acceptIncomingVideoCall(callId);
	}

	public synchronized void sendDTMF(char c) {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.sendDTMF(call.getId(), c);
		}
	}

	/**
	 * The short-circuit keeps getCurrentCall().getId() from running when there is no current call.
	 */
	public boolean rotateCamera(int cameraId) {
		return hasCurrentCall() && voipManager.rotateCamera(getCurrentCall().getId(), cameraId);
	}

	/**
	 * Holds the current call, then accepts the waiting call with the given media once the hold
	 * callback reports success. On failure only onAcceptWaitingCallFailed is sent, and the waiting
	 * call stays in the holder.
	 */
	public void acceptWaitingCall(final boolean isVideo, final int callId) {
		Log.d(TAG, "[videocall] acceptWaitingCall");
		IVoIPCall.HoldResumeFinish holdListener = new IVoIPCall.HoldResumeFinish() {
			public void Complete(int result) {
				switch (result) {
				// Result 0 marks the current call held locally and falls through into case 1;
				// result 1 skips that mark and goes straight to the accept thread.
				case 0:
					Call currentCall = getCurrentCall();
					if (currentCall != null) {
						currentCall.holdCall();
					}
				case 1:
					new Thread("ExplicitHoldOperationSuccessThread") {
						public void run() {
							// Captured before the accept, because acceptIncoming*Call replaces
							// currentCallId with callId, so afterwards getCurrentCall returns the
							// new call.
							Call oldCall = getCurrentCall();
							Log.d(TAG, "[videocall] operationSuccessed");
							if (isVideo) {
								acceptIncomingVideoCall(callId);
							} else {
								acceptIncomingAudioCall(callId);
							}
							Call newCurrentCall = getCurrentCall();
							if (newCurrentCall != null && sipEventsListener != null) {
								sipEventsListener.onAcceptWaitingCallSuccess(oldCall, newCurrentCall);
							}
						}
					}.start();
					break;
				case 2:
					new Thread("ExplicitHoldOperationFailedThread") {
						public void run() {
							if (sipEventsListener != null) {
								sipEventsListener.onAcceptWaitingCallFailed();
							}
						}
					}.start();
					break;
				}
			}
		};
		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * With no current call the hold is never requested and the listener never runs, so callers'
	 * continuations such as accepting, swapping or dialing do not happen.
	 */
	private void explicitHoldCurrentCall(IVoIPCall.HoldResumeFinish operationListener) {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.holdCallWithListener(currentCallId, operationListener);
		}
	}

	/**
	 * Holds the current call. On success it makes newCall current, resumes it unless it is
	 * remotely held, reports the swap and, when classification is enabled, applies newCall's
	 * security level.
	 */
	public void swapCall(final Call newCall) {
		IVoIPCall.HoldResumeFinish holdListener = new IVoIPCall.HoldResumeFinish() {

			public void Complete(int result) {
				switch (result) {
				case 0:
					Call currentCallcall = getCurrentCall();
					if (currentCallcall != null) {
						currentCallcall.holdCall();
					}
				case 1:
					new Thread("ExplicitHoldOperationSuccessThread") {
						public void run() {
							Log.d(TAG, "[videocall] operationSuccessed is called holdListener");
							// newCall may have ended while the hold was pending, so it must still
							// be in the holder.
							if (newCall != null && getCall(newCall.getId()) != null) {
								Call oldCall = getCurrentCall();
								// Must be set before resumeCurrentCall, which resumes whatever
								// currentCallId names.
								currentCallId = newCall.getId();
								// A call the remote side holds is not resumed locally.
								if (!getCurrentCall().isRemoteHold()) {
									resumeCurrentCall();
								}
								if (sipEventsListener != null) {
									sipEventsListener.onSwapSuccess(oldCall, newCall);
								}
								SecurityClassificationManager secManager = controller.getSecurityClassificationManager();
								if (secManager.isSecurityClassificationEnabled()) {
									secManager.inCallSecurityClassificationLevelModified(newCall.getSecurityLevel());
								}
							}
						}
					}.start();
					break;
				case 2:
					new Thread("ExplicitHoldOperationFailedThread") {
						public void run() {
							Log.d(TAG, "[videocall] onExplicitHoldFail is called");
							if (sipEventsListener != null) {
								sipEventsListener.onSwapFailed();
							}
						}
					}.start();
					break;
				}
			}
		};
		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * A null URI drops the event without rejecting. With SIP inactive only a missed-call
	 * notification is shown. When busy or lacking permission the call is rejected and shown as
	 * missed. Otherwise a Call is added and a contact lookup starts.
	 */
	public void onIncomingCall(IVoIPCall voipCall, final boolean isVideo) {
		URI uri = voipCall.callUri();
		if (uri == null) {
			Log.d(TAG, "[videocall] onIncomingCall uri is null no meaningful info to display");
			return;
		}
		int callId = voipCall.getCallID();

		Log.d(TAG, "[videocall] onIncomingCall " + callId);
		final String displayName = uri.getDisplayName();
		final String username = uri.getUserName();
		String domain = uri.getDomain();
		// This branch neither rejects the call nor adds it to the holder.
		if (!CallController.getInstance().isSipActive()) {
			controller.getAppNotificationManager().showMissedCallsNotification(displayName);
		} else if (hasRingingCall() || hasWaitingCall() || CallController.getInstance().isNativeCallInProgress()
				|| CallController.getInstance().getXsiCallManager().hasCall() || hasReachedMaxNumberOfCalls()
				|| !PermissionManager.hasVoipCallPermissions()) {
			// The permission toast is shown only for the permission case among the rejection
			// reasons.
			if (!PermissionManager.hasVoipCallPermissions()) {
				BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error), ctx.getString(R.string.permission_group_audio)));
			}
			rejectCall(callId);
			controller.getAppNotificationManager().showMissedCallsNotification(displayName);
		} else {
			if (CallController.getInstance().shouldShowVoipCallWarning()) {
				BackgroundToast.show(ctx, ctx.getString(R.string.voip_over_celluar_warn));
			}
			ContactInfo contact = new ContactInfo();
			Call call;
			// State 4 is used when a call is already current and state 2 otherwise; only the
			// ringing case initialises call recording.
			if (hasCurrentCall()) {
				// waiting call
				call = new Call(callId, contact, 4, isVideo, controller.getSecurityClassificationManager().getLowestSecurityLevel());
			} else {
				// ringing call
				call = new Call(callId, contact, 2, isVideo, controller.getSecurityClassificationManager().getLowestSecurityLevel());
				CallRecordingManager.getInstance().init();
			}
			// Added before the lookup so that callInfoUpdated can find the call by id.
			callHolder.addCall(call);
			call.setPaiName(displayName);
			call.setPaiNumber(username);
			call.updateDisplayInformation();
			if (!TextUtils.isEmpty(username)) {
				String sipUri = TextUtils.isEmpty(domain)? username : username + "@" + domain;
				startContactInfoLookup(sipUri, contact, callId);
			}
			if (sipEventsListener != null) {
				sipEventsListener.onNewIncomingCall(call);
			}
			Log.finished(TAG, "onIncomingCall()#finished");
		}
	}

	/**
	 * A non-empty URI replaces both PAI name and number, fires onCallUpdated and
	 * onCallEstablished, and restarts the lookup when there is exactly one remote contact. A name
	 * alone only updates the name and fires onCallInfoGathered. If both are empty nothing changes.
	 */
	public void onReplaceCallInfo(int callId, String sipUri, String displayName) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			boolean uriValid = !TextUtils.isEmpty(sipUri);
			boolean nameValid = !TextUtils.isEmpty(displayName);
			if (uriValid) {
				call.setPaiName(displayName);
				call.setPaiNumber(sipUri);
				ContactInfo contact = null;
				// Calls with several remote contacts, such as conferences, get no new lookup here.
				if (call.getRemoteContactInfosList().size() == 1) {
					contact = call.getCallContactInfo();
					// The display name is blanked so the previous party's name does not stay shown
					// while the new lookup runs.
					contact.setDisplayName("");
				}
				call.updateDisplayInformation();
				if (sipEventsListener != null) {
					sipEventsListener.onCallUpdated(call);
					sipEventsListener.onCallEstablished(call);
				}
				if (contact!=null) {
					startContactInfoLookup(sipUri, contact, callId);
				}
			} else if (nameValid) {
				call.setPaiName(displayName);
				call.updateDisplayInformation();
				if (sipEventsListener != null) {
					sipEventsListener.onCallInfoGathered(call);
				}
			}
		}
	}

	/**
	 * Derives the number with SipUtils.getContactIndenty. An empty result is shown as unknown, a
	 * FAC number gets no loader lookup, and any other number is looked up asynchronously by
	 * callInfoLoader. callInfoUpdated runs once right away in every branch, and again when the
	 * loader reports.
	 */
	private void startContactInfoLookup(String sipUri, final ContactInfo contact, final int callId) {
		final String number = SipUtils.getContactIndenty(sipUri);
		Log.v(TAG, "[lookup] extract info for number: " + number);
		boolean isNumberEmpty = TextUtils.isEmpty(number);
		
		// update number in contact info regardless SIP lookup 
		contact.setNumber(number);
		
		if (isNumberEmpty) {

			// no other info could be gathered at this point
			contact.setNumber(ctx.getString(R.string.call_unknown));
			contact.setDisplayName(ctx.getString(R.string.call_unknown));
		} else if (!CallHelper.isFACNumber(number)) {
			callInfoLoader.extractInfoForNumber(sipUri, new CallInfoUpdateListener() {
				@Override
				public void onCallInfoUpdated(String name, String firstname, String lastname) {
					contact.setDisplayName(name);
					contact.setFirstName(firstname);
					contact.setLastName(lastname);
					// Looks the call up by id again, so a call that ended before the loader
					// answered gets no update.
					callInfoUpdated(callId);
				}
			});
		}
		callInfoUpdated(callId);
	}

	/**
	 * Does nothing if the call has already left the holder.
	 */
	private void callInfoUpdated(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onCallInfoGathered(call);
			}
		}
	}

	public synchronized HashMap<Integer, Call> getCalls() {
		return callHolder.getCallsMap();
	}

	public synchronized Call getCall(int id) {
		return callHolder.getCall(id);
	}

	public synchronized boolean hasRingingCall() {
		return hasCallFromType(2);
	}

	public synchronized boolean hasWaitingCall() {
		return hasCallFromType(4);
	}

	/**
	 * Returns true on the first call whose getState equals type; 2 is used for ringing and 4 for
	 * waiting.
	 */
	private boolean hasCallFromType(int type) {
		ArrayList<Call> callList = callHolder.getCallsList();
		for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null && call.getState() == type) {
				return true;
			}
		}
		return false;
	}

	private Call getRingingCall() {
		return getCallIdByType(2);
	}

	private Call getWaitingCall() {
		return getCallIdByType(4);
	}

	/**
	 * Returns the first Call whose state equals type, or null.
	 */
	private Call getCallIdByType(int type) {
		ArrayList<Call> callList = callHolder.getCallsList();
		for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null && call.getState() == type) {
				return call;
			}
		}
		return null;
	}

	public synchronized boolean hasReachedMaxNumberOfCalls() {
		return callHolder.getCallsList().size() >= MAX_SUPPORTED_CALLS_COUNT;
	}

	private boolean hasCurrentCall() {
		return getCurrentCall() != null;
	}

	/**
	 * Passes -1 as transferTalkFirstCallId, the value finalizeTransferTalkFirst treats as not set.
	 */
	public void onOutgoingCall(boolean isVideo, String remoteContactUri, boolean isFAC, ArrayList<String> waitingDTMF, boolean isTestCall, String originalNumber) {
		onOutgoingCall(isVideo, remoteContactUri, -1, isFAC, waitingDTMF, isTestCall, originalNumber);
	}

	/**
	 * With a current call it holds that call first and starts the new call on a new thread with
	 * the held call as oldCall; if the hold fails, only a failure toast is shown. Without a
	 * current call the new call starts at once on the calling thread.
	 */
	public void onOutgoingCall(final boolean isVideo, final String remoteContactUri, final int transferTalkFirstCallId,
			final boolean isFAC, final ArrayList<String> waitingDTMF, final boolean isTestCall, final String originalNumber) {
		if (CallController.getInstance().shouldShowVoipCallWarning()) {
			BackgroundToast.show(ctx, ctx.getString(R.string.voip_over_celluar_warn));
		}
		final Call currentCall = getCurrentCall();
		if (currentCall != null) {
			IVoIPCall.HoldResumeFinish holdListener = new IVoIPCall.HoldResumeFinish() {
				public void Complete(int result) {
					switch (result) {
					case 0:
						// Result 0 marks the current call held locally and then falls through to
						// start the new call, just like result 1.
						Call currentCallcall = getCurrentCall();
						if (currentCallcall != null) {
							currentCallcall.holdCall();
						}
					case 1:
						new Thread("ExplicitHoldOperationSuccessThread") {
							public void run() {
								Log.d(TAG, "[videocall] operationSuccessed is called holdListener");
								startNewCall(isVideo, remoteContactUri, currentCall, transferTalkFirstCallId, isFAC, waitingDTMF, isTestCall, originalNumber);
							}
						}.start();
						break;
					case 2:
						new Thread("ExplicitHoldOperationFailedThread") {
							public void run() {
								Log.d(TAG, "[videocall] onExplicitHoldFail is called");
								BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
							}
						}.start();
						break;
					}
				}
			};
			explicitHoldCurrentCall(holdListener);
		} else {
			startNewCall(isVideo, remoteContactUri, null, transferTalkFirstCallId, isFAC, waitingDTMF, isTestCall, originalNumber);
		}
	}

	/**
	 * If the stack returns null, a failure toast is shown and notifyNoCall is sent only when no
	 * other call is current. Otherwise the new call becomes current and is added with state 1. If
	 * an old call exists the listener gets onCallAdded, and for a first call the audio mode, call
	 * recording and onNewOutgoingCall are set up.
	 */
	private synchronized void startNewCall(boolean isVideo, String remoteContactUri, Call oldCall, int transferTalkFirstCallId,
												boolean isFAC, ArrayList<String> waitingDTMF, boolean isTestCall, String originalNumber) {
		CallController.getInstance().notifyInCall();
		if (sipEventsListener != null) {
			sipEventsListener.onCallRinging();
		}
		final String sipUri = SipUtils.createSipUriWithDefaultDomain(remoteContactUri);
		IVoIPCall voipCall = voipManager.startOutgoingCall(sipUri, isVideo);

		if (voipCall == null) {
			BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
			// When dialing beside a held call, that call is still current here, so the controller
			// is not told the app has no call.
			if (!hasCurrentCall()) {
				CallController.getInstance().notifyNoCall();
			}
		} else {
			ContactInfo contact = new ContactInfo();
			int callId = voipCall.getCallID();
			// currentCallId moves to the new call before the Call is built and added.
			currentCallId = callId;

			Call newCall; 
			newCall = new Call(callId, contact, 1, isVideo, transferTalkFirstCallId, isFAC, controller
					.getSecurityClassificationManager().getLowestSecurityLevel(), waitingDTMF, isTestCall, originalNumber);

			callHolder.addCall(newCall);

			if (oldCall != null) {
				// FAC calls started beside another call produce no onCallAdded.
				if (!newCall.isFAC() && sipEventsListener != null) {
					sipEventsListener.onCallAdded(oldCall, newCall);
				}
			} else {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				CallRecordingManager.getInstance().init();
				if (sipEventsListener != null) {
					sipEventsListener.onNewOutgoingCall(newCall);
				}
			}
			startContactInfoLookup(sipUri, contact, callId);
		}
	}

	/**
	 * The current call is the destination. Its getTransferTalkFirstId is used, or if that is -1
	 * another call pointing at it is searched for. For example, current call 5 has -1 and call 3
	 * has isTransferTalkFirst with target 5, so call 3 is transferred to 5.
	 */
	public void finalizeTransferTalkFirst() {
		final Call destinationCall = getCurrentCall();
		if (destinationCall != null) {
			int transferredCallId = destinationCall.getTransferTalkFirstId();
			final int destinationCallId = currentCallId;
			if (transferredCallId == -1) {
				ArrayList<Call> callList = callHolder.getCallsList();
				for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
					Call call = callList.get(i);
					if (call != null && call.getId() != currentCallId
							&& call.isTransferTalkFirst()
							&& call.getTransferTalkFirstId() == currentCallId) {
						transferredCallId = call.getId();
						break;
					}
				}
			}
			// The destination is marked completed before the transfer request goes to the stack.
			destinationCall.transferCompleted();
			voipManager.transferCall(transferredCallId, destinationCallId);
		}
	}

	/**
	 * Transfers the first non-current call in list order to the current call, and sends nothing
	 * when there is no other call.
	 */
	public void transferToBackgroundCall() {
		final Call destinationCall = getCurrentCall();
		if (destinationCall != null) {
			int transferredCallId = -1;
			final int destinationCallId = destinationCall.getId();
			ArrayList<Call> callList = callHolder.getCallsList();
			for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
				Call call = callList.get(i);
				if (call != null && call.getId() != currentCallId) {
					transferredCallId = call.getId();
					break;
				}
			}
			if (transferredCallId != -1) {
				voipManager.transferCall(transferredCallId, destinationCallId);
			}
		}
	}

	/**
	 * Changes only the local video flag; the stack is not told here.
	 */
	private synchronized void videoToAudio(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.setVideo(false);
		}
	}

	private synchronized void audioToVideo(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.setVideo(true);
		}
	}

	private synchronized boolean isOutgoingCall(int callId) {
		Call call = callHolder.getCall(callId);
		return call != null && call.isOutgoing();
	}

	/**
	 * With no current call, for example while an incoming call is only ringing, the first call in
	 * the list decides; an empty list gives false.
	 */
	public synchronized boolean isVideoCall() {
		if (currentCallId == -1) {
			ArrayList<Call> callsList = callHolder.getCallsList();
			if (callsList.isEmpty()) {
				return false;
			} else {
				Call incomingCall = callsList.get(0);
				return incomingCall.isVideo();
			}
		} else {
			return isVideoCall(currentCallId);
		}
	}

	/**
	 * The participant's number becomes a SIP URI with the default domain. The contact is added to
	 * the current call before the conference starts, and the call's id is swapped for the
	 * conference id in onConferenceCreateSuccess.
	 */
	public void createConference(ContactInfo newParticipant, boolean isUvs) {
		Log.d(TAG, "conf: addConfParticipant");
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			String participantNumber = newParticipant.getDefaultNumber();
			URI sipUri = new URI(SipUtils.createSipUriWithDefaultDomain(participantNumber));
			
			currentCall.addRemoteContactInfo(newParticipant);
			currentCall.initConference();
			voipManager.startConferenceCallWithUris(currentCallId, new URI[] { sipUri }, isUvs);
		}
	}

	/**
	 * Every background call is marked pending and its contact added to the current call. For
	 * example, current call 7 with background call 3 sends callIds [3]. onConferenceCreateFailed
	 * clears the pending marks again.
	 */
	public void createConferenceWithBackgroundCalls(boolean isUvs) {
		Log.d(TAG, "conf: addConfParticipant");
		Call currentCall = getCurrentCall();
		if (hasBackgroundCalls() && currentCall != null) {
			int[] callIds;
			ArrayList<Call> backgroundCalls = getBackgroundCalls();
			callIds = new int[backgroundCalls.size()];
			for (int i = 0; i < callIds.length; i++) {
				Call backgroundCall = backgroundCalls.get(i);
				backgroundCall.setPendingParticipant();
				callIds[i] = backgroundCall.getId();
				currentCall.addRemoteContactInfo(backgroundCall.getCallContactInfo());
			}

			currentCall.initConference();
			voipManager.startConferenceCallWithCalls(currentCallId, callIds, isUvs);
		}
	}

	/**
	 * The lookup is keyed to the conference call's id, so its result refreshes the conference
	 * display, not a separate call.
	 */
	public void addConfParticipant(ContactInfo newParticipant) {
		Log.d(TAG, "conf: addConfParticipant");
		Call currentConfCall = getConfCall();
		if (currentConfCall != null) {
			String participantNumber = newParticipant.getDefaultNumber();
			startContactInfoLookup(participantNumber, newParticipant, currentConfCall.getId());
			URI sipUri = new URI(SipUtils.createSipUriWithDefaultDomain(participantNumber));
			Log.d(TAG, "Trying to conference: " + sipUri);
			voipManager.addParticipantToConferenceWithURI(currentConfCall.getId(), new URI[]{sipUri});
		}
	}

	/**
	 * Starts a lookup for each joined call's contact under the conference id, then asks the stack
	 * to merge all ids at once.
	 */
	public void addConfParticipantWithCalls(int[] callIds) {
		Log.d(TAG, "conf: addConfParticipantWithID");
		Call currentConfCall = getConfCall();
		if (currentConfCall != null) {
			int confCallId = currentConfCall.getId();
			for (int id : callIds) {
				Call call = getCall(id);
				ContactInfo participant = call.getCallContactInfo();
				String participantNumber = participant.getDefaultNumber();
				startContactInfoLookup(participantNumber, participant, confCallId);
			}
			voipManager.addParticipantToConferenceWithID(confCallId, callIds);
		}
	}

	private synchronized boolean isVideoCall(int callId) {
		Call call = callHolder.getCall(callId);
		return call != null && call.isVideo();
	}

	private boolean isVideoOutgoingCall(int callId) {
		return isOutgoingCall(callId) && isVideoCall(callId);
	}

	/**
	 * The first call left in list order becomes current, whatever its state; -1 when the list is
	 * empty.
	 */
	private synchronized void changeCurrentCallId() {
		ArrayList<Call> callsList = callHolder.getCallsList();
		if (callsList.isEmpty()) {
			currentCallId = -1;
		} else {
			currentCallId = callsList.get(0).getId();
		}
	}

	/**
	 * Early media is applied only to outgoing calls that are not yet accepted; other calls ignore
	 * it.
	 */
	public void onEarlyMediaReceived(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			if (call.isOutgoing() && !call.isAccepted()) {
				call.startEarlyMedia();
				if (sipEventsListener != null) {
					sipEventsListener.onEarlyMediaReceived(call);
				}
			}
		}
	}

	/**
	 * Marks the incoming call started and reports it established; unknown ids are ignored.
	 */
	public synchronized void onIncomingCallAccepted(final IVoIPCall voIPCall) {
		int id = voIPCall.getCallID();
		Call call = getCall(id);
		if (call != null) {
			call.startCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
		}
	}

	/**
	 * Marks the call started and then refreshes its identity from the answering URI through
	 * onReplaceCallInfo.
	 */
	public synchronized void onOutgoingCallAccepted(final IVoIPCall voIPCall) {
		final int id = voIPCall.getCallID();
		final boolean hasVideo = voIPCall.isStartedVideo();
		final String newSipUri = voIPCall.callUri().getUserName();
		final String newName = voIPCall.callUri().getDisplayName();
		Log.v(TAG, "CallEventDispatcher#onOutgoingCallAccepted#");
		final Call call = callHolder.getCall(id);
		if (call != null) {
			call.startCall();
			onReplaceCallInfo(id, newSipUri, newName);

			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
			// For an outgoing video call answered without video, the local flag drops to audio,
			// and the listener learns whether video was accepted.
			if (isVideoOutgoingCall(id)) {
				if (!hasVideo) {
					videoToAudio(id);
				}
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(call, hasVideo);
				}
			}
			if (call.hasWaitingDTMFs()) {
				final ArrayList<String> waitingDTMFs = call.getWaitingDTMFs();
				// Runs on its own thread because dialDTMFSequence sleeps 3 seconds before each
				// string.
				new Thread("DialPinsThread") {
					public void run() {
						dialDTMFSequence(call, waitingDTMFs);
					}
				}.start();
			}
		}
	}

	/**
	 * For ["1234", "#"] it waits 3 s, sends 1, 2, 3 and 4 through sendDTMF, waits 3 s and sends #.
	 * An interrupted sleep just goes on to the next send.
	 */
	private void dialDTMFSequence(Call call, ArrayList<String> waitingDTMFs) {
		for (String pin : waitingDTMFs) {
			try {
				Thread.sleep(CONFERENCE_PIN_WAIT);
			} catch (InterruptedException e) {
				// not a problem if the sleep was interrupted
			}
			Call currentCall = getCurrentCall();
			// Once the call is no longer foreground, for example after a swap, all remaining
			// strings are dropped, even if the call becomes current again.
			if (currentCall != null && call.getId() == currentCallId) {
				for (int i = 0, pinLength = pin.length(); i < pinLength; i++) {
					sendDTMF(pin.charAt(i));
				}
			} else {
				// if there is no current call or if user has changed it break
				// the routine
				break;
			}
		}
	}

	/**
	 * The Call is fetched before endCall removes it, so the listener still gets the object, with
	 * true as the first argument.
	 */
	public void onOutgoingCallRejected(int callId) {
		Log.v(TAG, "onOutgoingCallRejected#");
		Call terminatedCall = getCall(callId);
		if (terminatedCall != null) {
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, terminatedCall);
			}
		}
	}

	/**
	 * Shows the busy toast, then follows the same path as a rejected call.
	 */
	public void onOutgoingCallBusyHere(int callId) {
		Log.v(TAG, "onOutgoingCallRejected#");
		BackgroundToast.show(ctx, ctx.getString(R.string.user_busy));
		onOutgoingCallRejected(callId);
	}

	/**
	 * The call is removed first, then marked completed elsewhere, reported to the listener with
	 * true, and a toast is shown.
	 */
	public void onCallCompletedElsewhere(int callId) {
		Log.v(TAG, "onCallCompletedElsewhere#");
		Call terminatedCall = getCall(callId);
		if (terminatedCall != null) {
			endCall(callId);
			terminatedCall.completeElsewhere();
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, terminatedCall);
			}
			BackgroundToast.show(ctx, ctx.getString(R.string.call_completed_elsewhere));
		}
	}

	/**
	 * Same steps as onCallCompletedElsewhere but with no toast.
	 */
	public void onCallRingSplash(int callId){
		Log.v(TAG, "onCallRingSplash#");
		Call terminatedCall = getCall(callId);
		if (terminatedCall != null) {
			endCall(callId);
			terminatedCall.completeElsewhere();
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, terminatedCall);
			}
		}
	}

	/**
	 * Unlike the rejected and completed-elsewhere paths, the listener gets false as the first
	 * argument here.
	 */
	public synchronized void onCallTerminated(int callId) {
		Log.v(TAG, "[videocall] onCallTerminated " + callId);
		Call terminatedCall = callHolder.getCall(callId);
		if (terminatedCall != null) {
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(false, terminatedCall);
			}
		}
	}

	/**
	 * A call that is not on hold is put back on hold when a native call is active or when it is
	 * not the current call. A background call is only marked held locally, while the current call
	 * is held through the stack. For example, if background call 3 is resumed remotely while 5 is
	 * current, 3 is marked held.
	 */
	public void onCallHoldUpdated(int callId) {
		Log.d(TAG, "onCallHoldUpdated#" + callId);
		Call call = getCall(callId);
		if (call != null) {
			boolean isGsmCallInProgress = CallController.getInstance().isNativeCallInProgress();
			if (!call.isOnHold() && (isGsmCallInProgress || callId != currentCallId)) {
				Log.d(TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
				Log.d(TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);
				if (callId != currentCallId) {
					call.holdCall();
				} else {
					holdCurrentCall();
				}
				if (isGsmCallInProgress) {
					BackgroundToast.show(ctx, ctx.getString(R.string.autohold_by_mobile_call_in_progress));
				}
			}
		}
	}

	/**
	 * While a native call only rings, the waiting and ringing SIP calls are rejected and an
	 * unaccepted current call is hung up; an accepted current call is left untouched.
	 */
	private void onMobileCallRinging() {
		if (hasCurrentCall()) {
			if (hasWaitingCall()) {
				rejectCallWhileOnMobile(getWaitingCall());
			}
			// hasCurrentCall is checked again because rejecting the waiting call goes through
			// endCall, which can change currentCallId.
			if (hasCurrentCall() && !getCurrentCall().isAccepted()) {
				hangupCall();
			}
		}
		if (hasRingingCall()) {
			rejectCallWhileOnMobile(getRingingCall());
		}
	}

	/**
	 * On a native call going off-hook, a waiting call is rejected. An unaccepted current call, or
	 * any current call once rejectOnNativeCallAnswered is set, is hung up; otherwise audio goes to
	 * normal mode and the call is held unless it is already held. A ringing call is rejected last.
	 */
	private void onMobileCallAnswered() {
		if (hasCurrentCall()) {
			if (hasWaitingCall()) {
				rejectCallWhileOnMobile(getWaitingCall());
			}
			Call currentCall = getCurrentCall();
			if (currentCall == null || !currentCall.isAccepted() || rejectOnNativeCallAnswered) {
				hangupCall();
			} else {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				if (!currentCall.isOnHold()) {
					holdCurrentCall();
				}
			}
		}
		if (hasRingingCall()) {
			rejectCallWhileOnMobile(getRingingCall());
		}
	}

	public void setRejectOnNativeCallAnswered() {
		rejectOnNativeCallAnswered = true;
	}

	/**
	 * Unlike rejectCall it does not mark the Call terminated, but it reports the rejection to the
	 * listener with true.
	 */
	private void rejectCallWhileOnMobile(Call rejectedCall) {
		if (rejectedCall != null) {
			int callId = rejectedCall.getId();
			voipManager.rejectCall(callId);
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, rejectedCall);
			}
		}
	}

	/**
	 * Maps the TelephonyManager states ringing, off-hook and idle to the three mobile handlers;
	 * any other state value is ignored.
	 */
	private class SipPhoneStateListener implements TelephonyStateListener {
		public SipPhoneStateListener() {
		}

		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				onMobileCallRinging();
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				onMobileCallAnswered();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				onMobileCallEnded();
			}
		}
	}

	/**
	 * Flags the call as video and reports the invite accepted; onCallUpdated goes out only for the
	 * current call.
	 */
	public void onUpgradeToVideoAccepted(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			audioToVideo(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onVideoInviteAnswered(call, true);
			}

			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * A video call is flagged audio and reported with onDowngradedToAudio. A call that was already
	 * audio is reported as a declined video invite instead. Either way the current call also gets
	 * onCallUpdated.
	 */
	public void onDowngradeToAudio(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			if (call.isVideo()) {
				videoToAudio(callId);
				if (sipEventsListener != null) {
					sipEventsListener.onDowngradedToAudio();
				}
			} else {
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(call, false);
				}
			}

			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * With video disabled the invite is rejected at once. Otherwise the listener decides:
	 * rejecting flags the call audio before answering, and accepting flags it video before
	 * answering.
	 */
	public void onVideoInvite(final int callId) {
		final Call call = getCall(callId);
		if (call != null) {
			if (!CallController.getInstance().isVideoEnabled()) {
				Log.v(TAG, "reject upgrade to video");
				voipManager.rejectVideoInvite(callId);
			} else if (sipEventsListener != null) {
				sipEventsListener.askForVideoUpgrade(call, new VideoUpgradeListener() {
					public void rejectVideoUpgrade() {
						videoToAudio(callId);
						voipManager.rejectVideoInvite(callId);
					}

					public void acceptVideoUpgrade() {
						audioToVideo(callId);
						voipManager.acceptVideoInvite(callId);
					}
				});
			}
		}
	}

	/**
	 * After marking the remote hold and notifying, onCallHoldUpdated applies the local auto-hold
	 * rules to the same call.
	 */
	public synchronized void onRemoteHold(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.remoteHoldCall();
			if (sipEventsListener != null) {
				sipEventsListener.onRemoteHold();
			}
			onCallHoldUpdated(callId);
		}
	}

	/**
	 * The listener hears of a resume only for the current call with no native call active.
	 * onCallHoldUpdated then re-holds the call if it is in the background or a native call is
	 * running.
	 */
	public synchronized void onRemoteResume(int callId) {
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.resumeCall();
			if (sipEventsListener != null && callId == currentCallId && !CallController.getInstance().isNativeCallInProgress()) {
				sipEventsListener.onRemoteResume();
			}
			onCallHoldUpdated(callId);
		}
	}

	/**
	 * The Call is removed under its old id before startConference gives it the conference id, then
	 * added again so holder lookups by the new id find it. currentCallId follows the new id, and
	 * the last added participant's lookup is keyed to it.
	 */
	public void onConferenceCreateSuccess(int conferenceZeroCallID) {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		Call call = getCurrentCall();
		if (call != null) {
			callHolder.removeCall(call.getId());
			call.startConference(conferenceZeroCallID);
			currentCallId = conferenceZeroCallID;
			callHolder.addCall(call);
			call.unmuteCall();
			String participantNumber = call.getLastConferenceContact().getDefaultNumber();
			startContactInfoLookup(participantNumber, call.getLastConferenceContact(), currentCallId);
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceSuccess();
			}
		}
	}

	/**
	 * Clears the pending flags that createConferenceWithBackgroundCalls set, marks the conference
	 * attempt failed and asks for the current call to be resumed.
	 */
	public void onConferenceCreateFailed() {
		for (Call bgCall : getBackgroundCalls()) {
			bgCall.resetPendingParticipant();
		}
		Call call = getCurrentCall();
		if (call != null) {
			call.initConferenceFailed();
			resumeCurrentCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceFailed();
			}
		}
	}

	public void onConferenceParticipantAddSuccess() {
		Call currentConfCall = getConfCall();
		if (currentConfCall != null && sipEventsListener != null) {
			sipEventsListener.onAddConferenceParticipantSuccess();
		}
	}

	/**
	 * Drops the failed participant's contact from the conference call and refreshes its display.
	 */
	public void onConferenceParticipantAddFailed(String remoteParticipant) {
		for (Call bgCall : getBackgroundCalls()) {
			bgCall.resetPendingParticipant();
		}
		Call currentConfCall = getConfCall();
		if (currentConfCall != null) {
			currentConfCall.removeRemoteContactInfo(remoteParticipant);
			currentConfCall.updateDisplayInformation();
			if (sipEventsListener != null) {
				sipEventsListener.onAddConferenceParticipantFailed();
				sipEventsListener.onCallInfoGathered(currentConfCall);
			}
		}
	}

	/**
	 * Transfer failure is reported only while a current call exists.
	 */
	public void onTransferFailed() {
		if (hasCurrentCall()) {
			if (sipEventsListener != null) {
				sipEventsListener.onTransferFailed();
			}
		}
	}

	public void onTransferSuccess() {
		Log.d(TAG, "transfer is successful");
	}

	/**
	 * Iterates over a clone because onCallTerminated removes each call from the holder through
	 * endCall. Every call is reported with false.
	 */
	public synchronized void onSipConnectionLost() {
		ArrayList<Call> callList = (ArrayList<Call>) callHolder.getCallsList().clone();
		for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
			Call call = callList.get(i);
			if (call != null) {
				onCallTerminated(call.getId());
			}
		}
	}

	public void onVideoCallChangeDebugText(String txt) {
		if (sipEventsListener != null) {
			sipEventsListener.onVideoCallChangeDebugText(txt);
		}
	}

	/**
	 * The level is stored on the matching call but pushed to the classification manager only for
	 * the current session.
	 */
	public void securityClassificationLevelModified(int sessionId, String sls) {
		Call call = getCall(sessionId);
		if (call != null) {
			call.setSecurityLevel(sls);
		}
		if (currentCallId == sessionId) {
			CallController.getInstance().getSecurityClassificationManager().inCallSecurityClassificationLevelModified(sls);
		}
	}

	public void onCallQualityChanged(int quality) {
		if (sipEventsListener != null) {
			sipEventsListener.onCallQualityChanged(quality);
		}
	}

	private void onMobileCallEnded() {
		if (sipEventsListener != null) {
			sipEventsListener.onMobileCallEnded();
		}
	}

	/**
	 * Matches number against each configured test number with StringUtils.isPhoneMatch; an empty
	 * list gives false.
	 */
	public boolean isTestCall(String number) {
		ArrayList<TestNumber> testNumberList = controller.getUCConfiguration().getTestNumberList();
		for (TestNumber testNumber : testNumberList) {
			if (StringUtils.isPhoneMatch(testNumber.getNumber(), number)){
				return true;
			}
		}	
		return false;
	}

	public void removeWebRtcMediaListener() {
		mediaListener = null;
	}

	/**
	 * Stores the aspect-ratio receiver and clears the current call's video views in the stack.
	 */
	public void setWebRtcMediaListener(VideoViewsAspectRatioListener videoListener) {
		mediaListener = videoListener;
		voipManager.clearVideoViews(getCurrentCall().getId());
	}

	public void setVideoViews(RelativeLayout localView, RelativeLayout remoteView) {
		Call call = getCurrentCall();
		if (call != null) {
			voipManager.setVideoViews(call.getId(), localView, remoteView);
		}
	}

	/**
	 * Aspect ratios are dropped while no media listener is set.
	 */
	public void setLocalVideoViewAspectRatio(float aspectRatio) {
		if (mediaListener != null) {
			mediaListener.setLocalVideoViewAspectRatio(aspectRatio);
		}
	}

	public void setRemoteVideoViewAspectRatio(float aspectRatio) {
		if (mediaListener != null) {
			mediaListener.setRemoteVideoViewAspectRatio(aspectRatio);
		}
	}

	public boolean onPushNotification(HashMap<String, String> pushData) {
		return voipManager.onPushNotification(pushData);
	}

    /**
     * With no current call nothing happens. A held current call only gets an error toast and no
     * handover. Background calls get a warning toast, but the handover still starts.
     */
    public void onCallHandoverStarted() {
        Call call = getCurrentCall();
        if (call == null) {
            return;
        }
        if (call.isOnHold()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.handover_error_all_calls));
            return;
        }
        if (hasBackgroundCalls()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.handover_error_bg_call));
        }
        call.startHandover();
        if (sipEventsListener != null) {
            sipEventsListener.onStartHandover();
        }
    }

    /**
     * Failure adds a toast, but the listener is told the handover ended in both cases.
     */
    public void onCallHandoverCompleted(boolean isSuccess) {
        if (!isSuccess) {
            BackgroundToast.show(ctx, ctx.getString(R.string.handover_error_failed));
        }
        if (sipEventsListener != null) {
            sipEventsListener.onHandoverCompleted();
        }
    }

}
