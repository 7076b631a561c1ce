/*
 * Stand-in for the media engine's camera list (the camera is not rebuilt here).
 */
package com.belrito.bmeintegration.capturer;

import java.util.List;

public interface CameraEnumerator {

	String[] getDeviceNames();

	boolean isFrontFacing(String deviceName);

	boolean isBackFacing(String deviceName);

	List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

	CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler);
}
