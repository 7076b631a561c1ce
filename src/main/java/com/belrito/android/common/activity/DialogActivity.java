/*
 * Shows app-wide alert dialogs (emergency warning, welcome, Wi-Fi emergency call and an anywhere
 * reminder) from one activity, keyed by a type string passed in the intent. A static map from type
 * to dialog outlives the activity, so a new instance rebuilds every pending type in onCreate
 * before handling its own intent. Each button or cancel path goes through clean, which drops the
 * type, dismisses the dialog and calls finishIfNeeded; that method finishes the activity when no
 * built dialog is left and re-shows any built dialog that is hidden, and it also runs on resume.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.belrito.android.calling.R;

public class DialogActivity extends Activity {

	public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";

	public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

	public static final String EMERGENCY_DIALOG = "EMERGENCY_DIALOG";
	public static final String WELCOME_DIALOG = "WELCOME_DIALOG";
	public static final String WIFI_DIALOG = "WIFI_DIALOG";
	public static final String ANYWHERE_DIALOG = "ANYWHERE DIALOG";

	private static final String TAG = Log.getTagClient(DialogActivity.class);

	/**
	 * Keys are pending dialog types; a null value marks a type whose dialog was dismissed by
	 * onDestroy and must be built again by the next instance.
	 */
	private static HashMap<String, ThemedAlertDialog> dialogs = new HashMap<String, ThemedAlertDialog>();

	public static boolean hasDialogs() {
		return !dialogs.isEmpty();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "DialogActivity:onCreate");

		String requestedType = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
		// The requested type is skipped here because processIntent builds it right after; the key
		// set is copied since createAlertDialog puts into the same map while it is being walked.
		for (String dialogType : new ArrayList<String>(dialogs.keySet())) {
			if (dialogs.get(dialogType) == null && !dialogType.equals(requestedType)) {
				createAlertDialog(dialogType);
			}
		}

		processIntent(getIntent());

		// Tablets get sensor landscape and phones are locked to portrait.
		if (CallController.getInstance().isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "DialogActivity:onNewIntent");

		setIntent(intent);
		processIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		finishIfNeeded();
	}

	private void processIntent(Intent intent) {
		String action = intent.getAction();
		// Any other action, or a show action without a type, creates nothing and only lets the
		// activity finish or re-show the dialogs it already has.
		if (ACTION_SHOW_ALERT_DIALOG.equalsIgnoreCase(action)) {
			String dialogType = intent.getStringExtra(EXTRA_DIALOG_TYPE);
			if (!TextUtils.isEmpty(dialogType)) {
				createAlertDialog(dialogType);
			} else {
				finishIfNeeded();
			}
		} else {
			finishIfNeeded();
		}
	}

	private void clean(String from, DialogInterface dialog) {
		dialogs.remove(from);
		// An IllegalArgumentException from dismiss is swallowed so the type is still removed and
		// finishIfNeeded still runs.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException ex) {
			// Catch dismiss error
		}
		finishIfNeeded();
	}

	/**
	 * Attempt to finish this Activity if there are no dialogs to show.
	 */
	private void finishIfNeeded() {
		// A map holding only null values also ends in finish, since hasShownDialog stays false.
		if (dialogs.isEmpty()) {
			finish();
		} else {
			Iterator<String> it1 = dialogs.keySet().iterator();
			boolean hasShownDialog = false;
			while (it1.hasNext()) {
				String lastKey = it1.next();
				ThemedAlertDialog lastDialog = dialogs.get(lastKey);
				if (lastDialog != null) {
					hasShownDialog = true;
					if (!lastDialog.isShowing()) {
						lastDialog.show();
					}
				}
			}
			if (!hasShownDialog) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "DialogActivity:onDestroy");
		// Dialogs are dismissed and their types stay in the map, so the next instance can build
		// them again in onCreate.
		for (Map.Entry<String, ThemedAlertDialog> entry : dialogs.entrySet()) {
			ThemedAlertDialog dialog = entry.getValue();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			entry.setValue(null);
		}
		super.onDestroy();
	}

	private void createAlertDialog(final String dialogType) {
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(DialogActivity.this);

		// The anywhere title and message are first formatted with the feature name; if formatting
		// throws, the unformatted string is used instead.
		if (dialogType.equals(ANYWHERE_DIALOG)) {
			String title = "";
			String message = "";

			try {
				title = getString(R.string.broadworks_anywhere_reminder_title, getString(R.string.callsettings_broadworks_anywhere));
			} catch (Exception e) {
				title = getString(R.string.broadworks_anywhere_reminder_title);
			}

			try {
				message = getString(R.string.broadworks_anywhere_reminder, getString(R.string.callsettings_broadworks_anywhere));
			} catch (Exception e) {
				message = getString(R.string.broadworks_anywhere_reminder);
			}

			builder.setTitle(title).setMessage(message);
		} else if (dialogType.equals(EMERGENCY_DIALOG)) {
			builder.setMessage(R.string.emergency_warning_text_short).setTitle(R.string.emergency_warning_title);
		} else if (dialogType.equals(WELCOME_DIALOG)) {
			builder.setMessage(R.string.welcome_text_short).setTitle(R.string.welcome_title);
		} else if (dialogType.equals(WIFI_DIALOG)) {
			builder.setMessage(R.string.wifi_text_short);
		}

		// All types except Wi-Fi get a single OK button that just closes the dialog.
		if (!dialogType.equals(WIFI_DIALOG)) {
			builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clean(dialogType, dialog);
				}
			});
		} else {
			builder.setPositiveButton(R.string.wifi_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK on the Wi-Fi dialog places a VoIP call to the last stored emergency
					// number, skipping the emergency check, and clears the number first so it is
					// dialled only once; with no stored number it simply closes.
					String emergencyNumber = Call911Manager.getLastEmergencyNumber();

					if (!TextUtils.isEmpty(emergencyNumber)) {
						Call911Manager.setLastEmergencyNumber(null);

						CallHelper helper = new CallHelper(DialogActivity.this);
						helper.makeVoIPCallBypassEmergencyCheck(emergencyNumber);
					}
					clean(dialogType, dialog);
				}
			});

			builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel and back both clear the stored emergency number, so no later Wi-Fi
					// dialog can dial it.
					Call911Manager.setLastEmergencyNumber(null);
					clean(dialogType, dialog);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Call911Manager.setLastEmergencyNumber(null);
					clean(dialogType, dialog);
				}
			});
		}

		ThemedAlertDialog dialog = builder.build();

		dialog.show();

		// The dialog is stored under its type only after show, replacing any earlier entry of the
		// same type.
		dialogs.put(dialogType, dialog);
	}
}
