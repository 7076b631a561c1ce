/*
 * Receives Firebase messages and hands each one to the application's PushNotificationsManager on a
 * new thread. onMessageReceived therefore returns without waiting for processing, which may
 * include a login. The deleted-message and sent-message callbacks do nothing.
 */
package com.belrito.android.common.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.common.application.ClientCommonApplication;

public class UCOneFirebaseListenerService extends  FirebaseMessagingService {

  /**
   * Called when message is received.
   * @param remoteMessage received message
   */
  @Override
  public void onMessageReceived(final RemoteMessage remoteMessage) {

    new Thread() {
      public void run() {
          ClientCommonApplication.getInstance().getPushNotificationsManager()
          .onNewPushNotification(remoteMessage);
      }
    }.start();

  }

  @Override
  public void onDeletedMessages() {

  }

  @Override
  public void onMessageSent(String msgId) {

  }

}
