/*
 * Keeps one process-wide camera capturer behind private static synchronized entry points, so every
 * entry point is serialized on the class lock. initBmeVideoCapturer must run first: it creates the
 * singleton and picks a camera2 or camera1 enumerator, and the other entry points check for the
 * singleton before acting. Starting builds a capturer for the chosen camera and attaches it to a
 * surface texture helper on a shared EGL context, then hands that helper to native code. Stopping
 * disposes the capturer and the helper, and releaseBmeVideoCapturer frees the EGL context and
 * drops the singleton.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.bmeintegration.common.EglBase;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BMEVideoCapturer
{

	private static String TAG = "BMEVideoCapturer";
	private static BMEVideoCapturer self = null;


	private VideoCapturer videoCapturer = null;
	private CameraEnumerator enumerator = null;
	private EglBase rootEglBase = null;
	private SurfaceTextureHelper surHelper = null;


	private BMEVideoCapturer() {}

	// Camera selectors received as device or cameraOption; any other value selects no camera in
	// createCameraCapturer and isCameraAvailable.
	private static final int CameraOption_FRONT_CAMERA = 0;
	private static final int CameraOption_BACK_CAMERA = 1;

	// The singleton is created before the null check, so with a null context it exists without an
	// enumerator and the call reports false.
	private static synchronized boolean initBmeVideoCapturer(Object context) {
		if(self == null) {
			self = new BMEVideoCapturer();
		}

		if(context == null) {
			return false;
		} else {
			return self.createEnumerator((Context)context);
		}
	}

	// Reports true in both branches; it frees only the EGL context and the enumerator before
	// clearing the singleton.
	private static synchronized boolean releaseBmeVideoCapturer() {

		boolean result = true;

		if (self == null) {
			Log.d(TAG, "Video capturer already stopped");
		} else {
			self.releaseEnumerator();
		}
		self = null;
		return result;
	}

	//! static method that allows JNI to query CAPTURER for the maximum supported resolution
	private static synchronized boolean getMaxSupportedCapturerResolution(int device, int[] resolution) {

		// The instance method's own result is not passed on: this returns true whenever the
		// singleton exists.
		boolean result = false;
		assert (self != null);
		if (self != null) {
			self.getMaxSupportedResolution(device, resolution);
			result = true;
		}

		return result;
	}

	private static synchronized boolean startCapturingVideo(Object context, long nativeAndroidVideoTrackSource, int device, int width, int height, int fps) {

		boolean result = false;
		assert (width > 0 && height > 0 && fps > 0);
		// A missing singleton or a non-positive width, height or fps leaves the result false
		// without touching the camera.
		if ((self == null) || (width <= 0) || (height <= 0) || (fps <= 0)) {
			// do nothing
		} else {
			result = self.startVideoSource((Context)context, nativeAndroidVideoTrackSource, device, width, height, fps);
		}
		return result;
	}


	//! static method for stop capturing video from native
	private static synchronized boolean stopCapturingVideo() {
		boolean result = false;

		if (self == null) {
			// do nothing
		} else {
			result = self.stopVideoSource();
		}
		return result;
	}


	//! video capturer native interface
	private static synchronized boolean switchCamera() {


		// Reports true whenever the singleton exists, whether or not a camera capturer was running
		// to switch.
		boolean result = false;
		if (self == null) {
			// do nothing
		} else {
			self.switchCameraInternal();
			result = true;
		}

		return result;
	}

	//! checks if camera options are supported

	private static synchronized boolean isCameraOptionAvailable(int cameraOption) {


		if (self == null) {
			return false;
		}

		return self.isCameraAvailable(cameraOption);
	}

	//! Instance level video capturer methods



	private boolean createEnumerator(Context context) {
		// Create the camera enumerator, preferring the camera2 API when supported.
		boolean result = true;
		if (Camera2Enumerator.isSupported(context)) {
			Log.d(TAG, "Creating capturer using camera2 API.");
			enumerator = new Camera2Enumerator(context);
		} else {
			Log.d(TAG, "Creating capturer using camera1 API.");
			enumerator = new Camera1Enumerator(false);
		}

		// Both branches assign a newly constructed object, so this branch is not taken after
		// either of them.
		if(enumerator == null) {
			result = false;
		}
		return result;
	}

	private boolean releaseEnumerator() {
		// Only the EGL context and the enumerator are dropped here; the capturer and texture
		// helper are torn down by stopVideoSource.
		if (rootEglBase != null) {
			rootEglBase.release();
		}
		rootEglBase = null;
		enumerator = null;
		return true;
	}


	private boolean createCapturer(Context context, long nativeAndroidVideoTrackSource, int camera) {

		// When no camera with the requested facing yields a capturer, this returns false before
		// any EGL or texture state is created.
		VideoCapturer videoCapturer = createCameraCapturer(enumerator, camera);

		boolean result;
		if (videoCapturer == null) {
			result = false;
		} else {

			// The EGL context is created once and reused across start and stop cycles until
			// releaseEnumerator frees it.
			if(rootEglBase == null) {
				rootEglBase = EglBase.create();
			}

			VideoCapturer.CapturerObserver obs = new VideoCapturer.AndroidVideoTrackSourceObserver(nativeAndroidVideoTrackSource);
			// Each start makes a new texture helper on the shared context, and the capturer
			// delivers frames to an observer wrapping the native track source pointer.
			surHelper = SurfaceTextureHelper.create("Surface Texture Helper Thread", rootEglBase.getEglBaseContext());
			videoCapturer.initialize(surHelper, context, obs);
			// The field is set only after initialize, so stopVideoSource finds a capturer only
			// once it has been set up.
			this.videoCapturer = videoCapturer;

			result = true;
		}

		return result;
	}


	private boolean getMaxSupportedResolution(int camera, int[] resolution) {

		String deviceName = null;
		boolean result = true;

		// For the back camera the loop keeps the last back-facing device, not the first. If none
		// is found, or the front camera or any other value was asked for, deviceName is still null
		// and the front search below runs, again keeping the last match.
		if (camera == CameraOption_BACK_CAMERA) {
			// Pick back camera
			for (String name : getListWithAvailableDevices()) {
				if (enumerator.isBackFacing(name)) {
					deviceName = name;
				}
			}
		}

		if ((camera == CameraOption_FRONT_CAMERA) || (deviceName == null)) {
			// Pick front camera

			for (String name : getListWithAvailableDevices()) {
				if (enumerator.isFrontFacing(name)) {
					deviceName = name;
				}
			}
		}


		if (deviceName == null) {
			Log.e(TAG, "The device doesn't have any cameras");
			result = false;
		} else {
			int maxSupportedWidth = 0;
			int maxSupportedHeight = 0;
			int maxSupportedFps = 0;


			assert (enumerator != null);
			assert (resolution != null && resolution.length == 3);
			if (enumerator != null) {
				List<CameraEnumerationAndroid.CaptureFormat> captureFormatList = enumerator.getSupportedFormats(deviceName);
				if (captureFormatList.size() > 0) {
					for (int i = 0; i < captureFormatList.size(); i++) {

						// Uses <=, so a later format with an equal pixel area replaces the earlier
						// one, and fps comes from that same format. Example: 1280x720, then
						// 1920x1080, then 1080x1920 ends with 1080x1920, because both of the last
						// two have 2073600 pixels.
						if (maxSupportedWidth * maxSupportedHeight <= captureFormatList.get(i).width * captureFormatList.get(i).height) {
							maxSupportedWidth = captureFormatList.get(i).width;
							maxSupportedHeight = captureFormatList.get(i).height;
							maxSupportedFps = captureFormatList.get(i).framerate.max;

						}
					}
				} else {

					assert (false);
					result = false;
				}
			} else {
				assert (false);
				result = false;
			}

			// With an empty format list the array still gets zeros, so the false return is the
			// only sign that no format was found.
			if (resolution != null && resolution.length == 3) {
				resolution[0] = maxSupportedWidth; // width
				resolution[1] = maxSupportedHeight; // height
				resolution[2] = maxSupportedFps; // fps
			}
		}

		return result;

	}


	private String[] getListWithAvailableDevices() {
		assert (enumerator != null);
		String[] deviceNames = null;
		if (enumerator != null) {
			deviceNames = enumerator.getDeviceNames();
		}
		return deviceNames;
	}


	// Takes the first matching device that yields a capturer, while getMaxSupportedResolution
	// reports the last matching one, so with several cameras of one facing the two can differ.
	private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, int camera) {
		final String[] deviceNames = enumerator.getDeviceNames();

		if (camera == CameraOption_BACK_CAMERA) {
			// Pick back camera
			for (String deviceName : deviceNames) {
				if (enumerator.isBackFacing(deviceName)) {
					CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
					if (videoCapturer != null) {
						return videoCapturer;
					}
				}
			}
		} else if (camera == CameraOption_FRONT_CAMERA) {
			// Pick front camera

			for (String deviceName : deviceNames) {
				if (enumerator.isFrontFacing(deviceName)) {
					CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
					if (videoCapturer != null) {
						return videoCapturer;
					}
				}
			}
		}

		return null;
	}

	private boolean startVideoSource(Context applicationContext, long nativeAndroidVideoTrackSource, int camera,  int width, int height, int fps) {
		boolean result = false;

		if (createCapturer(applicationContext, nativeAndroidVideoTrackSource, camera) == true) {
			if (this.videoCapturer != null) {
				videoCapturer.startCapture(width, height, fps);
				// The native side receives the helper created in createCapturer; stopVideoSource
				// passes null here before it disposes that helper.
				setTextureHelper(surHelper);
				result = true;
			}
		}

		return result;
	}

	private boolean stopVideoSource() {
		boolean result = true;
		if (videoCapturer != null) {
			// If stopCapture is interrupted, dispose is skipped, the field keeps the capturer and
			// false is returned, but the texture helper below is still torn down.
			try {
				videoCapturer.stopCapture();
				videoCapturer.dispose();
				videoCapturer = null;
			} catch (InterruptedException e) {
				result = false;
			}
		}
		if(surHelper != null) {
			setTextureHelper(null);
			surHelper.dispose();
			surHelper = null;
		}
		return result;
	}

	private void switchCameraInternal() {
		// The switch is requested with a null handler, so its outcome is never reported back and
		// switchCamera still returns true.
		if (videoCapturer instanceof CameraVideoCapturer) {
			if (videoCapturer == null) {
				Log.e(TAG, "Failed to switch camera.");
				return;
			}


			Log.d(TAG, "Switch camera");
			((CameraVideoCapturer) videoCapturer).switchCamera(null);
		} else {
			Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
		}
	}

	private boolean isCameraAvailable(int cameraOption) {
		boolean result = false;
		// Stops at the first device with the requested facing; an unknown option value gives
		// false.
		final String[] deviceNames = enumerator.getDeviceNames();

		if (cameraOption == CameraOption_BACK_CAMERA) {
			// Pick back camera
			for (String deviceName : deviceNames) {
				if (enumerator.isBackFacing(deviceName)) {
					result = true;
					break;
				}
			}
		} else if (cameraOption == CameraOption_FRONT_CAMERA) {
			// Pick front camera

			for (String deviceName : deviceNames) {
				if (enumerator.isFrontFacing(deviceName)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	// Gives the native side the current texture helper, or null when capture stops.
	private static native void setTextureHelper(Object surfaceTextureHelper);
}
