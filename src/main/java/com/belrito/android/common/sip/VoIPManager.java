/*
 * Wraps one VoIP client created by VoIPFactory and acts as the handler for every delegate callback
 * it raises, turning app commands into client or per-call operations and forwarding client events
 * to the managers reached through CallController. The constructor starts a private looper thread
 * and creates the delegate with that thread's Looper, then registers this object on it. init must
 * run before sign-in and call-control methods; many of them dereference voipClient directly, while
 * others return false or null when no client exists. unload releases the client and clears the
 * reference. The only other mutable state is a handover flag driven by the handover callbacks.
 */
package com.belrito.android.common.sip;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.utils.Log;
import com.belrito.voipclient.BSVoIPConfig;
import com.belrito.voipclient.IExternalStorage;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.voipclient.IVoIPDelegate;
import com.belrito.voipclient.MWIMessagesInfo;
import com.belrito.voipclient.URI;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiSettings;

import java.util.HashMap;

/**
 * Implements every handler interface the delegate offers, so the single registerHandler(this) call
 * in the constructor subscribes this instance to all of these event groups at once.
 */
public class VoIPManager implements IVoIPDelegate.CallReceivedHandler, IVoIPDelegate.CallHandoverHandler,
                                    IVoIPDelegate.UpgradeToVideoRequestedHandler, IVoIPDelegate.SecurityClassificationIndicationFailedHandler,
                                    IVoIPDelegate.AllSignInOutHandler, IVoIPDelegate.ConnectivityChangedHandler,
                                    IVoIPDelegate.MessageWaitingIndicationHandler, IVoIPDelegate.CallClosedHandler,
                                    IVoIPDelegate.ConferenceHandler, IVoIPDelegate.MissedCallHandler,
                                    IVoIPDelegate.EarlyMediaHandler, IVoIPDelegate.CallInfoUpdatedHandler,
                                    IVoIPDelegate.DebugHandler, IVoIPDelegate.CallHasBeenHeldByTheOtherSideHandler,
                                    IVoIPDelegate.CallHasBeenResumedByTheOtherSideHandler, IVoIPDelegate.UpgradedToVideoHandler,
                                    IVoIPDelegate.DowngradedToAudioHandler, IVoIPDelegate.TransferHandler,
                                    IVoIPDelegate.VideoRatioChangedHandler, IVoIPDelegate.CallStartedHandler,
                                    IVoIPDelegate.IncomingVideoStreamHandler, IVoIPDelegate.RingBackHandler,
                                    IVoIPDelegate.RingHandler, IVoIPDelegate.NetworkChangeHandler,
                                    IVoIPDelegate.InCallRecordingStateChangedHandler, IVoIPDelegate.CallRecordingModeChangedHandler,
                                    IVoIPDelegate.InCallSecurityClassificationChangedHandler,
                                    IVoIPDelegate.SecurityClassificationUpdatedHandler,
									IVoIPDelegate.SecurityClassificationDisabledHandler {

    private static final String     TAG                     = "VoIPManager";

    // Storage the VoIP client uses to persist opaque data, backed by the app preference manager;
    // the same instance is passed to every client that init creates.
    private static final IExternalStorage EXTERNAL_STORAGE  = new IExternalStorage() {
        @Override
        public boolean storeData(String key, byte[] data) {
            boolean result = true;
            try {
                // Bytes are stored as a String built with the platform default charset, and
                // restoreData turns them back with getBytes, so the round trip relies on that
                // charset decoding the data losslessly.
                CallController.getInstance().getPreferenceManager().storePreference(key, new String(data));
            } catch (Exception e) {
                // Any failure, including one thrown while reaching the preference manager, is
                // reported to the client as false rather than propagated.
                result = false;
            }
            return result;
        }

        @Override
        public byte[] restoreData(String key) {
            // Passes an empty default for keys with no stored value; unlike storeData, exceptions
            // here are not caught and reach the caller.
            return CallController.getInstance().getPreferenceManager().getPreference(key, "").getBytes();
        }
    };

    // Null until init succeeds, and reset to null by unload; init replaces it, releasing the
    // previous client first.
    private IVoIPClient             voipClient;
    private IVoIPDelegate           voipDelegate;
    // Set true by onCallHandoverStarted and false by onCallHandoverCompleted regardless of
    // success; only isCallHandoverInProgress reads it.
    private boolean                 isHandoverInProgress    = false;
    // Owns the Looper the delegate is created with; it is started once in the constructor and
    // never stopped here.
    private LooperThread            looperThread            = new LooperThread("VoIPManagerLooperThread");

    public VoIPManager(){
        // The thread must be started before getLooper, because getLooper blocks until run() has
        // prepared and published the Looper and would wait forever otherwise.
        looperThread.start();
        voipDelegate = VoIPFactory.createDelegate(looperThread.getLooper());
        // Registers this object as the handler for all the delegate interfaces it implements.
        voipDelegate.registerHandler(this);
    }

    // Only connection state 2 counts as connected; every other state, and having no client at all,
    // gives false.
    public boolean isSipConnected()
    {
        boolean result = false;
        if (voipClient != null)
        {
            int conState = voipClient.getConnectionState();
            if (conState == 2)
            {
                result = true;
            }
            else
            {
                result = false;
            }
            Log.d(TAG, "[reconnectSip] isSipConnected " + result + " conState " + conState);
        }
        return result;
    }

    // Each FAC getter asks the client for the code by its service name and returns null when no
    // client has been created.
    public String getFacPNRetrieve()
    {
        return voipClient != null ? voipClient.getFACNumber("Push Notification Retrieval") : null;
    }


    public String getFacCallPull()
    {
        return voipClient != null ? voipClient.getFACNumber("Call Retrieve") : null;
    }

    public String getFacCallPark()
    {
        return voipClient != null ? voipClient.getFACNumber("Call Park") : null;
    }

    public String getFacCallRetrieve()
    {
        return voipClient != null ? voipClient.getFACNumber("Call Park Retrieve") : null;
    }

    // Pushes a rebuilt configuration into the existing client without recreating it. If init has
    // not run, the null client throws, and that exception is caught and logged like any other
    // failure.
    public void updateConfig(String configXml, String userAgent, String deviceLinePort)
    {
        try
        {
            XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
            BSVoIPConfig config = new BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiConfig);
            voipClient.updateConfig(config);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Can't intit sip with new config", e);
        }
    }
    // Creates a fresh client from the given configuration and hands it the server certificate and
    // password. It returns false when any step throws, after logging the error; the sign-in itself
    // happens later in connectSip.
    public boolean init(String configXml, String userAgent, String deviceLinePort)
    {
        boolean result = true;
        try
        {
            XsiSettings xsiConfig = XsiCallManager.createXsiSettings();
            BSVoIPConfig voipConfig = new BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiConfig);
            // The push setting is read from the parsed configuration and passed to the factory
            // separately, alongside the config object itself.
            boolean useVoIPPush = voipConfig.isVoIPPushNotificationsEnabled();
            if (voipClient != null)
            {
                // The old client is released before the new one is built, so two clients are never
                // active for the same delegate.
                voipClient.release();
            }
            voipClient = VoIPFactory.createVoIPClient(voipConfig, useVoIPPush, voipDelegate, EXTERNAL_STORAGE);
            // Certificate and password are applied after creation, so they must be set on every
            // newly created client rather than once.
            voipClient.setServerCertificate(CallController.getInstance().getServerCertificate());
            voipClient.setServerCertificatePassword(CallController.getInstance().getServerCertificatePassword());
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
            result = false;
        }
        Log.d(TAG, "[reconnectSip] initSip " + result);
        return result;
    }

    // Returns whatever signIn reports, or false without a client; the final outcome also arrives
    // asynchronously through onSignIn or onSignInFailed.
    public boolean connectSip()
    {
        boolean result = false;
        if (voipClient != null)
        {
            result = voipClient.signIn();
        }
        Log.d(TAG, "[reconnectSip] connectSip " + result);
        return result;
    }

    // Signs in again only when the client is in none of states 4, 2 or 1; for example, state 0 or
    // 3 triggers signIn, while state 2, the connected state per isSipConnected, leaves the client
    // alone. Without a client nothing happens.
    public void reconnectSip()
    {
        if (voipClient != null)
        {
            int conState = voipClient.getConnectionState();
            if (conState != 4
                    && conState != 2
                    && conState != 1)
            {
                voipClient.signIn();
            }
        }
    }

    // Safe to call repeatedly: a second call finds voipClient null and does nothing.
    public void unload()
    {
        if (voipClient != null)
        {
            voipClient.release();
            voipClient = null;
        }
    }
    public boolean disconnectSip()
    {
        boolean result = false;
        if (voipClient != null)
        {
            result = voipClient.signOut();
        }
        return result;
    }

    // Hands the push payload to the client, which decides whether it concerns it; false is
    // returned when there is no client.
    public boolean onPushNotification(HashMap<String, String> data)
    {
        boolean result = false;
        if (voipClient != null)
        {
            result = voipClient.handlePushNotification(data);
        }
        return result;
    }

    /**
     * Delegate callbacks
     */
    @Override
    public void onCallReceived(IVoIPCall call, boolean isVideo) {
        // Incoming calls are passed on as the call object itself, while most other call callbacks
        // below forward only the numeric call ID.
        CallController.getInstance().getSipCallManager().onIncomingCall(call, isVideo);
    }

    @Override
    public void onUpgradeToVideoRequested(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onVideoInvite(call.getCallID());
    }

    @Override
    public void onUpgradedToVideo(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onUpgradeToVideoAccepted(call.getCallID());
    }

    @Override
    public void onDowngradedToAudio(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onDowngradeToAudio(call.getCallID());
    }

    @Override
    public void onVideoRatioChanged(IVoIPCall call, boolean isLocal, float ratio) {
        // isLocal selects which view's aspect ratio the call manager updates, local preview or
        // remote video.
        if (isLocal) {
            CallController.getInstance().getSipCallManager().setLocalVideoViewAspectRatio(ratio);
        } else {
            CallController.getInstance().getSipCallManager().setRemoteVideoViewAspectRatio(ratio);
        }
    }

    @Override
    public void onCallHandoverStarted(IVoIPClient client) {
        // The flag is raised before the call manager is told, so code it triggers already sees
        // isCallHandoverInProgress as true.
        isHandoverInProgress = true;
        CallController.getInstance().getSipCallManager().onCallHandoverStarted();
    }

    @Override
    public void onCallHandoverCompleted(IVoIPClient iVoIPClient, boolean success) {
        // Cleared on both success and failure, so a failed handover does not leave the flag set.
        isHandoverInProgress = false;
        CallController.getInstance().getSipCallManager().onCallHandoverCompleted(success);
    }

    @Override
    public void onCallHasBeenHeldByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteHold(call.getCallID());
    }

    @Override
    public void onCallHasBeenResumedByTheOtherSide(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onRemoteResume(call.getCallID());
    }

    @Override
    public void onIncomingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onIncomingCallAccepted(call);
    }

    @Override
    public void onOutgoingCallAccepted(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onOutgoingCallAccepted(call);
    }

    // Intentionally does nothing when a call starts; call setup is tracked through the accepted
    // callbacks instead.
    @Override
    public void onCallStarted(IVoIPCall call) {

    }

    // Only message type 0 is acted on, and only the count of new messages is forwarded; other
    // message types are ignored.
    @Override
    public void onMessageWaitingIndication(IVoIPClient client, int messageType, MWIMessagesInfo messagesInfo) {
        // type 0: voice mail
        if (messageType == 0)
        {
            CallController.getInstance().notifyVoiceMailMessageCountChanged(messagesInfo.newMessages);
        }
    }

    // Maps the close reason code onto call manager events: 0 and 1 both count as a normal
    // termination, 2 rejected, 3 busy, 4 completed elsewhere, 5 ring splash. Any other code
    // reaches no manager at all, so the call manager gets no close event for it.
    @Override
    public void onCallClosed(IVoIPCall call, int closeReason) {
        switch (closeReason)
        {
            case 0:
            case 1:
                CallController.getInstance().getSipCallManager().onCallTerminated(call.getCallID());
                break;
            case 2:
                CallController.getInstance().getSipCallManager().onOutgoingCallRejected(call.getCallID());
                break;
            case 3:
                CallController.getInstance().getSipCallManager().onOutgoingCallBusyHere(call.getCallID());
                break;
            case 4:
                CallController.getInstance().getSipCallManager().onCallCompletedElsewhere(call.getCallID());
                break;
            case 5:
                CallController.getInstance().getSipCallManager().onCallRingSplash(call.getCallID());
                break;
        }
    }

    @Override
    public void onConferenceCallHasBeenCreated(IVoIPConferenceCall call) {
        CallController.getInstance().getSipCallManager().onConferenceCreateSuccess(call.getCallID());
    }

    @Override
    public void onConferenceCallHasFailed(IVoIPConferenceCall call) {
        CallController.getInstance().getSipCallManager().onConferenceCreateFailed();
    }

    // Success is reported without saying which participant was added, whereas a failure passes
    // along the participant's user name.
    @Override
    public void onConferenceCallParticipantHasBeenAdded(IVoIPConferenceCall call, URI participantUri) {
        CallController.getInstance().getSipCallManager().onConferenceParticipantAddSuccess();
    }

    @Override
    public void onConferenceCallParticipantHasFailedToBeAdded(IVoIPConferenceCall call, URI participantUri) {
        CallController.getInstance().getSipCallManager().onConferenceParticipantAddFailed(participantUri.getUserName());
    }

    @Override
    public void onVoipCallHasBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferSuccess();
    }

    @Override
    public void onVoipCallHasNotBeenTransferred(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onTransferFailed();
    }

    @Override
    public void onSignIn(IVoIPClient client) {
        CallController.getInstance().getSipConnectionManager().onConnected();
    }

    @Override
    public void onSignInFailed(IVoIPClient client, int errorCode) {
        CallController.getInstance().getSipConnectionManager().onConnectionFailed(errorCode);
    }

    @Override
    public void onSignOut(IVoIPClient client) {
        CallController.getInstance().getSipConnectionManager().onDisconnected();
    }

    // A connectivity change is reported to the connection manager as the same connected or
    // disconnected events that sign-in and sign-out produce.
    @Override
    public void onConnectivityChanged(IVoIPClient client, boolean success) {
        if (success) {
            CallController.getInstance().getSipConnectionManager().onConnected();
        } else {
            CallController.getInstance().getSipConnectionManager().onDisconnected();
        }
    }

    // The reason only selects the text written to the log; every reason, including unknown ones,
    // ends in the same forced logout.
    @Override
    public void onForcedSignOut(IVoIPClient client, int reason) {
        String msg;
        switch (reason) {
            case 0:
                msg = "Forced sign out";
                break;
            case 1:
                msg = "You have reached the maximum number of registered applications." +
                        "This application will be unregistered.";
                break;
            default:
                msg = "Forced sign out - reason uknknown";
                break;
        }
        Log.d(TAG, msg);
        CallController.getInstance().onForceLogout();
    }

    // Only the caller's display name is passed to the missed-call notification.
    @Override
    public void onMissedCall(URI callerUri) {
        CallController.getInstance().getAppNotificationManager().showMissedCallsNotification(
                callerUri.getDisplayName());
    }

    @Override
    public void onEarlyMediaReceived(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().onEarlyMediaReceived(call.getCallID());
    }

    // Rebuilds the remote party's SIP address from the parts the client sends. For example,
    // userName 1001 with domain host gives 1001@host, 1001 with an empty domain gives 1001, and an
    // empty userName gives null whatever the domain. The display name is passed through unchanged.
    @Override
    public void onCallInfoUpdated(IVoIPCall call, String userName, String displayName, String domain) {
        // The log line substitutes -1 as the ID when no call object is supplied.
        String message = String.format("[voipmanager] Call info updated for call with ID=%d, " +
                "newName=%s, newDisplayName=%s, domain=%s", call != null ? call.getCallID() : -1,
                userName, displayName, domain);
        Log.d(TAG, message);
        String newSipUri = null;
        if (!TextUtils.isEmpty(userName)) {
            if (TextUtils.isEmpty(domain)) {
                newSipUri = userName;
            } else {
                newSipUri = userName + "@" + domain;
            }
        }
        CallController.getInstance().getSipCallManager().onReplaceCallInfo(call.getCallID(),
                newSipUri, displayName);
    }

    @Override
    public void onVideoCallDebugTextChanged(String text) {
        CallController.getInstance().getSipCallManager().onVideoCallChangeDebugText(text);
    }

    // The signal level is forwarded unchanged as the call quality value.
    @Override
    public void onSignalLevelChanged(IVoIPCall call, int signalLevel) {
        Log.d(TAG, "Signal level changed. level=" + signalLevel);
        CallController.getInstance().getSipCallManager().onCallQualityChanged(signalLevel);
    }

    // Setters from here on call voipClient directly, so they require a successful init first.
    public void setLMAuthToken(String token){
        voipClient.setLMAuthToken(token);
    }

    public void setInitialMuteVideo(boolean mute)
    {
        voipClient.setStartVideoCallMuted(mute);
    }

    // Looks the call up once to test for presence and again for each action; an unknown ID is
    // ignored.
    public void muteVideo(int callId, boolean mute)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null) {
            if (mute) {
                voipClient.getCall(callId).muteVideo();
            } else {
                voipClient.getCall(callId).unmuteVideo();
            }
        }
    }

    public void swapCamera(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null) {
            call.swapCamera();
        }
    }

    // Transfers to a number by wrapping it in a URI; an unknown call ID is ignored.
    public void transferCall(int callId, String number)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.transferCallToUri(new URI(number));
        }
    }


    // Only the source call is checked; the target is looked up and passed on whatever getCall
    // returns for it.
    public void transferCall(int callIdFrom, int callIdTo)
    {
        IVoIPCall callFrom = voipClient.getCall(callIdFrom);
        if (callFrom != null)
        {
            callFrom.transferCallToCall(voipClient.getCall(callIdTo));
        }
    }

    // The listener is handed to the call and receives the result when the hold finishes; nothing
    // is notified if the call ID is unknown.
    public void holdCallWithListener(int callId, IVoIPCall.HoldResumeFinish listener)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.holdCall(listener);
        }
    }
    public void rejectCall(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.rejectCall();
        }
    }

    public void muteCall(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.muteAudio();
        }
    }

    public void unmuteCall(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.unmuteAudio();
        }
    }

    // acceptCall takes the call type used by startOutgoingCall: 0 accepts with audio only, 1 with
    // video.
    public void acceptIncomingAudioCall(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.acceptCall(0);
        }
    }

    public void acceptIncomingVideoCall(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.acceptCall(1);
        }
    }

    public void sendDTMF(int callId, char dtmf)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.sendDtmfSymbol(dtmf);
        }
    }

    public boolean rotateCamera(int callId, int angle)
    {
        boolean result = false;
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            result = call.rotateCamera(angle);
        }
        return result;
    }

    // Maps the video flag to the client's call type; for example, true gives type 1. The returned
    // call comes straight from the client, as does any exception when no client exists.
    public IVoIPCall startOutgoingCall(String number, boolean startWithVideo)
    {
        // 0: audio call, 1: video call
        int callType = 0;
        if (startWithVideo)
        {
            callType = 1;
        }
        return voipClient.startCallWithUri(number, callType);
    }

    // A video invite is declined by accepting with type 0, which keeps the call audio-only, while
    // acceptVideoInvite uses type 1 to take the video.
    public void rejectVideoInvite(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.acceptCall(0);
        }
    }

    public void acceptVideoInvite(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.acceptCall(1);
        }
    }

    // removeVideo and addVideo act on the call's media, unlike the invite methods above, which
    // answer a request from the other side.
    public void removeVideo(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.downgradeCallToAudio();
        }
    }

    public void addVideo(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.upgradeCallToVideo();
        }
    }

    public void resumeCall(int callId, IVoIPCall.HoldResumeFinish listener)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.resumeCall(listener);
        }
    }

    // Converts each call ID into its call object in the same order, then casts the conference ID's
    // call to a conference call, so confCallId must refer to a conference.
    public void addParticipantToConferenceWithID(int confCallId, int[] calls)
    {
        IVoIPCall[] callsArray = new IVoIPCall[calls.length];
        for (int i = 0; i < calls.length; i++)
        {
            callsArray[i] = voipClient.getCall(calls[i]);
        }
        ((IVoIPConferenceCall)voipClient.getCall(confCallId)).addParticipantToConferenceWithCalls(callsArray);
    }

    public void hangupCall(int callId)
    {
        IVoIPCall call = voipClient.getCall(callId);
        if (call != null)
        {
            call.endCall();
        }
    }

    // The participant URIs are passed through unchanged to the conference call found by ID.
    public void addParticipantToConferenceWithURI(int confCallId, URI[] participants)
    {
        ((IVoIPConferenceCall)voipClient.getCall(confCallId)).addParticipantToConferenceWithUris(participants);
    }

    public void sendSecurityClassificationLevel(String securityLevel)
    {
        voipClient.changeSecurityClassificationLevel(securityLevel);
    }

    // Clearing is done by setting both view holders to null through setVideoViews.
    public void clearVideoViews(int callId)
    {
        setVideoViews(callId, null, null);
    }

    // Sets both view holders before refreshRenderers, so the client redraws once with the new pair
    // of views; an unknown call ID changes nothing.
    public void setVideoViews(int callId, RelativeLayout localView, RelativeLayout remoteView)
    {
        IVoIPCall voIPCall = voipClient.getCall(callId);
        if (voIPCall != null) {
            voIPCall.setLocalViewHolder(localView);
            voIPCall.setRemoteViewHolder(remoteView);
            voipClient.refreshRenderers();
        }
    }

    // The flag is set on the client before dialing, so it affects the next call it places.
    public void setNextCallIsEcho()
    {
        voipClient.setNextCallIsEcho(true);
    }

    // Incoming video start and stop go to CallController itself, not to the call manager, and the
    // call object is not passed on.
    @Override
    public void onIncomingVideoStreamStarted(IVoIPCall call) {
        CallController.getInstance().onVideoStarted();
    }

    @Override
    public void onIncomingVideoStreamStopped(IVoIPCall call) {
        CallController.getInstance().onVideoStopped();
    }

    // Ring-back and ringing start and stop events are relayed to CallController without the client
    // argument.
    @Override
    public void onStartRingBack(IVoIPClient iVoIPClient) {
        CallController.getInstance().startRingBack();
    }

    @Override
    public void onStopRingBack(IVoIPClient iVoIPClient) {
        CallController.getInstance().stopRingBack();
    }

    @Override
    public void onStartRing(IVoIPClient iVoIPClient) {
        CallController.getInstance().startRingtoneAndVibration();
    }

    @Override
    public void onStopRing(IVoIPClient iVoIPClient) {
        CallController.getInstance().stopRingtone();
    }

    // The base call is looked up by ID and passed as is, with the hold flag forwarded to the
    // client unchanged.
    public IVoIPConferenceCall startConferenceCallWithUris(int callId, URI[] participants, boolean hold)
    {
        return voipClient.startConferenceCallWithUris(voipClient.getCall(callId), participants, hold);
    }

    // Participant IDs are converted to call objects in order before starting the conference around
    // the call found by callId.
    public IVoIPConferenceCall startConferenceCallWithCalls(int callId, int[] participants, boolean hold)
    {
        IVoIPCall[] calls = new IVoIPCall[participants.length];
        for (int i = 0; i < participants.length; i++)
        {
            calls[i] = voipClient.getCall(participants[i]);
        }
        return voipClient.startConferenceCallWithCalls(voipClient.getCall(callId), calls, hold);
    }

    public boolean isCallHandoverInProgress() {
        return isHandoverInProgress;
    }

    // The network lists are not used; any change triggers a full network state refresh in the
    // connection manager.
    @Override
    public void onNetworkAvailabilityChanged(int[] networkTypes, String[] networkNames) {
        CallController.getInstance().getSipConnectionManager().updateNetworkState();
    }

    // The recording controls check for both a client and the call, so unlike the other call
    // controls they are no-ops before init.
    public void startCallRecording(int callId)
    {
        if (voipClient != null)
        {
            IVoIPCall call = voipClient.getCall(callId);
            if (call != null)
            {
                call.startCallRecording();
            }
        }
    }

    public void stopCallRecording(int callId)
    {
        if (voipClient != null)
        {
            IVoIPCall call = voipClient.getCall(callId);
            if (call != null)
            {
                call.stopCallRecording();
            }
        }
    }

    public void pauseCallRecording(int callId)
    {
        if (voipClient != null)
        {
            IVoIPCall call = voipClient.getCall(callId);
            if (call != null)
            {
                call.pauseCallRecording();
            }
        }
    }

    public void resumeCallRecording(int callId)
    {
        if (voipClient != null)
        {
            IVoIPCall call = voipClient.getCall(callId);
            if (call != null)
            {
                call.resumeCallRecording();
            }
        }
    }

    // Asks the client to re-evaluate the network; does nothing when no client exists.
    public void forceUpdateNetworkState()
    {
        if (voipClient != null)
        {
            voipClient.forceUpdateNetworkState();
        }
    }

    // Recording state changes matter only for the current call. States 0, 1 and 2 all count as
    // stopped, 3 as started and 4 as paused; any other value changes nothing.
    @Override
    public void onInCallRecordingStateChanged(IVoIPCall call) {
        if (CallController.getInstance().isCurrentCall(call.getCallID())) {
            int state = call.getCallRecordingState();
            CallRecordingManager manager = CallRecordingManager.getInstance();
            switch (state) {
                case 0:
                case 1:
                case 2:
                    manager.onRecordingStopped();
                    break;
                case 3:
                    manager.onRecordingStarted();
                    break;
                case 4:
                    manager.onRecordingPaused();
            }
        }
    }

    @Override
    public void onCallRecordingModeChanged(int callRecordingMode) {
        CallRecordingManager.getInstance().onCallRecordingModeChanged(callRecordingMode);
    }

    @Override
    public void onInCallSecurityClassificationChanged(IVoIPCall call) {
        CallController.getInstance().getSipCallManager().securityClassificationLevelModified(
                call.getCallID(), call.getSecurityLevel());
    }

    // The callback carries no data, so the allowed levels and the current level are read back from
    // the client and handed to the manager together.
    @Override
    public void onSecurityClassificationUpdated() {
        String[] allowedLevels = voipClient.getSecurityClassificationAllowedLevels();
        String overrideLevel = voipClient.getSecurityClassificationLevel();
        CallController.getInstance().getSecurityClassificationManager()
                .setSecurityClassificationData(allowedLevels, overrideLevel);
    }

    @Override
    public void onSecurityClassificationDisabled() {
        CallController.getInstance().getSecurityClassificationManager().onSecurityClassificationDisabled();
    }

    @Override
    public void onSecurityClassificationIndicationFailed() {
        CallController.getInstance().getSecurityClassificationManager().onSecurityClassificationIndicationFailed();
    }

    // Background thread whose only job is to own a Looper for the delegate and process its
    // messages.
    private class LooperThread extends Thread {
        private Looper looper;

        public LooperThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            // The Looper is prepared before publishing it, and it is stored under the lock with
            // notifyAll so that any thread blocked in getLooper wakes up; Looper.loop then runs
            // for the life of the thread.
            Looper.prepare();
            synchronized (this) {
                looper = Looper.myLooper();
                notifyAll();
            }
            Looper.loop();
        }

        /**
         * Blocks until run has published the Looper, re-checking the condition after each wakeup.
         * An interrupt is swallowed and the wait resumes, so the call returns only once the Looper
         * exists.
         */
        public Looper getLooper() {
            synchronized (this) {
                while (looper == null) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {}
                }
            }
            return looper;
        }
    }
}
