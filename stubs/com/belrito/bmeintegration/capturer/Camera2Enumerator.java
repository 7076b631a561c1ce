/*
 * Stand-in for the media engine's camera enumerator over the camera2 API (the camera is not
 * rebuilt here): it is never supported, so the old-API enumerator is used.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {

	public static boolean isSupported(Context context) {
		return false;
	}

	public Camera2Enumerator(Context context) {
		super(false);
	}
}
