/*
 * Builds connection-status notifications on one shared base: status icon, application name as
 * title, and a tap that opens the launcher activity. Each public method only sets a different
 * content text. Some pairs share a string; for example, buildNoCalls and buildNoIncomingCalls both
 * show the calls-unavailable text. Callers post the result themselves.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.util.IntentUtils;
import com.cellcom.cellapp.R;

/**
 * Helper class that builds all kinds of application connection status specific
 * notifications.
 * 
 */

public class ConnectionStatusNotificationBuilder
{
  public static Notification buildConnected(Context ctx)
  {
    return getBuilder(ctx).setContentText(ctx.getString(R.string.connected)).build();
  }

  public static Notification buildNoCalls(Context ctx)
  {
    return getBuilder(ctx).setContentText(ctx.getString(R.string.calls_unavailable)).build();
  }

  public static Notification buildNoChat(Context ctx)
  {
    return getBuilder(ctx).setContentText(ctx.getString(R.string.chat_unavailable)).build();
  }

  public static Notification buildDisconnected(Context ctx)
  {
    return getBuilder(ctx).setContentText(ctx.getString(R.string.chat_calls_unavailable)).build();
  }

  public static Notification buildNoIncomingCalls(Context ctx)
  {
    return getBuilder(ctx).setContentText(ctx.getString(R.string.calls_unavailable)).build();
  }
  
  public static Notification buildPushDisconnected(Context ctx)
  {
    return getBuilder(ctx).setContentText(ctx.getString(R.string.chat_calls_unavailable)).build();
  }

  private static NotificationCompat.Builder getBuilder(Context ctx)
  {
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
        .setSmallIcon(R.drawable.status_icon)
        .setContentTitle(ctx.getString(com.belrito.ums.R.string.app_name));
    // Creates an Intent for the Activity
    Intent intent = IntentUtils.createSingleTopActivityIntent(ctx, LauncherActivity.class);
    // Request code 0 and no flags: a matching existing PendingIntent is reused as it is. The
    // intent carries no action or extras that would need updating.
    PendingIntent pending = PendingIntent.getActivity(ctx, 0, intent, 0);
    mBuilder.setContentIntent(pending);
    return mBuilder;
  }
}
