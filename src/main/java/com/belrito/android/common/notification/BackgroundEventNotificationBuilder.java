/*
 * Builds the notification that summarises unread background events; tapping it opens the launcher
 * activity with action "action_bg_event". The content text comes from the background event count.
 * Sound, and vibration when no call is running, are added only when that text is non-empty.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.util.IntentUtils;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

public class BackgroundEventNotificationBuilder
{
    public static Notification build(ClientCommonApplication app)
    {
        Intent intent = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
        intent.setAction("action_bg_event");

        // Request code 3 with FLAG_UPDATE_CURRENT: each rebuild updates the same PendingIntent
        // instead of creating another one.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = app.getString(R.string.notify_new_bg_requests_title);

        String text = assembleContentText(app);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app).setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(title).setDefaults(Notification.DEFAULT_LIGHTS).setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // With zero events assembleContentText returns null, so the notification stays silent and
        // uses lights only.
        if (!TextUtils.isEmpty(text))
        {

            Uri notifyRingToneStr = Uri.parse("android.resource://" + app.getPackageName() + "/2131165189");
            mBuilder.setSound(notifyRingToneStr);
            final boolean isCallInProgress = app.getCallControllerBusinessLogic().isNativeCallInProgress() || app.getCallControllerBusinessLogic().isCurrentlyCalling();
            final boolean applicationIsActive = isCallInProgress;

            // Vibration is added only when no native or in-app call is in progress.
            if (!applicationIsActive)
            {
              mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            }
        }
        return mBuilder.build();
    }

    /**
     * Returns null for counts below 1, the singular string for exactly 1, and the plural string
     * formatted with the count otherwise; for example, 3 fills the counts string with 3.
     */
    private static String assembleContentText(ClientCommonApplication app )
    {
        String text = null;

        int backgroundEventSize = app.getBackgroundEventManager().getBackgroundEventSize();

        if (backgroundEventSize < 1)
        {
            return text;
        }

        try
        {
            text = app.getString(R.string.notify_new_bg_events_counts, new Object[] { Integer.valueOf(backgroundEventSize) });
        }
        catch (Exception e)
        {
            // If formatting throws, the raw unformatted string is used.
            text = app.getString(R.string.notify_new_bg_events_counts);
        }

        // The single-event text overrides the plural text computed above, so a count of 1 never
        // shows the formatted string.
        if (backgroundEventSize == 1)
        {
            text = app.getString(R.string.notify_new_bg_event_count);
        }

        return text;
    }
}
