package com.belrito.android.common.calls.xsi;

/**
 * Events of the user's XSI calls for the call control screen. They may come off the UI thread.
 */
public interface XsiCallEventsListener {
    /**
     * The hold state of the current call changed, or a hold or resume request finished.
     */
    public void onHoldStateChanged(XsiCall call);

    /**
     * The calls changed; current is null when no call is left.
     */
    public void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

    /**
     * The current call's duration, once a second.
     */
    public void onTimeChanged(String clockTime);

    /**
     * The waiting call announced earlier is no longer waiting: answered, declined or gone.
     */
    public void onWaitingCallTerminated();
}
