/*
 * Notified when the set of calls changes or a call ends.
 */
package com.belrito.android.common.calls.controller;

public interface CommunicationEventsListener
{
    public void onCallsUpdated();
    
    public void onCallEnded();

}
