/*
 * Static getters and setters for internal call state in the app's default SharedPreferences: the
 * chosen outgoing call option, the push token and registration id, the one-time emergency location
 * dialog flag and the emergency redirect URL. Writes use apply; reads supply defaults of
 * CALL_OPTION_NOT_SELECTED, null, true or an empty string. As with the other preference helper,
 * the context is captured from CallController at class initialization and reused.
 */
package com.belrito.android.common.configuration;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;

public class InternalCallSharedPreferences
{
    private static final String ONE_TIME_EMERGENCY_LOCATION_DIALOG = "one_time_emergency_location_dialog";
    private static final String KEY_OUTGOING_CALL_OPTION = "outgoing_call_option";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_PUSH_REGISTRATION_ID = "push_registration_id";
    private static final String EMERGENCY_REDIRECT_URL = "emergency_redirect_url";

    /**
     * Sentinel returned by getOutgoingCallOption when the user has not yet chosen an option.
     */
    public static final int CALL_OPTION_NOT_SELECTED = -1;

    protected static final Context ctx = CallController.getInstance().getContext();

    public static void setOutgoingCallOption(int callOption)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt(KEY_OUTGOING_CALL_OPTION, callOption).apply();
    }

    public static int getOutgoingCallOption()
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getInt(KEY_OUTGOING_CALL_OPTION, CALL_OPTION_NOT_SELECTED);
    }

    public static void setToken(String token)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                         .putString(KEY_PUSH_TOKEN, token).apply();
    }

    public static String getToken()
    {
        // Returns null, not an empty string, when no token has been stored, so callers can tell
        // never-set apart from empty.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_PUSH_TOKEN, null);
    }

    public static void setRegistrationId(String registrationId)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                         .putString(KEY_PUSH_REGISTRATION_ID, registrationId).apply();
    }

    public static String getRegistrationId()
    {
        // Null when no registration id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_PUSH_REGISTRATION_ID, null);
    }

    public static void setShowEmergencyLocationDialog(boolean shouldShow)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ONE_TIME_EMERGENCY_LOCATION_DIALOG, shouldShow).apply();
    }

    public static boolean shouldShowEmergencyLocationDialog()
    {
        // Defaults to true, so the dialog counts as due until false is stored with
        // setShowEmergencyLocationDialog.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ONE_TIME_EMERGENCY_LOCATION_DIALOG, true);
    }

    public static void setEmergencyRedirectUrl(String redirectUrl)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(EMERGENCY_REDIRECT_URL, redirectUrl).apply();
    }

    public static String getEmergencyRedirectUrl()
    {
        // Empty string when no URL has been stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(EMERGENCY_REDIRECT_URL, "");
    }
}
