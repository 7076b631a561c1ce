/*
 * Stand-in for a Firebase push message (the Firebase SDK can't be had here): the data pairs the
 * message carries.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> data = new HashMap<String, String>();

	/**
	 * Takes every string of the bundle as a data pair.
	 */
	RemoteMessage(Bundle bundle) {
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				// Keeps every string extra, while Firebase's getData leaves out its reserved keys,
				// such as from.
				if (value instanceof String) {
					data.put(key, (String) value);
				}
			}
		}
	}

	public Map<String, String> getData() {
		return data;
	}
}
