/*
 * Callbacks that push call state to the in-call screen: speaker and mute changes, elapsed-time
 * text, call quality, status transitions such as calling or ringing, early media, in call, hold,
 * resume, handover, end requested and last call ended, and video start, stop, removal and
 * downgrade. It also covers background-call views, video-upgrade prompts and debug text. Listeners
 * are attached and removed through setCallEventsListener and removeCallEventsListener on
 * ILiveMeetingCallController.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

public interface CallEventsListener
{
    void onSpeakerPhoneSwitched(boolean on);

    void onTimeChanged(String timeText);

    void updateCallQuality(int frameRate, boolean statsType);
    
    void dismissCallDialogs();

    void videoStarted();

    void updateBackgroundView(Call call, Call call2);

    void rebuildBackgroundCalls(Call currentCall);

    void onCallStatusHandover();

    void removeVideoLayout();
    
    void onCallStatusHold(boolean holdStatus);

    void onCallStatusResume();

    void onCallStatusEarlyMedia(Call callstatusDataSpeex);

    void downgradedToAudio();

    void onCallStatusEndRequested();

    void onCallStatusCallingOrRinging(boolean videoEnabled, Call callObj);

    void onVideoRemoved(Call callObj);

    void onCallStatusIncall(boolean videoEnabled, boolean hold);

    void onLastCallTerminated(boolean isIncomingCall);

    void updateMuteUIControls(boolean muteStatus);

    void callEstablished(Call callObj, boolean videoStarted);

    void updateCallHoldAndVideoButtons(Call callObj);

    void refreshCallFunctions();

    void updateCallsUI(Call callObj, boolean videoEnabled);

    void createVideoAcceptDialog(Call callObj, VideoUpgradeListener listener);

    void updateVideoLayout(Call callObj);

    void onVideoStopped();

    void onVideoStarted();

    void updateDebugText(String info);

    void updateAudioSourceUI();
}
