/*
 * Stand-in for the media engine's camera capturer interface (the camera is not rebuilt here).
 */
package com.belrito.bmeintegration.capturer;

public interface CameraVideoCapturer extends VideoCapturer {

	void switchCamera(Object switchEventsHandler);
}
