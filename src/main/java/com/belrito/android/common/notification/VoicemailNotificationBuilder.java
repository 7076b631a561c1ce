package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.IntentUtils;

import org.belrito.android.calling.R;

public class VoicemailNotificationBuilder {

	/**
	 * Builds the new-voicemail notification. The text depends on count, and tapping it opens the
	 * caller-supplied activity with a voicemail action.
	 */
	public static Notification build(Context context, int count, Class<?> activity) {
	    // Build the voicemail notification.
	    Intent intent = IntentUtils.createSingleTopActivityIntent(context, activity);
	    intent.setAction("action_voicemail");
	    PendingIntent pendingIntent = PendingIntent.getActivity(
	    		context, 0, intent, 
	    		PendingIntent.FLAG_UPDATE_CURRENT);
	    // The plural string is first formatted with count, and if formatting throws, the raw
	    // plural string is used instead. When count is 1, either result is replaced by the
	    // singular string. For example, count 3 yields the formatted plural, and count 1 always
	    // yields the singular text. A count of 0 still takes the plural path.
	    String contentDescription;
	    try{
	    	contentDescription = context.getString(R.string.notify_new_voicemail_counts, count);
	    }catch(Exception e1){
	    	contentDescription = context.getString(R.string.notify_new_voicemail_counts);
	    }
	    if(count==1){
	    	contentDescription = context.getString(R.string.notify_new_voicemail_count);
	    }

	    // Auto-cancel dismisses the notification once tapped. Lights and vibration use the system
	    // defaults, while sound uses the app's message ringtone.
	    return new NotificationCompat.Builder(context)
	    		.setSmallIcon(R.drawable.ic_stat_voicemail)
	    		.setContentTitle(context.getString(R.string.new_voicemail))
	    		.setContentText(contentDescription)
	    		.setContentIntent(pendingIntent)
	    		.setAutoCancel(true)
	    		.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
	    		.setSound(CommonFunction.getMessageRingtoneUri(context))
	    		.build();
	}
}
