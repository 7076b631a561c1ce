/*
 * Narrower controller for live meetings, returned by CallingModule.initLiveMeeting from the same
 * CallController.init used for regular calls. It starts one VoIP call by URI, mutes audio or
 * video, swaps the camera and ends the call, and it offers audio-routing and Bluetooth methods
 * named like those of AudioController.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.module.ICallInfoLoader;

public interface ILiveMeetingCallController
{

    void configureLiveMeeting(ICallInfoLoader callInfoLoader, Class<?> class1, String userUri);

    boolean isNativeCallInProgress();

    void setMediaListener(VideoViewsAspectRatioListener videoObserver);

    void startVoIPCall(String uri, String meetingName, String conferenceLink, boolean isVideoCall);

    void executeMute();

    void setRejectOnNativeCallAnswered();

    void addNativeCallListener(TelephonyStateListener nativeCallListener);

    /**
     * Takes no call id, unlike endCall in ICallController.
     */
    void endCall();

    Call getCurrentCall();

    void swapCamera();

    void muteVideo(boolean videoFrozen);

    boolean isTablet();

    void deinit();

    void setCallEventsListener(CallEventsListener callEventsListener);

    void removeCallEventsListener(CallEventsListener callEventsListener);

    void audioThroughBluetooth();

    void audioThroughHandset();

    void audioThroughSpeaker();

    boolean getSpeakerOn();

    boolean isWaitingForAudioRouteChange();

    boolean isBluetoothDeviceAvailable();

    boolean isAudioThroughBluetooth();

    boolean hasNetworkConnectivity();

    void setLoggingInfo(boolean shouldLog, boolean sipLog, String deviceInfo, String serverInfo);

}
