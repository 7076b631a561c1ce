/*
 * Callbacks that the calling module uses to reach back into the host app: saving and clearing call
 * settings and restore info, loading contact and profile images into views, and reporting in-call
 * and no-call states. It also reads app settings such as line ports, the push token, name
 * ordering, certificate options, logging and form factor, and supplies conference room data and
 * the image shown in call notifications.
 */
package com.belrito.android.common.calls.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.CallSettingsData;

public interface ICallCallbacks
{
    void storeRestoreInfo(String callId, CallSettingsData callSettingsData);

    void storeCallSettings(CallSettingsData cachedCallSettingsData);

    void clearRestoreInfo();

    void displayImage(String photoId, String profileId, ImageView imageView);

    void displayProfileImage(String photoId, String profileId, ImageView imageView);

    void notifyNoCall();

    void notifyInCall();

    /**
     * Takes the call id as an int, while storeRestoreInfo takes it as a String.
     */
    void requestNumber(int callId);

    String getScaOutgoingLinePort();

    String getScaIncomingLinePort();

    void refreshChatInfoForCall(Call call);

    boolean isOldLoginProcedure();

    boolean toShowNumberOnLogin();

    boolean hasFunctionChat();

    String getOwnLinePort();

    int getMessageCount();

    String getCallPushToken();

    void onNewCallPushNotification();

    String getShortNameOrder();

    String getNameDisplayOrder();

    void onCurrentCallDurationChanged(Call call, String callDuration);

    String getApplicationName();

    boolean isFipsEnabled();

    void onForceLogout();

    void onPNForceLogout();
    
    boolean areAllHTTPCertificatesAllowed();
    
    String getServerCertificatePassword();

    String getBusinessPhoneNumber();
    
    boolean isUsingTokenForXsiAuthentication();
    
    boolean areLogsDisabled();
    
    String getFormFactor();
    
    String getRoomCallName(Call call);

    RoomBridgeData getConferenceData(String bridgeId, String chatSip, String chatXmpp);

    RoomBridgeData getMyRoomInfoData();
    
    Bitmap getCallNotificationDisplayImage(Call call);
}
