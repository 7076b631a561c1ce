/*
 * Stands in for the native engine: the SIP engine's side of a call, behind the natives of
 * BSVoIPCall (the maker's VoIP library, which does not exist here). It keeps the call's state, its
 * video and its recording, and reports every result through the engine of its client
 * (ShadowBSVoIPClient), from the engine's event thread. Listed in src/test/resources/robolectric.properties.
 */
package com.belrito.voipclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BSVoIPCall.class)
public class ShadowBSVoIPCall {

    private static final String DTMF_SYMBOLS = "0123456789*#ABCD";

    @RealObject
    BSVoIPCall m_call;
    ShadowBSVoIPClient m_engine;
    URI m_uri;
    boolean m_outgoing;
    volatile int m_state = IVoIPCall.BS_CALL_STATE_INVALID;
    private volatile boolean m_mutedAudio;
    /** Whether the call's video is on. */
    volatile boolean m_video;
    /** Whether the remote party offers video: a call that comes in with video, or an invite. */
    volatile boolean m_videoOffered;
    /** Whether the video comes from the front camera; swapCamera turns to the other one. */
    volatile boolean m_frontCamera = true;
    /** The DTMF symbols the remote party has received, in order. */
    final StringBuffer m_receivedDtmf = new StringBuffer();
    /** Where a blind transfer has sent the remote party. */
    volatile URI m_transferredTo;
    /** The call's recording: RECORDING_STOPPED, RECORDING_STARTED or RECORDING_PAUSED. */
    private volatile int m_recordingState = RECORDING_STOPPED;

    /** States of getCallRecordingState: 0 to 2 mean stopped. */
    private static final int RECORDING_STOPPED = 2;
    private static final int RECORDING_STARTED = 3;
    private static final int RECORDING_PAUSED = 4;

    synchronized boolean moveState(int from, int to) {
        if (m_state != from) {
            return false;
        }
        m_state = to;
        return true;
    }

    /** Closes the call; returns the state it had. */
    synchronized int closeState() {
        int previous = m_state;
        m_state = IVoIPCall.BS_CALL_STATE_CLOSED;
        return previous;
    }

    @Implementation
    protected URI callUri() {
        return m_uri;
    }

    @Implementation
    protected int getCallState() {
        return m_state;
    }

    /**
     * Answers an incoming call that is ringing, or the remote party's invite to add video to a call
     * that is up. With 1, video starts if the remote party offers it; with 0, the answer is audio.
     */
    @Implementation
    protected boolean acceptCall(int videoEnabled) {
        boolean video = videoEnabled == 1 && m_videoOffered;
        if (m_videoOffered && m_state == IVoIPCall.BS_CALL_STATE_OPEN) { // the invite to add video
            m_videoOffered = false;
            return !video || startVideo();
        }
        if (m_outgoing || !moveState(IVoIPCall.BS_CALL_STATE_PENDING, IVoIPCall.BS_CALL_STATE_OPEN)) {
            return false;
        }
        m_videoOffered = false;
        m_engine.raise("onStopRing", m_engine.m_client);
        m_engine.raise("onIncomingCallAccepted", m_call);
        m_engine.raise("onCallStarted", m_call);
        m_engine.raise("onInCallRecordingStateChanged", m_call); // not recording yet
        m_engine.reportSecurityLevel(m_call);
        return !video || startVideo();
    }

    /** Turns the call's video on; the engine shows it in the call's views. */
    boolean startVideo() {
        m_video = true;
        m_engine.showVideo(m_call);
        return true;
    }

    /** Turns the call's video off and reports it; false if it is off. */
    synchronized boolean stopVideo() {
        if (!m_video) {
            return false;
        }
        m_video = false;
        m_engine.raise("onIncomingVideoStreamStopped", m_call);
        m_engine.raise("onDowngradedToAudio", m_call);
        return true;
    }

    @Implementation
    protected boolean isStartedVideo() {
        return m_video;
    }

    /** The remote party accepts video at once: the call becomes a video call. */
    @Implementation
    protected synchronized boolean upgradeCallToVideo() {
        if (m_state != IVoIPCall.BS_CALL_STATE_OPEN || m_video) {
            return false;
        }
        m_engine.raise("onUpgradedToVideo", m_call);
        return startVideo();
    }

    @Implementation
    protected boolean downgradeCallToAudio() {
        return m_engine != null && stopVideo();
    }

    @Implementation
    protected boolean swapCamera() {
        if (m_video) {
            m_frontCamera = !m_frontCamera;
        }
        return m_video;
    }

    @Implementation
    protected boolean rotateCamera(int rotation) {
        return m_video;
    }

    @Implementation
    protected boolean muteVideo() {
        return m_video;
    }

    @Implementation
    protected boolean unmuteVideo() {
        return m_video;
    }

    /** Declines an incoming call that is ringing; the app has dropped it already. */
    @Implementation
    protected boolean rejectCallWithReason(int reason) {
        if (m_outgoing || !moveState(IVoIPCall.BS_CALL_STATE_PENDING, IVoIPCall.BS_CALL_STATE_CLOSED)) {
            return false;
        }
        m_engine.forget(m_call);
        m_engine.raise("onStopRing", m_engine.m_client);
        return true;
    }

    @Implementation
    protected boolean endCall() {
        if (m_state == IVoIPCall.BS_CALL_STATE_CLOSED || m_engine == null) {
            return false;
        }
        m_engine.close(m_call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        return true;
    }

    /**
     * The hold completes on the event thread. BSVoIPCall.onCallHoldStatus waits for the lock
     * holdCall keeps until this native has returned.
     */
    @Implementation
    protected boolean holdCallNative() {
        if (m_state != IVoIPCall.BS_CALL_STATE_OPEN) {
            return false;
        }
        ShadowBSVoIPClient.post(new Runnable() {
            @Override
            public void run() {
                boolean held = moveState(IVoIPCall.BS_CALL_STATE_OPEN, IVoIPCall.BS_CALL_STATE_ON_HOLD);
                m_call.onCallHoldStatus(held);
                m_engine.raiseNow("onCallHoldStatus", m_call, held);
            }
        });
        return true;
    }

    @Implementation
    protected boolean resumeCallNative() {
        if (m_state != IVoIPCall.BS_CALL_STATE_ON_HOLD) {
            return false;
        }
        ShadowBSVoIPClient.post(new Runnable() {
            @Override
            public void run() {
                boolean resumed = moveState(IVoIPCall.BS_CALL_STATE_ON_HOLD, IVoIPCall.BS_CALL_STATE_OPEN);
                m_call.onCallResumeStatus(resumed);
                m_engine.raiseNow("onCallResumeStatus", m_call, resumed);
            }
        });
        return true;
    }

    /** The user's level; "" without security classification. */
    @Implementation
    protected String getSecurityLevel() {
        return m_engine == null ? "" : m_engine.securityLevel();
    }

    @Implementation
    protected boolean isHeld() {
        return m_state == IVoIPCall.BS_CALL_STATE_ON_HOLD;
    }

    @Implementation
    protected boolean muteAudio() {
        return setMutedAudio(true);
    }

    @Implementation
    protected boolean unmuteAudio() {
        return setMutedAudio(false);
    }

    private boolean setMutedAudio(boolean muted) {
        if (m_state == IVoIPCall.BS_CALL_STATE_CLOSED || m_engine == null) {
            return false;
        }
        m_mutedAudio = muted;
        return true;
    }

    @Implementation
    protected boolean isMutedAudio() {
        return m_mutedAudio;
    }

    /** The symbol goes to the remote party of an answered call. */
    @Implementation
    protected boolean sendDtmfSymbol(char symbol) {
        if (m_state != IVoIPCall.BS_CALL_STATE_OPEN || DTMF_SYMBOLS.indexOf(Character.toUpperCase(symbol)) < 0) {
            return false;
        }
        m_receivedDtmf.append(Character.toUpperCase(symbol));
        return true;
    }

    /** Blind transfer: the remote party is sent on to the URI and this call ends. */
    @Implementation
    protected boolean transferCallToUri(URI uri) {
        if (uri == null || m_engine == null || !m_engine.isActive(m_call)) {
            return false;
        }
        m_transferredTo = uri;
        m_engine.raise("voipCallHasBeenTransferred", m_call);
        m_engine.close(m_call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        return true;
    }

    /** Attended transfer: the two remote parties are joined and both calls end. */
    @Implementation
    protected boolean transferCallToCall(IVoIPCall call) {
        if (m_engine == null || !m_engine.isActive(m_call)) {
            return false;
        }
        if (!m_engine.isActive(call) || call == m_call) {
            m_engine.raise("voipCallHasNotBeenTransferred", m_call);
            return true;
        }
        m_engine.raise("voipCallHasBeenTransferred", m_call);
        m_engine.close(m_call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        m_engine.close((BSVoIPCall) call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
        return true;
    }

    @Implementation
    protected boolean startCallRecording() {
        return record(RECORDING_STOPPED, RECORDING_STARTED);
    }

    @Implementation
    protected boolean pauseCallRecording() {
        return record(RECORDING_STARTED, RECORDING_PAUSED);
    }

    @Implementation
    protected boolean resumeCallRecording() {
        return record(RECORDING_PAUSED, RECORDING_STARTED);
    }

    @Implementation
    protected boolean stopCallRecording() {
        return record(RECORDING_STARTED, RECORDING_STOPPED) || record(RECORDING_PAUSED, RECORDING_STOPPED);
    }

    @Implementation
    protected int getCallRecordingState() {
        return m_recordingState;
    }

    /** Moves the recording of a call that is up on; the new state is reported after the native returns. */
    private synchronized boolean record(int from, int to) {
        if (m_state == IVoIPCall.BS_CALL_STATE_CLOSED || m_engine == null || m_recordingState != from) {
            return false;
        }
        m_recordingState = to;
        m_engine.raise("onInCallRecordingStateChanged", m_call);
        return true;
    }
}
