/*
 * Builds Intents for opening an activity and for handing a number or address to call, SMS and
 * email apps. Uri.fromParts encodes the scheme-specific part, so the number or address is passed
 * unmodified.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent helper class
 */
public class IntentUtils {

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target through onNewIntent
     * instead of stacking a new one. NEW_TASK lets a non-activity context start it.
     */
    public static Intent createSingleTopActivityIntent(Context ctx, Class<?> reciever) {
        Intent intent = new Intent(ctx, reciever);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getActionCallIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
    }

    public static Intent getSmsIntent(String phoneNumber) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", phoneNumber, null));
    }

    /**
     * text is optional; when it is null, no EXTRA_TEXT is attached.
     */
    public static Intent getEmailIntent(String email, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        if (text != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return emailIntent;
    }
}
