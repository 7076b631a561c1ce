/*
 * Keeps the app's login, server, UI-flag and push-message settings in the default
 * SharedPreferences, through static setters and getters that each touch one key via the inherited
 * ctx. Several getters fall back when nothing is stored: to the single hardcoded login entry, to
 * build-time properties, or to the configuration held by CallController. A restore set saves the
 * current user's server URL, actions path and password encrypted with the user name as key, plus
 * the config XML and call settings in private files whose names start with that user name.
 * restoreInfo copies that set back into the live keys, and clearRestoreInfo blanks the keys and
 * deletes both files. The stored-file readers find their files through the saved restore user, so
 * they return data only after storeRestoreInfo has run.
 */
package com.belrito.android.common.configuration;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.belrito.android.xsilibrary.util.CryptoUtils.decrypt;
import static com.belrito.android.xsilibrary.util.CryptoUtils.decryptLong;
import static com.belrito.android.xsilibrary.util.CryptoUtils.decryptStream;
import static com.belrito.android.xsilibrary.util.CryptoUtils.encrypt;
import static com.belrito.android.xsilibrary.util.CryptoUtils.encryptLong;
import static com.belrito.android.xsilibrary.util.CryptoUtils.encryptStream;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.module.LoginInfo;
import com.belrito.android.common.utils.LoginUtils;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * All members are static and share the Context ctx and the TAG from CallSharedPreferences, so ctx
 * must be set before any method here is called.
 */
public class UCSharedPreference extends CallSharedPreferences {

	private static final String SHOULD_SHOW_ANYWHERE_REMINDER = "anywhere_reminder";
	private static final String ANDROID = "/android";
	private static final String ANDROID_TABLET = "/android/tablet";
	private static final String SEND_ANALYTICS_ENABLED = "send_analytics_enabled";
	/**
	 * Held only in memory and never written to preferences, so it is null in a new process until
	 * setLastLoggedInPassword or restoreInfo sets it.
	 */
	private static String lastLoggedInPassword;
	private static final String KEY_LOGGED_IN = "key_logged_in";
	private static final String KEY_REMEMBER_PASSWORD = "remember_password";
	private static final String KEY_LAST_LOGGED_IN_USER = "last_logged_in_user";
	private static final String KEY_LAST_DIALED_NUMBER = "last_dialed_number";
	private static final String KEY_XSI_URL = "xsi_url";
	private static final String KEY_XSI_ACTIONS_PATH = "xsi_actions_path";
	private static final String KEY_XSI_DOMAIN = "xsi_domain";
	private static final String KEY_RESTORE_PN_FAC = "key_restore_pn_fac";
	private static final String KEY_RESTORE_URL = "restore_url";
	private static final String KEY_RESTORE_ACTION_PATH = "restore_action_path";
	private static final String KEY_RESTORE_USER = "restore_user";
	private static final String KEY_RESTORE_PASS = "restore_pass";
	private static final String KEY_RESTORE_IS_USING_TOKEN = "restore_is_using_token";
	private static final String KEY_RESTORE_REMEBER_PASS = "restore_remeber_pass";
	private static final String CALLSETINGS_FILENAME = "callsettings.data";
	private static final String CONFIG_FILENAME = "config.xml";
	private static final String KEY_PUSH_UMS_REGISTRATION_ID = "push_ums_registration_id";
	private static final String KEY_PUSH_UMS_TOKEN = "push_ums_token";
	private static final String KEY_PUSH_UMS_MESSAGE_TIMESTAMP = "push_ums_message_timestamp";
	private static final String KEY_IS_EULA_ACCEPTED = "isaccepted";
	private static final String KEY_OWN_LINE_PORT = "own_line_port";
	private static final String KEY_SCA_INCOMING_LINE_PORT = "sca_incoming_line_port";
	private static final String KEY_SCA_OUTGOING_LINE_PORT = "sca_outgoing_line_port";
	private static final String KEY_DISPLAY_NAME_ORDER = "display_name_order";
	private static final String KEY_SORT_NAME_ORDER = "sort_name_order";
	private static final String KEY_IS_USING_TOKEN = "last_is_using_token";
	private static final String KEY_CONFIG_HELP_URL = "config_help_url";
	private static final String KEY_SHORT_NAME = "short_name";
	private static final String KEY_SSO_IDP_NAME = "last_sso_idp_name";
	private static final String ONE_TIME_WELCOME_DIALOG = "one_time_welcome_dialog";
	private static final String ONE_TIME_CONFIRMATION_DIALOG = "one_time_confirmation_dialog";
	private static final String ONE_TIME_EMERGENCY_DIALOG = "one_time_emergency_dialog";

	public static void setSendAnalyticsEnabled(boolean isEnabled) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(SEND_ANALYTICS_ENABLED, isEnabled).apply();
	}

	/**
	 * Defaults to true, so analytics are reported until the user turns them off; the anywhere
	 * reminder and the welcome and confirmation dialogs likewise default to showing.
	 */
	public static boolean isSendAnalyticsEnabled() {
		return getDefaultSharedPreferences(ctx).getBoolean(
				SEND_ANALYTICS_ENABLED, true);
	}

	public static void setShowAnywhereReminder(boolean isEnabled) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(SHOULD_SHOW_ANYWHERE_REMINDER, isEnabled).apply();
	}

	public static boolean shouldShowAnywhereReminder() {
		return getDefaultSharedPreferences(ctx).getBoolean(
				SHOULD_SHOW_ANYWHERE_REMINDER, true);
	}

	public static void setShowWelcomeDialog(boolean isEnabled) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ONE_TIME_WELCOME_DIALOG, isEnabled).apply();
	}

	public static void setShowConfirmationDialog(boolean isEnabled) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ONE_TIME_CONFIRMATION_DIALOG, isEnabled).apply();
	}

	public static boolean shouldShowWelcomeDialog() {
		return getDefaultSharedPreferences(ctx).getBoolean(
				ONE_TIME_WELCOME_DIALOG, true);
	}

	public static boolean shouldShowConfirmationDialog() {
		return getDefaultSharedPreferences(ctx).getBoolean(
				ONE_TIME_CONFIRMATION_DIALOG, true);
	}

	public static void setRememberPassword(boolean rememberPassword) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(KEY_REMEMBER_PASSWORD, rememberPassword).apply();
	}

	public static void setLoggedIn(boolean isLoggedIn) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(KEY_LOGGED_IN, isLoggedIn).apply();
	}

	/**
	 * Defaults to false, as do the logged-in, licence-accepted, token and emergency-dialog flags,
	 * so a fresh install starts logged out with nothing accepted.
	 */
	public static boolean shouldRememberPassword() {
		return getDefaultSharedPreferences(ctx).getBoolean(
				KEY_REMEMBER_PASSWORD, false);
	}

	public static boolean isLoggedIn() {
		return getDefaultSharedPreferences(ctx).getBoolean(KEY_LOGGED_IN, false);
	}

	public static void setLastLoggedInUser(String username) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_LAST_LOGGED_IN_USER, username).apply();
	}

	public static String getLastLoggedInUser() {
		return getDefaultSharedPreferences(ctx).getString(
				KEY_LAST_LOGGED_IN_USER, "");
	}

	public static void setSsoIdp(String ssoIdp) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_SSO_IDP_NAME, ssoIdp).apply();
	}

	public static String getSsoIdpName() {
		return getDefaultSharedPreferences(ctx).getString(KEY_SSO_IDP_NAME,
				"");
	}

	public static void setLastLoggedInPassword(String password) {
		lastLoggedInPassword = password;
	}

	public static String getLastLoggedInPassword() {
		return lastLoggedInPassword;
	}

	public static void setLastDialedNumber(String phoneNumber) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(getLastDialedNumberPreferenceKey(), phoneNumber)
				.apply();
	}

	/**
	 * Returns "" when the current user has never dialed, because the key differs for each user.
	 */
	public static String getLastDialedNumber() {
		return getDefaultSharedPreferences(ctx).getString(
				getLastDialedNumberPreferenceKey(), "");
	}

	/**
	 * The key is built from the last logged-in user, so each account keeps its own last number:
	 * user "u1" reads and writes "u1_last_dialed_number". Changing the last logged-in user
	 * switches which number is seen.
	 */
	private static String getLastDialedNumberPreferenceKey() {
		return getLastLoggedInUser() + "_last_dialed_number";
	}

	public static void setXsiURL(String xsiURL) {
		getDefaultSharedPreferences(ctx).edit().putString(KEY_XSI_URL, xsiURL)
				.apply();
	}

	public static String getXsiURL() {
		return getDefaultSharedPreferences(ctx).getString(KEY_XSI_URL, "");
	}

	/**
	 * Falls back to the build-time contact domain, not "", when no domain has been stored.
	 */
	public static String getXsiDomain() {
		return getDefaultSharedPreferences(ctx).getString(KEY_XSI_DOMAIN,
				UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN);
	}

	public static void setXsiDomain(String xsiDomain) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_XSI_DOMAIN, xsiDomain).apply();
	}

	public static void setXsiActionsPath(String xsiActionsPath) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_XSI_ACTIONS_PATH, xsiActionsPath).apply();
	}

	private static String getXsiActionsPathFromSharedPreferences() {
		return getDefaultSharedPreferences(ctx).getString(
				KEY_XSI_ACTIONS_PATH, "");
	}

	/**
	 * A single hardcoded login entry always wins over the stored XSI URL. Otherwise the stored
	 * value is returned, with null or empty turned into "".
	 */
	public static String getServerUrl() {
		String configUri = getXsiURL();
		// A single hardcoded login URL takes precedence over the stored one
		if (LoginUtils.hasSingleHardcodedUrl()) {
			configUri = ((LoginInfo) LoginUtils.getLoginMenuItems().get(0)).getLoginUrl();
		} else {
			configUri = TextUtils.isEmpty(configUri) ? ""
					: configUri;
		}
		return configUri;
	}

	/**
	 * The precedence is the reverse of getServerUrl: a stored actions path wins, and the hardcoded
	 * entry's XSI path is used only when nothing is stored.
	 */
	public static String getXsiActionsPath() {
		String xsiActionsPath = getXsiActionsPathFromSharedPreferences();
		if (TextUtils.isEmpty(xsiActionsPath)) {
			if (LoginUtils.hasSingleHardcodedUrl()) {
				xsiActionsPath = ((LoginInfo) LoginUtils.getLoginMenuItems()
						.get(0)).getXsiPath();
			} else {
				xsiActionsPath = "";
			}
		}
		return xsiActionsPath;
	}

	/**
	 * True only when the restore URL, user and password are all non-empty; because
	 * clearRestoreInfo writes "" into each, this returns false right after a clear.
	 */
	public static boolean hasRestoreInfo() {
		Log.d("RESTORE", "checking restoreInfo");
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(ctx);
		return !TextUtils.isEmpty(sharedPreferences.getString(KEY_RESTORE_URL,
				""))
				&& !TextUtils.isEmpty(sharedPreferences.getString(
						KEY_RESTORE_USER, ""))
				&& !TextUtils.isEmpty(sharedPreferences.getString(
						KEY_RESTORE_PASS, ""));
	}

	/**
	 * The user name is stored as plain text while the URL, actions path, password and PN code are
	 * encrypted with it as key, and the same name prefixes both files. restoreInfo and the
	 * stored-file getters rely on reading this name back to find and decrypt everything.
	 */
	public static void storeRestoreInfo(String configXml,
			CallSettingsData callSettingsData) {
		Log.d("RESTORE", "storing restoreInfo");
		String userName = CallController.getInstance().getCurrentUsername();
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(ctx);
		Editor editor = sharedPreferences.edit();

		// Uses getServerUrl, so a hardcoded login URL is saved rather than the stored one when
		// there is a single hardcoded entry.
		editor.putString(KEY_RESTORE_URL,
				encrypt(ctx, userName, getServerUrl()));
		// Saves the raw stored actions path, without getXsiActionsPath's hardcoded fallback, so an
		// empty path stays empty here.
		editor.putString(KEY_RESTORE_ACTION_PATH, encrypt(ctx, userName,
				getXsiActionsPathFromSharedPreferences()));
		editor.putString(KEY_RESTORE_USER, userName);
		// The password goes through the long form of encryption; restoreInfo tries the long form
		// first when reading it back.
		editor.putString(KEY_RESTORE_PASS, encryptLong(ctx, userName,
				CallController.getInstance().getCurrentPassword()));
		editor.putBoolean(KEY_RESTORE_IS_USING_TOKEN,
				CallController.getInstance().isUsingToken());
		editor.putBoolean(KEY_RESTORE_REMEBER_PASS, shouldRememberPassword());
		String pnString = CallController.getInstance().getFacPNRetrieve();
		// Written only when non-empty, so an earlier PN code is left in place when the current one
		// is empty.
		if (!TextUtils.isEmpty(pnString)) {
			editor.putString(KEY_RESTORE_PN_FAC,
					encrypt(ctx, userName, pnString));
		}
		// apply updates the in-memory preferences at once, which storeCallSettings below needs,
		// since it reads back the restore user just written.
		editor.apply();

		// The encrypted config is written as "<user>config.xml" in app-private storage, replacing
		// any earlier file. A write failure is only logged, so the keys above stay stored without
		// the file.
		String encryptConfig = encryptLong(ctx, userName, configXml);
		try {
			FileOutputStream fileOutputStream = (FileOutputStream) ctx
					.openFileOutput(userName + CONFIG_FILENAME,
							Context.MODE_PRIVATE);
			fileOutputStream.write(encryptConfig.getBytes());
			fileOutputStream.close();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		storeCallSettings(callSettingsData);
	}

	/**
	 * Does nothing when no restore user is stored. Otherwise it replaces "<user>callsettings.data"
	 * with the encrypted settings, logging any failure.
	 */
	public static void storeCallSettings(CallSettingsData callSettingsData) {
		String userName = getDefaultSharedPreferences(ctx).getString(
				KEY_RESTORE_USER, "");
		if (!TextUtils.isEmpty(userName)) {
			try {
				FileOutputStream callFileOutputStream = (FileOutputStream) ctx
						.openFileOutput(userName + CALLSETINGS_FILENAME,
								Context.MODE_PRIVATE);
				encryptStream(ctx, userName, callSettingsData,
						callFileOutputStream);
				callFileOutputStream.flush();
				callFileOutputStream.close();
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Returns false and changes nothing when the decrypted restore URL is not a valid URL, for
	 * example after clearRestoreInfo. On success it copies the URL, user and actions path into the
	 * live keys, sets the in-memory password and the token flag. The remember-password flag and
	 * the PN code are left in storage.
	 */
	public static boolean restoreInfo() {
		Log.d("RESTORE", "restoring restoreInfo");
		boolean restore = false;
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(ctx);
		String userName = sharedPreferences
				.getString(KEY_RESTORE_USER, "");
		String restoreXsiURL = decrypt(userName,
				sharedPreferences.getString(KEY_RESTORE_URL, ""));
		if (XsiRequestManager.isValidURL(restoreXsiURL)) {
			setXsiURL(restoreXsiURL);
			setLastLoggedInUser(userName);
			setXsiActionsPath(decrypt(userName, sharedPreferences.getString(
					KEY_RESTORE_ACTION_PATH, "")));

			// The long decryption may throw or yield empty; either way the short decrypt is then
			// tried on the same stored string, so passwords stored in either form can be read.
			String password = null;
			try {
				password = decryptLong(ctx, userName,
						sharedPreferences.getString(KEY_RESTORE_PASS, ""));
			} catch (Exception e) {
				// Falls back to the short decryption below
			}
			if (TextUtils.isEmpty(password)) {
				password = decrypt(userName, sharedPreferences.getString(
						KEY_RESTORE_PASS, ""));
			}
			setLastLoggedInPassword(password);
			setIsUsingToken(sharedPreferences.getBoolean(
					KEY_RESTORE_IS_USING_TOKEN, false));
			restore = true;
		}

		return restore;
	}

	/**
	 * Returns null when the file is missing or cannot be read or decrypted, since every failure is
	 * caught and logged. The file is read in 1024-byte chunks, each turned into a String and
	 * appended, before the whole text is decrypted.
	 */
	public static String getStoredUCConfig() {
		Log.d("RESTORE", "getStoredUCConfig");
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(ctx);
		String userName = sharedPreferences
				.getString(KEY_RESTORE_USER, "");
		String configXml = null;
		try {
			FileInputStream fileInput = ctx.openFileInput(userName
					+ CONFIG_FILENAME);
			StringBuffer configString = new StringBuffer();
			byte[] input = new byte[1024];
			int size;
			while ((size = fileInput.read(input)) != -1) {
				configString.append(new String(input, 0, size));
				input = new byte[1024];
			}
			fileInput.close();
			configXml = decryptLong(ctx, userName, configString.toString());
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		return configXml;
	}

	/**
	 * Returns null when the file is missing or decryption fails; the result is whatever
	 * decryptStream yields, cast to CallSettingsData.
	 */
	public static CallSettingsData getStoredCallSettings() {
		Log.d("RESTORE", "getStoredUCConfig");
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(ctx);
		String userName = sharedPreferences
				.getString(KEY_RESTORE_USER, "");

		CallSettingsData callSettingsData = null;
		try {
			FileInputStream callFileInput = ctx.openFileInput(userName
					+ CALLSETINGS_FILENAME);
			callSettingsData = (CallSettingsData) decryptStream(ctx, userName,
					callFileInput);
			callFileInput.close();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}

		return callSettingsData;
	}

	/**
	 * The user name is read before the keys are blanked because it is needed to build both file
	 * names. Keys are set to "" or false rather than removed, which is enough to make
	 * hasRestoreInfo return false.
	 */
	public static void clearRestoreInfo() {
		Log.d("RESTORE", "clearing restoreInfo");
		SharedPreferences sharedPreferences = getDefaultSharedPreferences(ctx);
		String userName = sharedPreferences
				.getString(KEY_RESTORE_USER, "");
		Editor edit = sharedPreferences.edit();

		edit.putString(KEY_RESTORE_URL, "");
		edit.putString(KEY_RESTORE_ACTION_PATH, "");
		edit.putString(KEY_RESTORE_USER, "");
		edit.putString(KEY_RESTORE_PASS, "");
		edit.putString(KEY_RESTORE_PN_FAC, "");
		edit.putBoolean(KEY_RESTORE_IS_USING_TOKEN, false);
		edit.putBoolean(KEY_RESTORE_REMEBER_PASS, false);

		edit.apply();

		// deleteFile returns false when the file does not exist; the result is only logged, so
		// clearing with no files is harmless.
		boolean result = ctx.deleteFile(userName + CONFIG_FILENAME);
		Log.d(TAG, "Config file deleted: " + result);

		result = ctx.deleteFile(userName + CALLSETINGS_FILENAME);
		Log.d(TAG, "Callsettings file deleted: " + result);
	}

	public static void setUmsRegistrationId(String registrationId) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_PUSH_UMS_REGISTRATION_ID, registrationId)
				.apply();
	}

	/**
	 * Unlike most string getters here, this and getUmsToken return null rather than "" when
	 * nothing is stored.
	 */
	public static String getUmsRegistrationId() {
		return getDefaultSharedPreferences(ctx).getString(
				KEY_PUSH_UMS_REGISTRATION_ID, null);
	}

	public static void setUmsToken(String token) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_PUSH_UMS_TOKEN, token).apply();
	}

	public static String getUmsToken() {
		return getDefaultSharedPreferences(ctx).getString(KEY_PUSH_UMS_TOKEN,
				null);
	}

	/**
	 * The key is prefixed with the current username, so each account keeps its own timestamp.
	 */
	public static void setUmsMessageTimestamp(long timestamp) {
		getDefaultSharedPreferences(ctx)
				.edit()
				.putLong(
						CallController.getInstance().getCurrentUsername()
								+ "_" + KEY_PUSH_UMS_MESSAGE_TIMESTAMP,
						timestamp).apply();
	}

	/**
	 * The result is never earlier than the retention filter: with example values stored 1000 and
	 * filter 5000 it returns 5000, and with stored 6000 it returns 6000. With nothing stored, the
	 * filter itself is returned.
	 */
	public static long getUmsMessageTimestamp() {
		SharedPreferences preferences = getDefaultSharedPreferences(ctx);
		long retentionDaysFilter = SipUtils.getRetentionDaysFilter();
		long result = preferences.getLong(CallController.getInstance()
				.getCurrentUsername()
				+ "_" + KEY_PUSH_UMS_MESSAGE_TIMESTAMP, retentionDaysFilter);
		if (retentionDaysFilter > result) {
			result = retentionDaysFilter;
		}
		return result;
	}

	public static void setLisenceAccepted(boolean accepted) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(KEY_IS_EULA_ACCEPTED, accepted).apply();
	}

	public static boolean isLisenceAccepted() {
		return getDefaultSharedPreferences(ctx).getBoolean(
				KEY_IS_EULA_ACCEPTED, false);
	}

	public static void setOwnLinePort(String ownLinePort) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_OWN_LINE_PORT, ownLinePort).apply();
	}

	public static String getOwnLinePort() {
		return getDefaultSharedPreferences(ctx).getString(KEY_OWN_LINE_PORT,
				"");
	}

	public static void setScaIncomingLinePort(String scaIncomingLinePort) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_SCA_INCOMING_LINE_PORT, scaIncomingLinePort)
				.apply();
	}

	public static String getScaIncomingLinePort() {
		return getDefaultSharedPreferences(ctx).getString(
				KEY_SCA_INCOMING_LINE_PORT, "");
	}

	public static void setScaOutgoingLinePort(String scaOutgoingLinePort) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_SCA_OUTGOING_LINE_PORT, scaOutgoingLinePort)
				.apply();
	}

	public static String getScaOutgoingLinePort() {
		return getDefaultSharedPreferences(ctx).getString(
				KEY_SCA_OUTGOING_LINE_PORT, "");
	}

	public static void setShortNameOrder(String shortNames) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_SHORT_NAME, shortNames).apply();
	}

	/**
	 * An empty stored value defers to the short names in CallController's UC configuration, so
	 * clearing the preference restores the configured setting; the display and sort orders below
	 * work the same way.
	 */
	public static String getShortNameOrder() {
		String shortName = getDefaultSharedPreferences(ctx).getString(
				KEY_SHORT_NAME, "");
		if (TextUtils.isEmpty(shortName)) {
			shortName = CallController.getInstance().getUCConfiguration()
					.getShortNames();
		}
		return shortName;
	}

	public static void setNameDisplayOrder(String nameDisplayOrder) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_DISPLAY_NAME_ORDER, nameDisplayOrder).apply();
	}

	public static String getNameDisplayOrder() {
		String displayOrder = getDefaultSharedPreferences(ctx).getString(
				KEY_DISPLAY_NAME_ORDER, "");
		if (TextUtils.isEmpty(displayOrder)) {
			displayOrder = CallController.getInstance().getUCConfiguration()
					.getDisplayOrder();
		}
		return displayOrder;
	}

	public static void setNameSortOrder(String nameSortOrder) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_SORT_NAME_ORDER, nameSortOrder).apply();
	}

	public static String getNameSortOrder() {
		String sortOrder = getDefaultSharedPreferences(ctx).getString(
				KEY_SORT_NAME_ORDER, "");
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = CallController.getInstance().getUCConfiguration()
					.getSortOrder();
		}
		return sortOrder;
	}

	/**
	 * A separate key from the restore flag; restoreInfo copies the restore flag into this one.
	 */
	public static void setIsUsingToken(boolean isUsingToken) {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(KEY_IS_USING_TOKEN, isUsingToken).apply();
	}

	public static boolean isUsingToken() {
		return getDefaultSharedPreferences(ctx).getBoolean(KEY_IS_USING_TOKEN,
				false);
	}

	public static void setHelpUrl(String helpUrl) {
		getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_CONFIG_HELP_URL, helpUrl).apply();
	}

	/**
	 * With no configured URL, returns the build-time tablet or phone help link. Otherwise it
	 * appends a suffix to the configured value: "H" becomes "H/android/tablet" on a tablet and
	 * "H/android" elsewhere.
	 */
	public static String getHelpUrl() {
		String configHelpUrlStr = getDefaultSharedPreferences(ctx).getString(
				KEY_CONFIG_HELP_URL, "");
		return TextUtils.isEmpty(configHelpUrlStr) ? CallController
				.getInstance().isTablet() ? UCBuildTimeProperties.HELPLINKTABLET_URL
				: UCBuildTimeProperties.HELPLINK_URL
				: CallController.getInstance().isTablet() ? configHelpUrlStr
						+ ANDROID_TABLET : configHelpUrlStr + ANDROID;
	}

	/**
	 * Only sets the flag to true; no method here sets it back to false.
	 */
	public static void acceptOneTimeEmergencyDialog() {
		getDefaultSharedPreferences(ctx).edit()
				.putBoolean(ONE_TIME_EMERGENCY_DIALOG, true).apply();
	}

	public static boolean isOneTimeEmergencyDialogAccepted() {
		return getDefaultSharedPreferences(ctx).getBoolean(
				ONE_TIME_EMERGENCY_DIALOG, false);
	}
}
