/*
 * Stand-in for the media engine's capture surface helper (the camera is not rebuilt here).
 */
package com.belrito.bmeintegration.capturer;

import com.belrito.bmeintegration.common.EglBase;

public class SurfaceTextureHelper {

	public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
		return new SurfaceTextureHelper();
	}

	public void dispose() {
	}
}
