/*
 * Stand-in for the media engine's renderer settings (the video renderer is not rebuilt here).
 */
package com.belrito.bmeintegration.common;

public class RendererCommon {

	public enum ScalingType {
		SCALE_ASPECT_FIT
	}
}
