package com.belrito.android.common.push;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

import org.belrito.common.application.ClientCommonApplication;

public class UCOneFirebaseInstanceIDListenerService extends FirebaseInstanceIdService {

  /**
   * Called if InstanceID token is updated.
   */
  @Override
  public void onTokenRefresh() {
    // Does nothing when push is disabled, so a new token then reaches neither the chat nor the
    // call server.
    if (ClientCommonApplication.getInstance().getUCConfiguration().arePushNotificationsEnabled()) {
      // Start IntentService to register this application for chat push notifications.
      Intent intentChat = new Intent(this, UCOneRegistrationIntentService.class);
      // Chat registration goes through its service; call registration is refreshed separately just
      // below.
      intentChat.setAction("action_register_chat");
      startService(intentChat);
      
      ClientCommonApplication.getInstance().getCallControllerBusinessLogic().refreshPushToken();
    }
  }
}
