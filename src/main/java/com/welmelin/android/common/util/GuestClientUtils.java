/*
 * Acts on the guest link result: it reports an empty or null link with a log line and a toast, and
 * copies a present link when the copy action is asked for.
 */
package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.utils.Log;
import com.cellcom.cellapp.R;

/**
 * What the user does with the guest link of the My Room, once the guest client service gave it.
 */
public class GuestClientUtils {

    private static final String TAG = Log.getTagClient(GuestClientUtils.class);

    /** Action: copy the link to the clipboard, for the user to pass it on. */
    public static final int ACTION_COPY_LINK = 0;

    /**
     * @param response the guest link, or null when the service gave none
     */
    public static void handleLink(Activity activity, String roomId, String userName, String response, int action) {
        // Null and empty responses are both treated as no link.
        if (TextUtils.isEmpty(response)) {
            Log.d(TAG, "no guest link for " + roomId + " of " + userName);
            Toast.makeText(activity, R.string.guest_link_unavailable, Toast.LENGTH_LONG).show();
        } else if (action == ACTION_COPY_LINK) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip has no label; the link is copied as received.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, response));
            Toast.makeText(activity, R.string.guest_link_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
