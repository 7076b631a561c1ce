/*
 * Stand-in for the media engine's capture formats (the camera is not rebuilt here).
 */
package com.belrito.bmeintegration.capturer;

public class CameraEnumerationAndroid {

	public static class CaptureFormat {

		public static class FramerateRange {
			public int max;
		}

		public int width;
		public int height;
		public FramerateRange framerate = new FramerateRange();
	}
}
