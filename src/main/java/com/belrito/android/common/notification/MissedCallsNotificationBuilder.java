/*
 * Builds the missed-calls notification with lights, vibration and the message ringtone; tapping it
 * opens the given activity with ACTION_MISSED_CALLS.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.IntentUtils;

import org.belrito.android.calling.R;

public class MissedCallsNotificationBuilder
{
  public static Notification build(Context ctx, String contactUri, int missedCallsCount, Class<?> activity)
  {

    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.status_icon)
    .setContentTitle(CallController.getInstance().getApplicationName());

    // Text choice: a count above 1 uses the count string, so 3 is formatted into it. Otherwise a
    // non-empty contactUri fills the "from" string; otherwise the generic string stays. If
    // formatting throws, the unformatted string is used.
    String content = ctx.getString(R.string.missed_calls);

    if (missedCallsCount > 1)
    {
      try
      {
        content = ctx.getString(R.string.missed_calls_count, missedCallsCount);
      }
      catch (Exception e)
      {
        content = ctx.getString(R.string.missed_calls_count);
      }

    }
    else if (!TextUtils.isEmpty(contactUri))
    {
      try
      {
        content = ctx.getString(R.string.missed_calls_from, contactUri);
      }
      catch (Exception e)
      {
        content = ctx.getString(R.string.missed_calls_from);
      }
    }
    
    mBuilder.setContentText(content);

    Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, activity);
    intent.setAction(CallNotificationManager.ACTION_MISSED_CALLS);

    // Request code 0 with FLAG_UPDATE_CURRENT: each rebuild updates the single shared
    // PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    mBuilder.setContentIntent(pendingIntent);
    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
    mBuilder.setSound(CommonFunction.getMessageRingtoneUri(ctx));
    
    return mBuilder.build();

  }

}
