/*
 * Callbacks for the active-calls screen: refresh the call list, show or hide the dialpad and chat
 * tabs, and react to ended calls and to Bluetooth answer or decline.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

public interface ActiveCallsUpdateListener
{
    void updateCurrentCalls();
    
    void showDialpadTab();
    
    void hideDialpadTab();
    
    void showChatTab();
    
    void onCallInfoUpdated(Call currentCall);
    
    void onIncomingCallTerminated();
    
    void onWaitingCallTerminated();

    void onAnswerCallViaBluetooth();

    void onDeclineCallViaBluetooth();
}
