/*
 * Starts activities for help, SMS and the login form's phone field check, and turns a missing
 * handler app into a "feature not supported" toast instead of a crash.
 */
package com.welmelin.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.SipUtils;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

/**
 * Helpers that need an activity or the device: the login form, help, SMS. The ones on views and
 * dimensions are SipUtils', which this class extends.
 */
public class ContextUtils extends SipUtils {

    /**
     * @return true when the login form asks for the phone number: the build shows it and the
     *         device can make phone calls
     */
    public static boolean hasLoginPhoneField(Activity activity) {
        // Both the build flag and the device's phone capability must hold; the check stops at a
        // false build flag.
        return UCBuildTimeProperties.SHOW_PHONE_NUMBER_ON_LOGIN && hasPhoneCapabilities(activity);
    }

    /**
     * Opens the help page in the browser.
     */
    public static void launchHelpLink(Activity activity) {
        String helpUrl = UCSharedPreference.getHelpUrl();
        // With no help URL configured, the call does nothing.
        if (TextUtils.isEmpty(helpUrl)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes an SMS to the number, or to the number the user picks when there are several.
     *
     * @param name the contact's name, the title of the choice
     */
    public static void sendSmsMms(final Activity activity, final ArrayList<String> numbers, String name) {
        // An empty list does nothing; a single number skips the dialog.
        if (numbers.size() == 1) {
            sendSmsMms(activity, numbers.get(0));
        } else if (numbers.size() > 1) {
            new AlertDialog.Builder(activity).setTitle(name)
                    .setItems(numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendSmsMms(activity, numbers.get(which));
                        }
                    }).show();
        }
    }

    public static void sendSmsMms(Activity activity, String number) {
        try {
            // The SMS intent comes from IntentUtils; if no app handles it, the user sees a toast.
            activity.startActivity(IntentUtils.getSmsIntent(number));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
    }
}
