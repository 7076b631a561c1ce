/*
 * Builds the notification shown when a guest asks to join the user's room. It has a title carrying
 * the pending count, an expanded inbox view, and Accept and Decline buttons. build makes three
 * PendingIntents, all aimed at LauncherActivity and told apart by their action strings, so the
 * launcher decides what each tap does. The accept and decline intents also carry the GuestIQ as an
 * extra. Sound and vibration are set only when the caller asks for an audible alert.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.util.IntentUtils;
import com.belrito.xmpp.android.core.GuestIQ;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

public class PendingGuestRequestNotificationBuilder {
	/**
	 * Action on the intent fired by tapping the notification body; it is public so the launcher
	 * can match it.
	 */
	public static final String ACTION_VIEW_PENDING_LIST = "view_pending_list";
	
	/**
	 * pendingCount is printed unchanged in both the title and the summary, so 3 gives the
	 * join-request text followed by " (3)". Passing false for isAudible leaves sound and vibration
	 * unset here.
	 */
	public static Notification build(GuestIQ pendingUser, int pendingCount, boolean isAudible) {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		
		String pendingUsername = pendingUser.getDisplayName();
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app)
				.setSmallIcon(R.drawable.ic_stat_guest_request)
				.setContentTitle(app.getString(R.string.my_room_join_request)
						+ " ("+pendingCount+")")
				.setContentText(pendingUsername + " "
							+ app.getString(R.string.user_has_requested_to_join_your_room));
		
		PendingIntent generalPendingIntent = getGeneralPendingIntent(app);
        
        mBuilder.setContentIntent(generalPendingIntent);
        
        // Both action intents use request code 0 and the same target activity. Their different
        // actions keep Android from treating them as one PendingIntent, because extras play no
        // part in PendingIntent matching.
        PendingIntent acceptIntent = getAcceptPendingIntent(app, pendingUser);
        PendingIntent declineIntent = getDeclinePendingIntent(app, pendingUser);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        
        inboxStyle.setBigContentTitle(app.getString(R.string.my_room_join_request));
        inboxStyle.addLine(pendingUsername);
        inboxStyle.addLine(app.getString(R.string.user_has_requested_to_join_your_room));
        inboxStyle.setSummaryText(app.getString(R.string.pending_my_room_join_requests) + " (" + pendingCount + ")"); 
        
        mBuilder.setStyle(inboxStyle);
        mBuilder.addAction(R.drawable.btn_round_accept_notification, app.getString(R.string.accept), acceptIntent);
        mBuilder.addAction(R.drawable.btn_round_decline_notification, app.getString(R.string.decline), declineIntent);
        
        // The sound is a raw resource URI built from this app's package name plus a fixed resource
        // number.
        if (isAudible) {
			mBuilder.setSound(Uri.parse("android.resource://" + app.getPackageName() + "/2131165189"));
			// Vibration is left off while a native call is in progress or the app is placing a
			// call. The custom sound is still set in either case.
			boolean isVibrate = app.getCallControllerBusinessLogic()
					.isNativeCallInProgress()
					|| app.getCallControllerBusinessLogic()
							.isCurrentlyCalling();
			if (!isVibrate)
				mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
		}
        
        return mBuilder.build();
	}

	private static PendingIntent getDeclinePendingIntent(Context app, GuestIQ pendingUser) {
		Intent resultIntentDecline = new Intent(app, LauncherActivity.class);
		resultIntentDecline.setAction("ACTION_DECLINE_PENDING_GUEST");
		resultIntentDecline.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);
        
        // With FLAG_UPDATE_CURRENT, a later build replaces the extras of the matching existing
        // PendingIntent. The guest extra therefore holds whichever guest was passed to the most
        // recent build.
        PendingIntent declineIntent = PendingIntent.getActivity(app, 0,
        		resultIntentDecline, PendingIntent.FLAG_UPDATE_CURRENT);
		return declineIntent;
	}

	private static PendingIntent getAcceptPendingIntent(Context app, GuestIQ pendingUser) {
		Intent resultIntentAccept = new Intent(app, LauncherActivity.class);
        resultIntentAccept.setAction("ACTION_ACCEPT_PENDING_GUEST");
        resultIntentAccept.putExtra("EXTRA_PENDING_GUEST_IQ", pendingUser);
        
        PendingIntent acceptIntent = PendingIntent.getActivity(app, 0,
        		resultIntentAccept, PendingIntent.FLAG_UPDATE_CURRENT);
		return acceptIntent;
	}

	private static PendingIntent getGeneralPendingIntent(Context app) {
		// The body-tap intent comes from the single-top helper, unlike the accept and decline
		// intents, which are plain explicit intents.
		Intent generalIntent = IntentUtils.createSingleTopActivityIntent(
        		app, LauncherActivity.class);
        generalIntent.setAction(ACTION_VIEW_PENDING_LIST);
        
        PendingIntent generalPendingIntent = PendingIntent.getActivity(app, 0, generalIntent, 
        		PendingIntent.FLAG_UPDATE_CURRENT);
		return generalPendingIntent;
	}
}
