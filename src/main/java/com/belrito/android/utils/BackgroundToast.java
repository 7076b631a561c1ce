/*
 * Posts to a Handler on the main looper, so the call returns at once and the toast appears later.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread: it is posted to the main thread.
 */
public class BackgroundToast {

	public static void show(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Using the application context keeps the toast from holding on to the caller's
				// context.
				Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
