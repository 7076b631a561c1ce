/*
 * Builds a high-priority, auto-dismissing alert for a ring splash. The alert opens a caller-chosen
 * activity with a fixed action, and it uses default lights, default vibration and the app's
 * message ringtone.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.IntentUtils;

import org.belrito.android.calling.R;

public class RingSplashNotificationBuilder {

	public static Notification build(Context context, Class<?> activity) {
		String titleText = context.getString(R.string.ring_splash_notification_title);
		String contentText = context.getString(R.string.ring_splash_notification_content);
		// The target activity comes from the caller, so this builder can route to any screen. The
		// action lets that screen tell a ring-splash launch from other launches.
		Intent intent = IntentUtils.createSingleTopActivityIntent(context, activity);
		intent.setAction("action_ring_splash");
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated builds reuse one PendingIntent
		// for the same action and activity instead of creating new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(
	    		context, 0, intent, 
	    		PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		NotificationCompat.Builder notificationBuilder = 
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.status_icon)
				.setContentText(contentText)
				.setContentTitle(titleText)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
	   			.setSound(CommonFunction.getMessageRingtoneUri(context))
				.setAutoCancel(true) //auto-dismiss the notification
				.setPriority(Notification.PRIORITY_HIGH);
		return notificationBuilder.build();
	}
	
}
