/*
 * Defines the contract for one audio or video call: answering or refusing it, switching media,
 * attaching video views, muting, hold and resume, transfer, DTMF tones, recording and state
 * queries. Its int constants are grouped by name prefix. Each group starts at 0, and the INVALID
 * markers are -1. Hold and resume take a HoldResumeFinish callback as well as returning a boolean.
 */
package com.belrito.voipclient;

import android.widget.RelativeLayout;

import java.util.Date;

public interface IVoIPCall {

	/**
	 * Passed to holdCall and resumeCall; Complete receives an int status rather than a boolean.
	 */
	interface HoldResumeFinish {
		public void  Complete(int status);
	}

	/**
	 * Negative sentinel for call IDs, the same -1 used by the INVALID type and state constants.
	 */
	public static final int INVALID_CALL_ID = -1;
	public static final int BS_CALL_TYPE_AUDIO = 0;
	public static final int BS_CALL_TYPE_VIDEO = 1;
	public static final int BS_CALL_TYPE_INVALID = -1;
	public static final int BS_CALL_STATE_PENDING = 0;
	public static final int BS_CALL_STATE_CLOSED = 1;
	public static final int BS_CALL_STATE_OPEN = 2;
	public static final int BS_CALL_STATE_ON_HOLD = 3;
	public static final int BS_CALL_STATE_ON_HOLD_BY_PEER = 4;
	public static final int BS_CALL_STATE_INVALID = -1;
    /**
     * Accept modes 0 and 1; acceptCall takes its mode as a plain int, so nothing in the type
     * system restricts it to these two.
     */
    public static final int BS_CALL_ACCEPT_AUDIO_ONLY = 0;
    public static final int BS_CALL_ACCEPT_AS_REQUESTED = 1;
    public final static int BS_CALL_RECORDING_STATE_NONE = 0;
    public final static int BS_CALL_RECORDING_STATE_ERROR = 1;
    public final static int BS_CALL_RECORDING_STATE_STOPPED = 2;
    public final static int BS_CALL_RECORDING_STATE_STARTED = 3;
    public final static int BS_CALL_RECORDING_STATE_PAUSED = 4;
    public final static int BS_STATUS_SUCCESS = 0;
    public final static int BS_STATUS_SUCCESS_ALREADY_DONE = 1;
    public final static int BS_STATUS_FAILED = 2;
    /**
     * BS_REASON_USE_CONFIG is 0, the same value as BS_REASON_UNKNOWN below. BS_REASON_TERMINATE is
     * 1, the same as BS_REASON_TERMINATED. The number alone cannot tell either pair apart, and the
     * two members of a pair cannot both be case labels in one switch.
     */
    public final static int BS_REASON_USE_CONFIG = 0;
	public final static int BS_REASON_TERMINATE = 1;
	public final static int BS_REASON_DECLINE = 2;
	public final static int BS_REASON_OUTGOING_CALL_BUSY_HERE = 3;
	public final static int BS_REASON_COMPLETED_ELSEWHERE = 4;
	public final static int BS_REASON_RING_SPLASH = 5;
	public final static int BS_REASON_HANDOVER = 6;
    public static final int BS_REASON_UNKNOWN = 0;
    public static final int BS_REASON_TERMINATED = 1;
    /**
     * Rotation codes are quarter-turn indices, not degrees: 90 degrees is 1 and 270 degrees is 3.
     */
    public static final int BS_CAMERA_ROTATION_0 = 0;
    public static final int BS_CAMERA_ROTATION_90 = 1;
    public static final int BS_CAMERA_ROTATION_180 = 2;
    public static final int BS_CAMERA_ROTATION_270 = 3;

	boolean acceptCall(int mode);
	boolean rejectCall();
	boolean rejectCallWithReason(int reason);
	
	/**
	 * Downgrades the call to an audio-only call.
	 */
	boolean downgradeCallToAudio();
	
	/**
	 * Upgrades the call to a video call.
	 */
	boolean upgradeCallToVideo();
	
	/**
	 * Video for each side is drawn into a RelativeLayout supplied by the caller. The ratio getters
	 * give one float per side, and VideoRatioChangedHandler reports changes with an isRemote flag.
	 */
	RelativeLayout getLocalViewHolder();
	RelativeLayout getRemoteViewHolder();
	void setLocalViewHolder(RelativeLayout viewHolder);
	void setRemoteViewHolder(RelativeLayout viewHolder);
	float getRemoteRatio();
	float getLocalRatio();

	boolean swapCamera();
	boolean rotateCamera(int rotation);

	boolean muteAudio();
	boolean unmuteAudio();
	boolean isMutedAudio();

	boolean muteVideo();
	boolean unmuteVideo();
	boolean isMutedVideo();
	boolean isStartedVideo();

	/**
	 * Renderer hold acts on the local or the remote view separately and has its own queries, apart
	 * from the call-level isHeld.
	 */
	public boolean holdLocalRenderer();
	public boolean unholdLocalRenderer();
	public boolean isHeldLocalRenderer();

	public boolean holdRemoteRenderer();
	public boolean unholdRemoteRenderer();
	public boolean isHeldRemoteRenderer();


	
	boolean isHeld();
	boolean holdCall(HoldResumeFinish holdResumeFinish);
	boolean resumeCall(HoldResumeFinish holdResumeFinish);
	
	boolean isHeldByTheRemote();

	boolean isOutgoingCall();
	boolean isValid();

	boolean endCall();
	/**
	 * A transfer target can be a URI or another IVoIPCall; IVoIPDelegate.TransferHandler has one
	 * callback for success and one for failure.
	 */
	boolean transferCallToUri(URI uri);
	boolean transferCallToCall(IVoIPCall call);

	boolean sendDtmfSymbol(char symbol);

	URI callUri();

	public int getCallID();
	public int getCallState();
	public int getCallType();
	public Date getCallStartTime();
	/**
	 * Returns the call duration.
	 */
	public long getCallDuration();

    public boolean startCallRecording();
    public boolean pauseCallRecording();
    public boolean resumeCallRecording();
    public boolean stopCallRecording();
    /**
     * Returns one of the BS_CALL_RECORDING_STATE_x values.
     */
    public int getCallRecordingState();
    public int getCallRecordingMode();

    public String getSecurityLevel();

}
