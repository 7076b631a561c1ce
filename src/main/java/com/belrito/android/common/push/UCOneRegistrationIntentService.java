/*
 * Registers or unregisters this device for chat push notifications with the UMS server through the
 * shared UmsManager, and keeps the resulting token and registration id in UCSharedPreference. Each
 * recognised intent action starts its own thread, and every server callback starts one more thread
 * for its follow-up work. A refresh with no stored registration id registers at once. Otherwise it
 * first unregisters the stored id, clears both stored values and then registers again. Outcomes of
 * registration are reported to the connection manager as success or failure.
 */
package com.belrito.android.common.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.utils.Log;
import com.belrito.ums.UmsManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Intent service for Universal push notification
 */
public class UCOneRegistrationIntentService extends IntentService {

	/**
	 * Starts refreshUmsToken, and ACTION_UNREGISTER_CHAT starts unregisterUms; any other action is
	 * ignored.
	 */
	public final static String ACTION_REGISTER_CHAT = "action_register_chat";
	public final static String ACTION_UNREGISTER_CHAT = "action_unregister_chat";

	private static final String TAG = Log.getTagClient(UCOneRegistrationIntentService.class);
	private static final String ANDROID = "Android";


	/**
	 * Constructor
	 */
	public UCOneRegistrationIntentService() {
		super(TAG);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();

		if (ACTION_REGISTER_CHAT.equals(action)) {
			// The server exchange runs on a new thread, so onHandleIntent returns without waiting
			// for it.
			new Thread() {
				public void run() {
					refreshUmsToken();
				}
			}.start();
		} else if (ACTION_UNREGISTER_CHAT.equals(action)){
			new Thread() {
				public void run() {
					unregisterUms();
				}
			}.start();
		}
	}

	/**
	 * Method to unregister logged out user
	 */
	private void unregisterUms() {
		try {
			/*
			 * Clear the UmsManager held by the push notifications manager
			 * before unregistering.
			 */
			final UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
			ClientCommonApplication.getInstance().getPushNotificationsManager().clearUmsManager();
			// The manager reference was taken before clearUmsManager so this method can still
			// unregister and release it. With no stored id there is nothing to remove on the
			// server, so only the token is cleared.
			String registrationID = UCSharedPreference.getUmsRegistrationId();
			if (registrationID == null) {
				UCSharedPreference.setUmsToken(null);
				umsManager.release();
			} else {
				umsManager.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), registrationID,
						new UmsManager.IGenericResult() {

							@Override
							public void onRequestFinished(final int code,
														  final UmsManager.Status status, final Object result) {
								new Thread() {
									public void run() {
										UCSharedPreference.setUmsToken(null);

										// The token is cleared whatever the result, but the
										// registration id is dropped only on code 0; on any other
										// code it stays stored and a later refresh will try to
										// unregister it again.
										if (code == 0) {
											UCSharedPreference.setUmsRegistrationId(null);
										}
										umsManager.release();
										Log.d(TAG,
												"Code: " + code + "--->"
														+ String.valueOf(status));
									}
								}.start();

							}
						});
			}
		} catch (Exception e) {
			// Exceptions are only logged; nothing is reported to the connection manager here.
			Log.e(TAG, "sendDeregistrationToServer failed.", e);
		}
	}

	/**
	 * Method to execute refresh for UMS credentials
	 */
	private void refreshUmsToken() {
		String registrationID = UCSharedPreference.getUmsRegistrationId();
		// An empty or null stored id means there is no registration to replace, so a fresh one is
		// made.
		if (TextUtils.isEmpty(registrationID)) {
			registerUmsPush();
		} else {
			try {
				String token = FirebaseInstanceId.getInstance().getToken();
				// Without a Firebase token the failure is reported and the old registration is
				// left in place.
				if (TextUtils.isEmpty(token)) {
					ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterFailed();
				} else {
					final UmsManager manager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
					// The old id is removed first. The callback clears both stored values for any
					// result code and then registers again, so re-registration happens even when
					// unregistering failed.
					manager.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), registrationID,
							new UmsManager.IGenericResult() {

								@Override
								public void onRequestFinished(final int code,
															  final UmsManager.Status status, final Object result) {
									new Thread() {
										public void run() {
											UCSharedPreference.setUmsToken(null);
											UCSharedPreference.setUmsRegistrationId(null);
											Log.d(TAG,
													"Code: " + code + "--->"
															+ String.valueOf(status));
											registerUmsPush();

										}
									}.start();
								}
							});
				}
			} catch (Exception e) {
				Log.e(TAG, "sendDeregistrationToServer failed.", e);
			}
		}
	}

	/**
	 * Registration for the UMS push
	 */
	private void registerUmsPush() {
		try {
			// Any exception from the token lookup, the package lookup or the register call ends up
			// here and is reported as a registration failure.
			final String token = FirebaseInstanceId.getInstance().getToken();
			sendUmsRegistrationToServer(token);
		} catch (Exception e) {
			Log.e(TAG, "Failed to complete token refresh", e);
			ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterFailed();
		}
	}
	/**
	 * Send the new token to be registered in UMS
	 */
	private void sendUmsRegistrationToServer(final String token) throws Exception {
		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		String version = pInfo.versionName;
		String packageName = pInfo.packageName;

		// Each registration gets a newly generated id, which is stored only once the server
		// answers with code 0.
		String registrationId = CommonFunction.generateUmsUdid();

		UmsManager manager = ClientCommonApplication.getInstance().getPushNotificationsManager().getUmsManager();
		// Sends the own JID, the new id, the package name, the platform "Android", the SDK level
		// as text, the app version name and the Firebase token.
		manager.registerDevice(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), registrationId, packageName,
				ANDROID, "" + Build.VERSION.SDK_INT, version, token,
				new UmsManager.IGenericResult() {

					@Override
					public void onRequestFinished(final int code,
												  final UmsManager.Status status, final Object result) {
						new Thread() {
							public void run() {
								// Code 0 counts as success. Only then are the token and id saved,
								// success reported and the UMS message change log fetched; every
								// other code reports failure.
								if (code == 0) {
									UCSharedPreference.setUmsToken(token);
									UCSharedPreference.setUmsRegistrationId(registrationId);
									ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterSuccesfull();
									MockMSRPChatManager.getInstance().getUMSMessageChangeLog();
								} else {
									ClientCommonApplication.getInstance().getConnectionManager().onChatPNRegisterFailed();
								}
								Log.d(TAG,
										"Code chat: " + code + "--->"
												+ String.valueOf(status));
							}
						}.start();
					}
				});
	}
}
