/*
 * Serves as an entry point that checks whether the app can run and then routes the launch intent
 * to the main screen or to login, finishing itself each time. Three checks run in order, each
 * ending with a toast and finish: native libraries loaded, no rooted device when the build forbids
 * it, and FIPS loaded. Pending-guest actions are acted on here before routing, and onNewIntent
 * repeats the routing for a reused instance.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.utils.AccountHelper;
import com.belrito.android.common.utils.RootingUtils;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

public class LauncherActivity extends Activity {

	private static final String TAG = Log.getTagClient(LauncherActivity.class);

	private ClientCommonApplication app = ClientCommonApplication.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()#started this=" + this.toString());
		super.onCreate(savedInstanceState);

		// The checks are ordered, so a device failing several of them sees only the first matching
		// message.
		if (!ClientCommonApplication.areLibsLoaded()) {
			Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
			finish();
		} else if (UCBuildTimeProperties.SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE && RootingUtils.isPhoneRooted()) {
			Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
			finish();
		} else if (!ClientCommonApplication.isFipsLoaded()) {
			Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Intent intent = getIntent();
			startNeededActivity(intent);
			finish();
		}
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		startNeededActivity(intent);
		finish();
	}

	private void startNeededActivity(Intent intent) {
		// Saved restore info counts the same as a live login, so the user skips the login screen.
		if (app.isLoggedIn() || UCSharedPreference.hasRestoreInfo()) {
			// Accepting a guest also opens the main screen, but declining only sends the rejection
			// and then the activity finishes with nothing else shown.
			if ("ACTION_ACCEPT_PENDING_GUEST".equals(intent.getAction())) {
				acceptPendingGuest(intent);
				startMainActivity(intent);
			} else if ("ACTION_DECLINE_PENDING_GUEST".equals(intent.getAction())) {
				declinePendingGuest(intent);
			} else {
				startMainActivity(intent);
			}
		} else {
			AccountHelper.startLoginActivity(this);
		}
	}

	/**
	 * The launcher's action and extras are copied onto a single-top intent, so an existing main
	 * activity receives them without a new copy being stacked.
	 */
	private void startMainActivity(Intent launcherIntent) {
		Intent mainIntent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
		if (launcherIntent != null) {
			mainIntent.putExtras(launcherIntent);
			mainIntent.setAction(launcherIntent.getAction());
		}
		startActivity(mainIntent);
	}

	private void declinePendingGuest(Intent intent) {
		// The guest request arrives as a serialized extra and is passed on to the XMPP manager as
		// read.
		GuestIQ guestIQ = (GuestIQ) intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ");
		ClientCommonApplication.getInstance().getXmppManager().rejectRoomGuestClientRequest(guestIQ);
	}

	private void acceptPendingGuest(Intent intent) {
		GuestIQ guestIQ = (GuestIQ) intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ");
		ClientCommonApplication.getInstance().getXmppManager().acceptRoomGuestClientRequest(guestIQ);
	}
}
