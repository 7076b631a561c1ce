/*
 * Java side of one call: an int call ID plus a native handle, with almost every operation
 * implemented natively. Java coordinates hold and resume, which complete asynchronously.
 * Completion handlers gather in one shared list, and the m_holding and m_resuming flags let only
 * one of the two be in flight. The native side reports the outcome through onCallHoldStatus or
 * onCallResumeStatus, which drain the list. These methods synchronize on the call object, so list
 * and flags change under one lock.
 */
package com.belrito.voipclient;

import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Object of this class represents an ongoing call.
 */
class BSVoIPCall implements IVoIPCall
{
    /**
     * Only the ID is set; m_handle is not assigned by Java, so isValid depends on the native side
     * setting it.
     */
    public BSVoIPCall(int callID)
    {
        m_callID = callID;
    }

    /**
     * Temp placeholder for hold.
     * To support multiple callbacks as needed.
     */
    private List<HoldResumeFinish> m_holdResumeCompletionBlockArr = new ArrayList<IVoIPCall.HoldResumeFinish>();
    /**
     * True from a successful holdCallNative until onCallHoldStatus; while set, holdCall only
     * queues its handler and resumeCall fails at once.
     */
    private boolean m_holding = false;
    /**
     * Mirror of m_holding for resume; while set, holdCall fails with 2 and resumeCall only queues.
     */
    private boolean m_resuming = false;

    public int getCallID()
    {
        return m_callID;
    }

    public boolean isValid()
    {
        return (m_handle != 0);
    }

    /**
     * Plain storage for callers; nothing in this class reads the holders or ratios except their
     * getters.
     */
    private RelativeLayout m_localViewHolder;
    private RelativeLayout m_remoteViewHolder;
    
    /** Local holder */
    @Override
    public RelativeLayout getLocalViewHolder() {
        return m_localViewHolder;
    }
    public void setLocalViewHolder(RelativeLayout localViewHolder) {
        this.m_localViewHolder = localViewHolder;
    }
    /** Remote holder */
    @Override
    public RelativeLayout getRemoteViewHolder() {
        return m_remoteViewHolder;
    }
    public void setRemoteViewHolder(RelativeLayout remoteViewHolder) {
        this.m_remoteViewHolder = remoteViewHolder;
    }

    private float m_localRatio = 1;
    private float m_remoteRatio = 1;

    public float getLocalRatio() {
        return m_localRatio;
    }
    public void setLocalRatio(float localRatio) {
        this.m_localRatio = localRatio;
    }
    public float getRemoteRatio() {
        return m_remoteRatio;
    }
    public void setRemoteRatio(float remoteRatio) {
        this.m_remoteRatio = remoteRatio;
    }

    public native URI callUri();
    
    public Date getCallStartTime()
    {
        // Native time is in whole seconds, converted to milliseconds as a long, e.g. 1500 becomes
        // new Date(1500000). A value of 0 means no start time and yields null.
        long secsSinceEpoch = getCallStartTimeAsSecsFromEpoch();
        return secsSinceEpoch !=0 ? new Date(secsSinceEpoch * 1000) : null;
    }
    
    public boolean rejectCall()
    {
        return rejectCallWithReason(0);
    }
    
    // Completion codes: 0 - success, 1 - already in the requested state, 2 - failure
    public synchronized boolean holdCall(HoldResumeFinish completionHandler)
    {
        // A resume in flight blocks hold: the handler gets 2 at once and is not queued.
        if (m_resuming) {
            if (completionHandler != null) {
                completionHandler.Complete(2);
            }
            return false;
        }
        // A null handler is allowed, and a handler passed repeatedly is queued only once.
        if (completionHandler != null && !m_holdResumeCompletionBlockArr.contains(completionHandler))
            m_holdResumeCompletionBlockArr.add(completionHandler);
        if (m_holding) {
            // Already in the operation queue, no need to revisit.
            return true;
        }
        // Already held: every queued handler, including ones from earlier calls, gets 1
        // synchronously on the caller's thread while the lock is held.
        if (isHeld())
        {
            for (HoldResumeFinish cb : m_holdResumeCompletionBlockArr) {
                cb.Complete(1);
            }
            m_holdResumeCompletionBlockArr.clear();
            return true;
        }
        // If the native hold does not start, all queued handlers get 2 synchronously, the list
        // empties and m_holding stays false.
        if (!holdCallNative()) {
            for (HoldResumeFinish cb : m_holdResumeCompletionBlockArr) {
                cb.Complete(2);
            }
            m_holdResumeCompletionBlockArr.clear();
            return false;
        }
        m_holding = true;
        return true;
    }

    /* package protected */synchronized void onCallHoldStatus(final boolean success) {
        // Each handler is posted to BSVoIPClient's handler rather than run under this lock. The
        // posted task captures its own handler reference, so clearing the list afterwards does not
        // affect it. Success maps to 0 and failure to 2.
        for (final HoldResumeFinish cb : m_holdResumeCompletionBlockArr) {
            BSVoIPClient.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    cb.Complete(success == true ? 0 : 2);
                }
            });
        }
        m_holdResumeCompletionBlockArr.clear();
        // Clearing the flag lets the next hold or resume start.
        m_holding = false;
    }
    
    public synchronized boolean resumeCall(HoldResumeFinish completionHandler)
    {
        if (m_holding) {
            if (completionHandler != null) {
                completionHandler.Complete(2);
            }
            return false;
        }
        if (completionHandler != null && !m_holdResumeCompletionBlockArr.contains(completionHandler))
            m_holdResumeCompletionBlockArr.add(completionHandler);
        if (m_resuming) {
            // Already in the operation queue, no need to revisit.
            return true;
        }
        // A call that is not held needs no resume, so queued handlers get 1.
        if (!isHeld()) {
            for (HoldResumeFinish cb : m_holdResumeCompletionBlockArr) {
                cb.Complete(1);
            }
            m_holdResumeCompletionBlockArr.clear();
            return true;
        }
        // If the native resume does not start, all queued handlers get 2 and m_resuming stays
        // false.
        if (!resumeCallNative()) {
            for (HoldResumeFinish cb : m_holdResumeCompletionBlockArr) {
                cb.Complete(2);
            }
            m_holdResumeCompletionBlockArr.clear();
            return false;
        }
        m_resuming = true;
        return true;
    }
    
    /* package protected */synchronized void onCallResumeStatus(final boolean success) {
        for (final HoldResumeFinish cb : m_holdResumeCompletionBlockArr) {
            BSVoIPClient.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    cb.Complete(success == true ? 0 : 2);
                }
            });
        }
        m_holdResumeCompletionBlockArr.clear();
        m_resuming = false;
    }
    
    
    private native boolean holdCallNative();
    private native boolean resumeCallNative();
    
    public native boolean muteAudio();
    public native boolean muteVideo();
    public native boolean unmuteAudio();
    public native boolean unmuteVideo();
    public native boolean sendDtmfSymbol(char symbol);
    public native boolean downgradeCallToAudio();
    public native boolean upgradeCallToVideo();
    public native boolean transferCallToCall(IVoIPCall call);
    public native boolean transferCallToUri(URI uri);
    public native long    getCallDuration();
    private native long    getCallStartTimeAsSecsFromEpoch();
    public native int     getCallState();
    public native int     getCallType();
    public native String  getSecurityLevel();
    public native boolean isHeld();
    public native boolean isHeldByTheRemote();
    public native boolean isMutedAudio();
    public native boolean isMutedVideo();
    public native boolean isOutgoingCall();
    public native boolean isStartedVideo();
    public native boolean endCall();

    //API for work with the remote renderer
    public native boolean holdRemoteRenderer();
    public native boolean unholdRemoteRenderer();
    public native boolean isHeldRemoteRenderer();

    //API for work with the local renderer
    public native boolean holdLocalRenderer();
    public native boolean unholdLocalRenderer();
    public native boolean isHeldLocalRenderer();

    //API for switching and rotating the camera
    public native boolean swapCamera();
    public native boolean rotateCamera(int angle);

    public native boolean acceptCall(int video_enabled);
    public native boolean rejectCallWithReason(int reason);

    private int m_callID;
	/**
	 * Read by isValid; no Java code here assigns it.
	 */
	private long m_handle;

    /**
     * Starts recording of the call.
     *
     * @return          Returns true if recording started.
     */
    public native boolean startCallRecording();

    /**
     * Stops recording of the call.
     *
     * @return          Returns true if recording stopped.
     */
    public native boolean stopCallRecording();

    /**
     * Pauses recording of the call.
     *
     * @return          Returns true if recording paused.
     */
    public native boolean pauseCallRecording();

    /**
     * Resumes recording of the call.
     *
     * @return          Returns true if recording resumed.
     */
    public native boolean resumeCallRecording();

    /** Call recording state
     *
     * @return          Returns the current recording state of the call
     */
    public native int getCallRecordingState();

    /** Call recording mode
     *
     * @return          Returns the recording mode of the call
     */
    public native int getCallRecordingMode();
}
