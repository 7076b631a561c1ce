/*
 * Started service that keeps a call-in-progress notification in the foreground. Each start command
 * reads a call id from the intent, looks up the call in CallController and, if it is found, builds
 * the notification and calls startForeground. Later starts reuse the same notification id, so they
 * replace the shown notification; onDestroy removes it.
 */
package com.belrito.android.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.CallInProgressNotificationBuilder;
import com.belrito.android.utils.Log;

public class IncallStateNotificationForegroundService extends Service {

    public static final String CALL_ID_EXTRA = "call_id_extra";

    private static final String TAG = Log.getTagClient(IncallStateNotificationForegroundService.class);
    private static final int NOTIFICATION_TYPE_CALL = 8202213;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateForegroundNotification(intent);
        // The default Service start mode is sticky, so after the process is killed the system may
        // restart the service with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[maintenance]  onDestroy");
        // Passing true also removes the notification from the status bar.
        stopForeground(true);
        super.onDestroy();
    }

    private void updateForegroundNotification(Intent intent) {
        // A null intent, as after a sticky restart, leaves the notification unchanged.
        if (intent != null) {
            // -1 is used when the extra is absent; no notification is posted unless getCall
            // returns a call.
            int callId = intent.getIntExtra(CALL_ID_EXTRA, -1);
            Call call = CallController.getInstance().getCall(callId);
            if (call != null) {
                Notification notification = CallInProgressNotificationBuilder.build(this, call);
                startForeground(NOTIFICATION_TYPE_CALL, notification);
            }
        }
    }

}
