/*
 * Keeps the current spinner in a static field that show replaces and hide clears. Both methods are
 * synchronized on the class, so they never change the field at the same time.
 */
package com.belrito.android.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress spinner at a time: showing a new one closes the one before.
 */
public class ProgressDialogUtils
{
    private static ProgressDialog progressDialog;

    public static synchronized void showProgressDialog(Activity activity, int msgRes, boolean cancelable)
    {
        // The old spinner closes even when no new one can be shown because the activity is null or
        // finishing.
        hideProgressDialog();
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(activity.getString(msgRes));
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public static synchronized void hideProgressDialog()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
