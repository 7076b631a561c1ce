/*
 * Stand-in for the media engine's camera capturer interface (the camera is not rebuilt here).
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

public interface VideoCapturer {

	/** Receives the captured frames. */
	interface CapturerObserver {
	}

	/** Hands the captured frames to the engine's video track source. */
	class AndroidVideoTrackSourceObserver implements CapturerObserver {
		private final long nativeSource;

		public AndroidVideoTrackSourceObserver(long nativeSource) {
			this.nativeSource = nativeSource;
		}
	}

	void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

	void startCapture(int width, int height, int framerate);

	void stopCapture() throws InterruptedException;

	void dispose();
}
