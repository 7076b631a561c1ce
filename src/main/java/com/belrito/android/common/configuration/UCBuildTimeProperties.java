/*
 * Build-time settings as interface constants, each resolved once from the application context's
 * resources when the interface is first initialized. Boolean flags go through
 * Boolean.parseBoolean, and the string settings are used as read. The application instance must
 * exist before any constant is touched, because every value depends on it.
 */
package com.belrito.android.common.configuration;

import android.content.Context;

import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

public interface UCBuildTimeProperties
{
    /**
     * Captured during interface initialization; every resource-based constant below reads through
     * this same context.
     */
    public static final Context ctx = ClientCommonApplication.getInstance();
    public static final String DEFAULT_LICENSE = "broadtouch business communicator mobile - video";
    /**
     * Boolean.parseBoolean yields true only for "true" in any case; "yes", "1" or an empty string
     * all give false.
     */
    public static final boolean ARE_ALL_HTTP_CERTIFICATES_ALLOWED = Boolean.parseBoolean(ctx.getString(R.id.allow_all_https_certificates));
    public static final boolean SAVE_CRASHES_LOCALLY = Boolean.parseBoolean(ctx.getString(R.id.save_crashes_locally));

    public static final boolean DISABLE_LOGGING = Boolean.parseBoolean(ctx.getString(R.id.disable_logging));
    public static final boolean SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE = Boolean.parseBoolean(ctx.getString(R.id.should_prevent_running_on_rooted_device));
    public static final boolean SHOULD_SHOW_WIFI_POLICY_DIALOG = Boolean.parseBoolean(ctx.getString(R.id.show_wifi_warning_dialog));

    public static final boolean DEVICE_LOCK = Boolean.parseBoolean(ctx.getString(R.string.device_lock));

    public static final boolean REMEMBER_PASSWORD = Boolean.parseBoolean(ctx.getString(R.string.enable_remember_password_option));
    public static final boolean LOGIN_SHOW_REGION_URL = Boolean.parseBoolean(ctx.getString(R.string.show_region_url));
    public static final boolean SHOW_PHONE_NUMBER_ON_LOGIN = Boolean.parseBoolean(ctx.getString(R.string.show_phone_number_on_login));
    /**
     * Fixed at false in code and not read from resources, so no resource change can turn it on;
     * FIPS_ENABLED below is the same.
     */
    public static final boolean ALLOW_SCREEN_SHARING_ON_PHONE = false;

    public static final boolean FIPS_ENABLED = false;

    /**
     * String constants hold the resource text exactly as returned, with no parsing or trimming.
     */
    public static final String DEFAULT_CONTACT_DOMAIN = ctx.getString(R.id.defaultcontactdomain);
    public static final String FORM_FACTOR = ctx.getString(R.string.form_factor);

    public static final String LOGIN_URL = ctx.getString(R.string.login_url);
    public static final String XSI_ACTIONS_PATH = ctx.getString(R.string.xsi_actions_path);
    public static final String SSO_CONTEXT = ctx.getString(R.string.sso_context);

    public static final String DEVICE_TYPE_MOBILE = ctx.getString(R.string.device_type_mobile);
    public static final String DEVICE_TYPE_TABLET = ctx.getString(R.string.device_type_tablet);

    public static final String HELPLINK_URL = ctx.getString(R.string.helplink);
    public static final String HELPLINKTABLET_URL = ctx.getString(R.string.helplinktablet);

    public static final String TROUBLESHOOTING_EMAIL = ctx.getString(R.string.troubleshooting_email);
}
