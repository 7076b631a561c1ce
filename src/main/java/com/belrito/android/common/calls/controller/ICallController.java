/*
 * Main entry point the app uses for calling once CallingModule.init has built it: querying current
 * and background calls, reading XSI call settings and feature flags, placing, transferring or
 * conferencing calls from a chosen number, handling push notifications and tokens, and tracking
 * SIP connection and screen state. configure supplies logging info, feature flags, the call info
 * loader and the XSI request manager; updateConfiguration changes only the logging info and
 * feature flags, and deinit is the teardown counterpart.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.connection.ISipConnectionManager;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.receiver.ScreenStateListener;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

public interface ICallController
{
    /********************ACTIVE CALLS***************/

    boolean isCurrentCall(int callId);
    
    Call getCurrentCall();
    
    ArrayList<Call> getAllCalls();
    
    boolean hasBackgroundCalls();
    
    boolean hasBackgroundXsiCalls();
    
    /**
     * Looks a call up by the same int id that isCurrentCall and endCall take.
     */
    Call getCall(int callId);
    
    /** Presense **/
    
    boolean isCallPullEnabled();

    boolean isCallParkEnabled();
    
    boolean hasUCConfiguration();
    
    boolean isUvsVideoEnabled();

    boolean isUvsAudioEnabled();

    /**
     * Returns the XSI call settings.
     * 
     * @throws XsiException
     */
    CallSettingsData getCallSettingsData() throws XsiException;

    /**
     * Returns cachedCallSettingsData<br>
     * You probably want to call getCallSettingsData().
     */
    CallSettingsData getCachedCallSettingsData();

    /**
     * Takes a replacement XsiRequestManager, the same type that configure receives.
     */
    void recreateXsiManagers(XsiRequestManager xsiRequestManager);

    /******************** VIDEO **************************/
    
    boolean isVideoEnabled();

    boolean isTablet();
    
    /*
     * ScreenStateListener
     */
    
    void addScreenstateListener(ScreenStateListener screenstateListener);

    void removeScreenstateListener(ScreenStateListener screenStateListener);
    
    boolean isScreenOff();

    /******************** SIP **************************/
    
    ISipConnectionManager getSipConnectionManager();

    void setColorProvider(ColorProvider colorProvider);

    /**
     * The call type arrives here as a String, while each typed variant below takes only the
     * number.
     */
    void onNumberChosen(Activity activity, String newNumber, String callType);

    void onNumberChosenNewVideoCall(Activity activity, String number);

    void onNumberChosenNewVoiceCall(Activity activity, String number);

    void onNumberChosenConference(Activity activity, String number);

    void onNumberChosenTransferDirect(Activity activity, String number);

    void onNumberChosenTransferTalkFirst(Activity activity, String number);

    int getNewMissedCallsCount();

    void refreshPushToken();

    void setCommunicationEventsListener(CommunicationEventsListener callandMessagingNotificationController);

    void setLoggingInfo(boolean supportMessage, boolean hasFeatureChat, String equipementIdentifierForLogs, String serverInfo);

    boolean isSipConnected();
    
    boolean isSipActive();

    boolean isCurrentlyCalling();

    void notifyApplicationOnBackground();

    void removeCommunicationEventsListener(CommunicationEventsListener callandMessagingNotificationController);

    void endCall(int callId);

    boolean isNativeCallInProgress();
    
    boolean isAudioEnabled();

    /**
     * Returns the read-only ICallRequestMode view, which ChooserMode implements, so callers see
     * only its getters.
     */
    ICallRequestMode getChooserMode();

    int getVMCount();

    CallNotificationManager getAppNotificationManager();

    void unregisterPushToken();

    /**
     * Takes the push payload as string key-value pairs and returns a boolean result.
     */
    boolean onNewPushNotification(HashMap<String, String> data);

    boolean isTestCall(String newNumber);
    
    void sendDTMF(char dtmf);
    
    /**
     * The last parameter is a Class object, as it also is in configureLiveMeeting of
     * ILiveMeetingCallController.
     */
    void configure(String logInfo, boolean supportMessage, boolean hasFeatureChat, boolean tapToPull, boolean tapToPark, boolean uvsVideoEnabled, boolean uvsAudioEnabled, ICallInfoLoader callInfoLoader, XsiRequestManager xsiRequestManager, Class<?> class1);
    
    void updateConfiguration(String logInfo, boolean supportMessage, boolean hasFeatureChat, boolean tapToPull, boolean tapToPark);
    
    void deinit();
}
