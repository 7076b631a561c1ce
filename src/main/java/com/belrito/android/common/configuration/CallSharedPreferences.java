/*
 * Static getters and setters for call and diagnostic settings kept in the app's default
 * SharedPreferences. Each setter writes one key with apply, which updates memory at once and
 * writes to disk later, and each getter reads the same key with a fixed default. The context is
 * taken once from CallController when the class is first used, so CallController must be ready
 * before any accessor runs. Never-written values read back as false for the diagnostic flags, true
 * for both VoIP flags, 3 for the persona option and an empty string for the own number.
 */
package com.belrito.android.common.configuration;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.utils.Log;

public class CallSharedPreferences
{
    /**
     * These key strings are what is stored on the device; renaming one makes earlier saved values
     * unreachable and the getter falls back to its default.
     */
    private static final String IS_LOGGING_ENABLED = "is_logging_enabled";
    private static final String IS_CRASH_REPORTING_ENABLED = "is_crash_reporting_enabled";
    private static final String IS_CALL_QUALITY_INFO_ENABLED = "is_call_quality_info_enabled";
    private static final String IS_LOG_WRITING_ENABLED = "is_log_writing_enabled";
    private static final String IS_PACKET_LOGGING_ENABLED = "is_packet_logging_enabled";

    private static final String DUAL_PERSONA_MANAGEMENT_MENU_OPTION = "persona_management";
    private static final String KEY_VOIP_MODE_ACTIVE = "key_voip_mode_active";
    private static final String KEY_VOIP_OVER_CELLUAR_ENABLED = "key_voip_over_celluar_enabled";
    private static final String KEY_OWN_PHONE_NUMBER = "own_phone_number";

    protected static final String TAG = Log.getTagClient(CallSharedPreferences.class);
    /**
     * Evaluated once during class initialization and never refreshed; every accessor in the class
     * uses this same context.
     */
    protected static final Context ctx = CallController.getInstance().getContext();

    public static void setCallQualityInfoEnabled(boolean qualityInfoEnabled)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(IS_CALL_QUALITY_INFO_ENABLED, qualityInfoEnabled).apply();
    }

    public static boolean isCallQualityInfoEnabled()
    {
        // Read fresh from preferences on each call, so a value set with apply is visible
        // immediately to the next get.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_CALL_QUALITY_INFO_ENABLED, false);
    }

    public static void setLoggingEnabled(boolean loggingEnabled)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(IS_LOGGING_ENABLED, loggingEnabled).apply();
    }

    public static boolean isLoggingEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_LOGGING_ENABLED, false);
    }

    public static void setLogWritingEnabled(boolean logWritingEnabled)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(IS_LOG_WRITING_ENABLED, logWritingEnabled).apply();
    }

    public static boolean isLogWritingEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_LOG_WRITING_ENABLED, false);
    }

    public static void setPacketLoggingEnabled(boolean packetLoggingEnabled)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(IS_PACKET_LOGGING_ENABLED, packetLoggingEnabled).apply();
    }

    public static boolean isPacketLoggingEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_PACKET_LOGGING_ENABLED, false);
    }

    public static void setCrashReportingEnabled(boolean crashReportingEnabled)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                         .putBoolean(IS_CRASH_REPORTING_ENABLED, crashReportingEnabled).apply();
    }

    public static boolean isCrashReportingEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(IS_CRASH_REPORTING_ENABLED, false);
    }

    public static void setDualPersonaManagementCallOption(int menuOption)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                         .putInt(DUAL_PERSONA_MANAGEMENT_MENU_OPTION, menuOption).apply();
    }

    public static int getDualPersonaManagementCallOption()
    {
        // Returns 3 when no option has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                                .getInt(DUAL_PERSONA_MANAGEMENT_MENU_OPTION, 3);
    }

    public static void setVoipModeActive(boolean voipModeActive)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                         .edit().putBoolean(KEY_VOIP_MODE_ACTIVE, voipModeActive).apply();
    }

    /**
     * Lets the caller choose the default for a never-stored value; the no-argument overload below
     * passes true.
     */
    public static boolean isVoipModeActive(boolean defaultValue)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_VOIP_MODE_ACTIVE, defaultValue);
    }

    public static boolean isVoipModeActive()
    {
        return isVoipModeActive(true);
    }

    public static void setVoipOverCellularEnabled(boolean voipOverCelluarEnabled)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                         .edit().putBoolean(KEY_VOIP_OVER_CELLUAR_ENABLED, voipOverCelluarEnabled).apply();
    }

    public static boolean isVoipOverCellularEnabled()
    {
        // Defaults to true, so VoIP over cellular counts as enabled until false is explicitly
        // stored.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_VOIP_OVER_CELLUAR_ENABLED, true);
    }

    public static void setOwnPhoneNumber(String ownPhoneNumber)
    {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                         .edit().putString(KEY_OWN_PHONE_NUMBER, ownPhoneNumber).apply();
    }

    public static String getOwnPhoneNumber()
    {
        // Returns an empty string, never null, when no number has been saved.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_OWN_PHONE_NUMBER, "");
    }
}
