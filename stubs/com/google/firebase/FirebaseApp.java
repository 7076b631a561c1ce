/*
 * Stand-in for the Firebase app (the Firebase SDK can't be had here). It keeps the application
 * context, where FirebaseInstanceId keeps the push token it makes.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp instance;

	private final Context context;

	private FirebaseApp(Context context, FirebaseOptions options) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Sets up the app once; later calls return the first app.
	 */
	public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
		// A second call returns the first app here, while Firebase throws IllegalStateException
		// for a duplicate default app.
		if (instance == null) {
			instance = new FirebaseApp(context, options);
		}
		return instance;
	}

	/**
	 * @return the app, or null before initializeApp
	 */
	public static synchronized FirebaseApp getInstanceOrNull() {
		return instance;
	}

	public Context getApplicationContext() {
		return context;
	}
}
