/*
 * Routes library events to application code. An app implements one or more nested handler
 * interfaces, passes the object to registerHandler, and removes it with unregisterHandler. Every
 * handler extends the empty IBaseHandler marker, so one method accepts any of them, and a single
 * object can implement several. Instances come from VoIPFactory.createDelegate, which builds them
 * with a Looper, the main one when none is given. Several handlers declare int constants for the
 * reason, type or level argument of their callback.
 */
package com.belrito.voipclient;

public interface IVoIPDelegate {

	/**
	 * Registers the callback object so that it is notified of events.
	 */
	boolean registerHandler(IVoIPDelegate.IBaseHandler handler);
	
	/**
	 * Unregisters the callback object.
	 */
	boolean unregisterHandler(IVoIPDelegate.IBaseHandler handler);

	/**
	 * Callback interface
	 */
	public interface IBaseHandler {
	}

	/**
	 * The flag gives the offered media type alongside the call object.
	 */
	public interface CallReceivedHandler extends IBaseHandler {
		public void onCallReceived(IVoIPCall call, boolean isVideoCall);
	}

	/**
	 * One handler receives three events: the general start plus separate accepted callbacks for
	 * incoming and outgoing calls.
	 */
	public interface CallStartedHandler extends IBaseHandler {
		public void onCallStarted(IVoIPCall call);
		public void onIncomingCallAccepted(IVoIPCall call);
		public void onOutgoingCallAccepted(IVoIPCall call);
	}

	/**
	 * Codes 3 to 6 have the same names and values as the BS_REASON codes in IVoIPCall. Code 2
	 * differs: here it is REASON_OUTGOING_CALL_REJECTED, while in IVoIPCall 2 is
	 * BS_REASON_DECLINE.
	 */
	public interface CallClosedHandler extends IBaseHandler {
        public static final int REASON_UNKNOWN = 0;
        public static final int REASON_TERMINATED = 1;
        public static final int REASON_OUTGOING_CALL_REJECTED = 2;
        public static final int REASON_OUTGOING_CALL_BUSY_HERE = 3;
        public static final int REASON_COMPLETED_ELSEWHERE = 4;
        public static final int REASON_RING_SPLASH = 5;
        public static final int REASON_HANDOVER = 6;
		public void onCallClosed(IVoIPCall call, int reason);
	}

	public interface EarlyMediaHandler extends IBaseHandler {
		public void onEarlyMediaReceived(IVoIPCall call);
	}

	public interface CallInfoUpdatedHandler extends IBaseHandler {
		public void onCallInfoUpdated(IVoIPCall call, String callerUri, String displayName, String phoneNumber);
	}

	/**
	 * Receives only the caller URI, with no IVoIPCall object.
	 */
	public interface MissedCallHandler extends IBaseHandler {
		public void onMissedCall(URI uri);
	}

	/**
	 * isRemote tells which side changed, pairing with getRemoteRatio and getLocalRatio on
	 * IVoIPCall.
	 */
	public interface VideoRatioChangedHandler extends IBaseHandler {
		public void onVideoRatioChanged(IVoIPCall call, boolean isRemote, float ratio);
	}

	/**
	 * The request and the completed upgrade are separate handlers, so an app can listen for one
	 * without the other.
	 */
	public interface UpgradeToVideoRequestedHandler extends IBaseHandler {
		public void onUpgradeToVideoRequested(IVoIPCall call);
	}
	
	public interface UpgradedToVideoHandler extends IBaseHandler {
		public void onUpgradedToVideo(IVoIPCall call);
	}
	
	public interface DowngradedToAudioHandler extends IBaseHandler {
		public void onDowngradedToAudio(IVoIPCall call);
	}

	/**
	 * Hold and resume outcomes arrive here as a boolean, unlike the int status of
	 * IVoIPCall.HoldResumeFinish.
	 */
	public interface CallHoldStatusHandler extends IBaseHandler {
		public void onCallHoldStatus(IVoIPCall call, boolean success);
	}

	public interface CallResumeStatusHandler extends IBaseHandler {
		public void onCallResumeStatus(IVoIPCall call, boolean success);
	}
	
	public interface CallHasBeenHeldByTheOtherSideHandler extends IBaseHandler {
		public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call);
	}

	public interface CallHasBeenResumedByTheOtherSideHandler extends IBaseHandler {
		public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call);
	}

	/**
	 * Reason codes 0 to 5 for onSignInFailed, with 0 as UNKNOWN.
	 */
	public interface SignInFailedHandler extends IBaseHandler {
		public static final int UNKNOWN = 0;
		public static final int OUT_OF_MEMORY = 1;
		public static final int NO_SIP_HOST = 2;
		public static final int NULL_CREDENTIALS = 3;
		public static final int USER_NOT_FOUND = 4;
		public static final int SIGN_IN_ABORTED = 5;
		public void onSignInFailed(IVoIPClient client, int reason);
	}

	public interface SignInHandler extends IBaseHandler {
		public void onSignIn(IVoIPClient client);
	}

	public interface SignOutHandler extends IBaseHandler {
		public void onSignOut(IVoIPClient client);
	}

	/**
	 * Reason codes 0 and 1 for onForcedSignOut.
	 */
	public interface ForcedSignOutHandler extends IBaseHandler {
		public static final int REASON_FORCED_LOGOUT					= 0;
		public static final int RESON_FORCED_PN_DEREGISTRATION	= 1;

		public void onForcedSignOut(IVoIPClient client, int reason);
	}

	/**
	 * Combines the four sign-in and sign-out handlers, so one object registered once gets all four
	 * events. An implementer must define every one of those callbacks.
	 */
	public interface AllSignInOutHandler extends SignInHandler, SignInFailedHandler, SignOutHandler, ForcedSignOutHandler {}


	/**
	 * Creation and each participant addition have a success and a failure callback; the
	 * participant callbacks also carry the participant URI.
	 */
	public interface ConferenceHandler extends IBaseHandler {
		public void onConferenceCallHasBeenCreated(IVoIPConferenceCall conferenceCall);
		public void onConferenceCallHasFailed(IVoIPConferenceCall conferenceCall);
		public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall conferenceCall, URI participantUri);
		public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall conferenceCall, URI participantUri);
	}

	public interface TransferHandler extends IBaseHandler {
		public void onVoipCallHasBeenTransferred(IVoIPCall call);
		public void onVoipCallHasNotBeenTransferred(IVoIPCall call);
	}

	public interface IncomingVideoStreamHandler extends IBaseHandler {
		public void onIncomingVideoStreamStarted(IVoIPCall call);
		public void onIncomingVideoStreamStopped(IVoIPCall call);
	}



	/**
	 * Mode codes 0 to 4. IVoIPClient.getCallRecordingMode and IVoIPCall.getCallRecordingMode also
	 * return a plain int.
	 */
	public interface CallRecordingModeChangedHandler extends IBaseHandler {
        public final static int BS_CALL_RECORDING_MODE_NEVER = 0;
        public final static int BS_CALL_RECORDING_MODE_ALWAYS = 1;
        public final static int BS_CALL_RECORDING_MODE_ALWAYS_CONTROLS = 2;
        public final static int BS_CALL_RECORDING_MODE_ON_DEMAND = 3;
        public final static int BS_CALL_RECORDING_MODE_ON_DEMAND_USER_START = 4;

		void onCallRecordingModeChanged(int newMode);
	}

	/**
	 * Passes only the call; its state can then be read with IVoIPCall.getCallRecordingState.
	 */
	public interface InCallRecordingStateChangedHandler extends IBaseHandler {
		void onInCallRecordingStateChanged(IVoIPCall call);
	}

	public interface RingHandler extends IBaseHandler {
		public void onStartRing(IVoIPClient client);
		public void onStopRing(IVoIPClient client);
	}

	public interface RingBackHandler extends IBaseHandler {
		public void onStartRingBack(IVoIPClient client);
		public void onStopRingBack(IVoIPClient client);
	}

	/**
	 * Carries a RingSplashInfo with the caller details instead of an IVoIPCall.
	 */
	public interface RingSplashHandler extends IBaseHandler {
		void onRingSplashReceived(IVoIPClient client, RingSplashInfo info);
	}

	public interface CallHandoverHandler extends IBaseHandler {
		void onCallHandoverStarted(IVoIPClient client);
		void onCallHandoverCompleted(IVoIPClient client, boolean isSuccess);
	}

	public interface UpdatePushRegistrationHandler extends IBaseHandler {
		public void onUpdatePushRegistration(IVoIPClient client);
	}

	/**
	 * Signal levels run from 0 for bad to 2 for good.
	 */
	public interface DebugHandler extends IBaseHandler {
		public static final int SIGNAL_BAD = 0;
		public static final int SIGNAL_MIDLE = 1;
		public static final int SIGNAL_GOOD = 2;

		void onVideoCallDebugTextChanged(String text);
		void onSignalLevelChanged(IVoIPCall call, int level);
	}

	public interface SecurityClassificationUpdatedHandler extends IBaseHandler {
		void onSecurityClassificationUpdated();
	}

	public interface SecurityClassificationIndicationFailedHandler extends IBaseHandler {
		void onSecurityClassificationIndicationFailed();
	}

	/**
	 * Declared without public, but members of an interface are implicitly public, so these are as
	 * visible as the other handlers.
	 */
	interface SecurityClassificationDisabledHandler extends IBaseHandler {
		void onSecurityClassificationDisabled();
	}

	interface InCallSecurityClassificationChangedHandler extends IBaseHandler {
		public void onInCallSecurityClassificationChanged(IVoIPCall call);
	}

	/**
	 * types uses the NETWORK codes 0 to 2, and names is a String array passed alongside it.
	 */
	public interface NetworkChangeHandler extends IBaseHandler {
		public static final int NETWORK_WIFI = 0;
		public static final int NETWORK_MOBILE = 1;
		public static final int NETWORK_OTHER = 2;
		void onNetworkAvailabilityChanged(int types[], String names[]);
	}

	public interface ConnectivityChangedHandler extends IBaseHandler {
		public void onConnectivityChanged(IVoIPClient client, boolean connected);
	}

	/**
	 * Codes 0 to 6 match IVoIPClient's BS_MWI values one for one.
	 */
	public interface MessageWaitingIndicationHandler extends IBaseHandler {
		public static final int MWI_VOICE_MESSAGE = 0;
		public static final int MWI_VIDEO_MESSAGE = 1;
		public static final int MWI_FAX_MESSAGE = 2;
		public static final int MWI_PAGER_MESSAGE = 3;
		public static final int MWI_MULTIMEDIA_MESSAGE = 4;
		public static final int MWI_TEXT_MESSAGE = 5;
		public static final int MWI_UNKNOWN = 6;
		public void onMessageWaitingIndication(IVoIPClient client, int type, MWIMessagesInfo voicemailsInfo);
	}

}
