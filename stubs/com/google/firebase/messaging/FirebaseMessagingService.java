/*
 * Stand-in for Firebase's messaging service (the Firebase SDK and its push servers can't be had
 * here). The host delivers a push message by starting the service with the action
 * com.google.firebase.MESSAGING_EVENT and the message's data pairs as string extras; the service
 * hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	/**
	 * Never called in this stub, nor is onMessageSent, while Firebase calls them for deleted
	 * messages and upstream sends.
	 */
	public void onDeletedMessages() {
	}

	public void onMessageSent(String msgId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
