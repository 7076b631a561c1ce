/*
 * Picks a localised message for a failed XSI request from the exception's type and shows it in a
 * toast.
 */
package com.welmelin.android.common.util;

import android.content.Context;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;

/**
 * Tells the user, in a toast, why an XSI request failed.
 */
public class XsiErrorToastUtil {

    /**
     * May be called off the UI thread.
     */
    public static void showToast(Context context, XsiException e) {
        int messageId;
        // The checks run in order and the first match wins; any other XsiException falls through
        // to the generic failure message.
        if (e instanceof NetworkProblemException) {
            messageId = R.string.check_network_settings;
        } else if (e instanceof UnauthorizedXsiException) {
            messageId = R.string.login_failed_wrong_username_and_or_password;
        } else if (e instanceof MissingNumberException) {
            messageId = R.string.xsi_missing_number;
        } else {
            messageId = R.string.operation_failed;
        }
        // The text is resolved here from the context, so the toast helper receives a plain string
        // rather than a resource id.
        BackgroundToast.show(context, context.getString(messageId));
    }
}
