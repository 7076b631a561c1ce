/*
 * Builds the ongoing-call notification for one call. Its title is the call's display name, or a
 * fallback string when the name is empty, and tapping it fires the intent from
 * createVoipCallIntent for that call's id. setOngoing keeps it from being swiped away.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;

public class CallInProgressNotificationBuilder
{
    public static Notification build(Context ctx, Call call)
    {
        String text = ctx.getString(R.string.callingnull);
        String recipientName = call.getDisplayName();

        if (!TextUtils.isEmpty(recipientName)) 
        {
            text =  recipientName;
        }

        Intent intent = CallController.getInstance().getCallIntentHelper().createVoipCallIntent(call.getId());

        // Request code 0 with FLAG_UPDATE_CURRENT: a build for another call overwrites the extras
        // of the same PendingIntent, so only the latest call id is delivered.
        PendingIntent onClickIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.status_icon)
                .setLargeIcon(CallController.getInstance().getCallNotificationDisplayImage(call))
                .setContentTitle(text)
                .setContentText(ctx.getString(R.string.ongoing_call))
                .setContentIntent(onClickIntent).setOngoing(true).setDefaults(Notification.DEFAULT_LIGHTS);

        return builder.build();
    }
}
