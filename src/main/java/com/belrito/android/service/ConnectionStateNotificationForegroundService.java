/*
 * Turns each start request into a connection-state notification and keeps the service in the
 * foreground with it. Every onStartCommand picks a builder from the intent's action and calls
 * startForeground again with the same id, so the notification always shows the latest request.
 * Stopping the service removes the notification in onDestroy.
 */
package com.belrito.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.notification.ConnectionStatusNotificationBuilder;
import com.belrito.android.utils.Log;

/**
 * Keeps a notification of the connection state in the foreground while the user is logged in.
 * The intent's action names what is unavailable; ACTION_CHAT_AND_CALLS_AVAILABLE, or no action
 * (at login), means connected.
 */
public class ConnectionStateNotificationForegroundService extends Service {

    /**
     * Callers put these action strings on the start intent; any other action, or none, falls
     * through to the connected notification.
     */
    private static final String ACTION_CHAT_AND_CALLS_UNAVAILABLE = "ACTION_CHAT_AND_CALLS_UNAVAILABLE";
    private static final String ACTION_CALLS_UNAVAILABLE = "ACTION_CALLS_UNAVAILABLE";
    private static final String ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE = "ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE";
    private static final String ACTION_INCOMING_CALLS_UNAVAILABLE = "ACTION_INCOMING_CALLS_UNAVAILABLE";
    private static final String ACTION_CHAT_UNAVAILABLE = "ACTION_CHAT_UNAVAILABLE";

    private static final String TAG = Log.getTagClient(ConnectionStateNotificationForegroundService.class);
    private static final int NOTIFICATION_TYPE_CONNECTION_STATE = 8202214;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateForegroundNotification(intent);
        // The base class result lets the system restart the service. A restart can deliver a null
        // intent, which updateForegroundNotification treats as connected.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[maintenance]  onDestroy");
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    private void updateForegroundNotification(Intent intent) {
        // A null intent gives a null action, which matches none of the constants because equals is
        // called on the constant.
        String action = (intent != null) ? intent.getAction() : null;
        Notification notification;
        if (ACTION_CHAT_AND_CALLS_UNAVAILABLE.equals(action)) {
            notification = ConnectionStatusNotificationBuilder.buildDisconnected(this);
        } else if (ACTION_CALLS_UNAVAILABLE.equals(action)) {
            notification = ConnectionStatusNotificationBuilder.buildNoCalls(this);
        } else if (ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE.equals(action)) {
            notification = ConnectionStatusNotificationBuilder.buildPushDisconnected(this);
        } else if (ACTION_INCOMING_CALLS_UNAVAILABLE.equals(action)) {
            notification = ConnectionStatusNotificationBuilder.buildNoIncomingCalls(this);
        } else if (ACTION_CHAT_UNAVAILABLE.equals(action)) {
            notification = ConnectionStatusNotificationBuilder.buildNoChat(this);
        } else {
            notification = ConnectionStatusNotificationBuilder.buildConnected(this);
        }
        // One notification id, so each state replaces the previous one.
        startForeground(NOTIFICATION_TYPE_CONNECTION_STATE, notification);
    }
}
