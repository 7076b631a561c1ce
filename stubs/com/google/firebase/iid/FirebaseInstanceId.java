/*
 * Stand-in for Firebase's instance id (the Firebase SDK and its push servers can't be had here).
 * The push token is made locally: a random token, made once and kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {

	private static final String PREFERENCES = "com.google.firebase.iid";
	private static final String KEY_TOKEN = "token";

	private static FirebaseInstanceId instance;

	private final SecureRandom random = new SecureRandom();

	/**
	 * Returns an instance even before FirebaseApp is initialized, where Firebase's getInstance
	 * throws IllegalStateException.
	 */
	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	/**
	 * @return the push token, or null while FirebaseApp is not initialized
	 */
	public synchronized String getToken() {
		FirebaseApp app = FirebaseApp.getInstanceOrNull();
		if (app == null) {
			return null;
		}
		SharedPreferences preferences = app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString(KEY_TOKEN, null);
		if (token == null) {
			byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b));
			}
			token = hex.toString();
			preferences.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
