/*
 * Declares the callbacks that deliver SIP call events to a listener: call creation, updates,
 * ringing, establishment and termination; conference, transfer, hold, swap and handover results;
 * and video upgrade changes. Every method returns void.
 */
package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

public interface SipEventsListener {

    void onNewIncomingCall(Call incomingCall);

    void onNewOutgoingCall(Call incomingCall);

    void onCallInfoGathered(Call terminatedCall);

    void onCallAdded(Call newCall, Call waitingCall);

    void onCallUpdated(Call updatedCall);

    void onCallTerminated(boolean fromCurrentDeviceOnly, Call terminatedCall);

    void onCallRinging();

    void onCallEstablished(Call connectedCall);

    void onCreateConferenceSuccess();

    void onCreateConferenceFailed();

    void onAddConferenceParticipantSuccess();

    void onAddConferenceParticipantFailed();

    void onExecuteCurrentCallResume();

    void onExecuteCurrentCallHold();

    void onRemoteHold();

    void onRemoteResume();

    void onTransferFailed();

    /**
     * Swap and accept-waiting success callbacks pass the waiting call first and the active call
     * second; keep that order on both sides.
     */
    void onSwapSuccess(Call waitingCall, Call activeCall);

    void onSwapFailed();

    void onAcceptWaitingCallSuccess(Call waitingCall, Call activeCall);

    void onAcceptWaitingCallFailed();

    /**
     * Quality arrives as a plain int weight; this interface fixes no range for it.
     */
    void onCallQualityChanged(int qualityWeight);

    void onStartHandover();

    void onHandoverCompleted();

    void onMobileCallEnded();

    /**
     * Unlike the others, this callback hands over a VideoUpgradeListener together with the call.
     */
    void askForVideoUpgrade(Call videoCall, VideoUpgradeListener upgradeListener);

    void onClearVideoInvite();

    void onVideoInviteAnswered(Call videoCall, boolean videoUpgraded);

    void onDowngradedToAudio();

    void onVideoCallChangeDebugText(String debugText);

    void onEarlyMediaReceived(final Call call);
}
