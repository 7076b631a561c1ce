/*
 * Static helpers that build client identification strings from CallController's application name
 * and device type plus the app version. They also derive a device-and-user identifier, check input
 * characters and build the resource Uri of the message sound. Every builder reads the
 * CallController singleton on each call, so it has to be set up before any of them is used.
 */
package com.belrito.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.utils.ApplicationVersion;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.calling.R;

public class CommonFunction
{
    /**
     * True for null or empty input. Otherwise the whole string must be an optional leading +
     * followed only by letters, digits or the characters . _ @ + ~ ! * -. For example,
     * "+john.doe@x" passes and "a b" fails on the space.
     */
    public static boolean matcherCharacters(String s) {
        boolean result = false;
        if (TextUtils.isEmpty(s)) {
            result = true;
        } else {
            String regx = "\\+?[a-zA-Z0-9._@+~!*-]*";
            Pattern p = Pattern.compile(regx);
            Matcher matcher = p.matcher(s);
            result = matcher.matches();
        }
        return result;
    }
	
    public static String generateXmppResourceId(Context context)
    {
        StringBuilder sb = new StringBuilder();
        // Produces "bc-uc - <name> (<version>  Android Mobile) <nine digits>", with two spaces
        // before Android because one is appended here and another leads the device text.
        sb.append("bc-uc - ");

        CallController callController = CallController.getInstance();
        sb.append(callController.getApplicationName());

        sb.append(" (");
        sb.append(ApplicationVersion.getApplicationVersion(context));
        sb.append(" ");

        if (CallController.getInstance().isTablet())
            sb.append(" Android Tablet");
        else
            sb.append(" Android Mobile");
        sb.append(")");

        long min = 100000000;
        long max = 999999999;
        Random r = new Random();
        // nextDouble lies in [0,1), so the suffix falls in 100000000..999999998 and always has
        // nine digits. For example, 0.5 gives 100000000 + 449999999 = 549999999, so two calls
        // almost always differ.
        long randomInt = min + (long) (r.nextDouble() * (max-min));


        sb.append(" ").append(Long.toString(randomInt));
        return sb.toString();
    }

    /**
     * Format is "<name> Android Tablet|Mobile <version> Android (<SDK_INT>)", so on API level 28
     * it ends "Android (28)".
     */
    public static String generateProdID(Context context)
    {
        StringBuilder sb = new StringBuilder();

        CallController callController = CallController.getInstance();
        sb.append(callController.getApplicationName());
        if (callController.isTablet()) {
            sb.append(" Android Tablet ");
        } else {
            sb.append(" Android Mobile ");
        }
        sb.append(ApplicationVersion.getApplicationVersion(context));
        sb.append(" Android (");
        sb.append(Build.VERSION.SDK_INT);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same text as generateXmppResourceId without the random suffix.
     */
    public static String generateUserAgent(Context context)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("bc-uc - ");

        CallController callController = CallController.getInstance();
        sb.append(callController.getApplicationName());

        sb.append(" (");
        sb.append(ApplicationVersion.getApplicationVersion(context));
        sb.append(" ");

        if (CallController.getInstance().isTablet())
        {
            sb.append(" Android Tablet");
        } else
        {
            sb.append(" Android Mobile");
        }
        sb.append(")");

        return sb.toString();
    }

    private static String generateRegistrationId()
    {
        // ANDROID_ID and the package name are joined with no separator between them, followed by
        // "-Android-" and the current username.
        return Settings.Secure.getString(CallController.getInstance().
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID) +
                CallController.getInstance().getContext().getPackageName() +
                "-Android-" + CallController.getInstance().getCurrentUsername();
    }

    public static String generateUmsUdid()
    {
        // Dots and @ become hyphens; a username a.b@host, for example, ends the id with
        // "-Android-a-b-host".
        return generateRegistrationId().replace(".", "-").replace("@", "-");
    }

    public static Uri getMessageRingtoneUri(Context context) {
        // An android.resource URI that names the raw message sound by its numeric resource id
        // inside this package.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message);
    }
}
