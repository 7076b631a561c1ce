/*
 * Stand-in for the media engine's camera enumerator over the old camera API (the camera is not
 * rebuilt here): this device has no camera, so the list is empty.
 */
package com.belrito.bmeintegration.capturer;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {

	public Camera1Enumerator(boolean captureToTexture) {
	}

	@Override
	public String[] getDeviceNames() {
		return new String[0];
	}

	@Override
	public boolean isFrontFacing(String deviceName) {
		return false;
	}

	@Override
	public boolean isBackFacing(String deviceName) {
		return false;
	}

	@Override
	public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
		return new ArrayList<CameraEnumerationAndroid.CaptureFormat>();
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
		return null;
	}
}
