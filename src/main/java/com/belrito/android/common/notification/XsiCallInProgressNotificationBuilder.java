/*
 * Builds an ongoing notification for a call in progress. Tapping it opens the call screen intent
 * supplied by the CallController's helper.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.calling.R;

public class XsiCallInProgressNotificationBuilder {

	public static Notification build(Context context) {
		String text = context.getString(R.string.accessibility_showcallcontrol);

		// The target intent is taken from the CallController rather than built here, so what opens
		// on tap follows that helper.
		Intent callIntent = CallController.getInstance().getCallIntentHelper().createXsiCallIntent();
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, callIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// setOngoing keeps the user from swiping this away, so whoever posts it has to cancel it
		// when the call ends.
		return new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.status_icon)
				.setContentTitle(text)
				.setContentText(context.getString(R.string.ongoing_call))
				.setContentIntent(pendingIntent).setOngoing(true)
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.build();
	}
}
