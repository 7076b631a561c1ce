/*
 * Binds native video streams to on-screen SurfaceViewRenderer views through a lazily created
 * singleton that owns one EGL context and per-stream maps of views and VideoRenderers.
 * setSurfaceView marks a stream id as pending and posts the binding to the main thread.
 * releaseRenderer drops a pending id and tears down any existing binding, so a queued binding
 * whose id was removed first is skipped. Access to the singleton and the pending set goes through
 * bmeLockObj.
 */
package com.belrito.bmeintegration.renderer;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.utils.Log;
import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class BMEIntegration {
	private static final String TAG = "BMEIntegration";
	private static Object bmeLockObj = new Object();
	private static boolean eer = false;

	private static BMEIntegration bme = null;
	private static Set<Integer> runnableSet = null;

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private EglBase rootEglBase;
	private Map<Integer, SurfaceViewRenderer> surfaceViewMap;
	private Map<Integer, VideoRenderer> videoRendererMap;

	/* Create for each new view initializeVideoRenderer() for each @rendererObject route for method
	   removeRendererObjectById() before initializing the new view !!!
	 */
	public static void initializeWithExternalRenderers(boolean enabled) {
		eer = enabled;
	}

	@SuppressWarnings("WeakerAccess")
	public static boolean areExternalRenderersEnabled() {
		return eer;
	}

	private static void initBmeIntegration() {
		synchronized (bmeLockObj) {
			if (bme == null) {
				bme = new BMEIntegration();
				runnableSet = new HashSet<>();
			}
		}
	}

	private static void releaseBmeIntegration() {
		synchronized (bmeLockObj) {
			if (bme != null) {
				bme.releaseEglContext();
				bme = null;
				// Emptying the pending set means a runnable already posted finds bme null and only
				// logs.
				runnableSet.clear();
				runnableSet = null;
			}
		}
	}

	private static void releaseRenderer(int streamId) {
		synchronized (bmeLockObj) {
			if (bme != null) {
				// Removing the id cancels a binding still queued on the main thread for this
				// stream.
				if (runnableSet.contains(streamId)) {
					runnableSet.remove(streamId);
				}
				bme.removeRendererObjectById(streamId);
			}
		}
	}

	private static void setSurfaceView(final Object surfaceView, final boolean mirror, final long rendererObjectPtr, final int streamId) {
		if (surfaceView instanceof SurfaceViewRenderer) {
			final SurfaceViewRenderer v = (SurfaceViewRenderer) surfaceView;

			Runnable run = new Runnable() {
				@Override
				public void run() {
					if (v != null) {
						synchronized (bmeLockObj) {
							if (bme == null || runnableSet == null) {
								Log.e(TAG, "bme is null ???");
							} else if (runnableSet.contains(streamId)) {
								BMEIntegration.bme.initializeVideoRenderer(v, mirror, rendererObjectPtr, streamId);
								runnableSet.remove(streamId);
							}
						}
						// The layout request is made outside the lock, even when the binding was
						// skipped.
						v.requestLayout();
					}
				}
			};

			synchronized (bmeLockObj) {
				// Requires initBmeIntegration to have run first, because the pending set exists
				// only after it.
				runnableSet.add(streamId);
			}
			uiHandler.post(run);

		} else {
			Log.e(TAG, "Please check if view is a SurfaceViewRenderer");
		}
	}

	private BMEIntegration() {
		rootEglBase = EglBase.create();

		surfaceViewMap = new HashMap<>();
		videoRendererMap = new HashMap<>();
	}


	public void removeRendererObjectById(int id) {
		// Both map entries are removed before the objects are released; an unknown id yields
		// nulls, which the release helpers ignore.
		SurfaceViewRenderer svr = surfaceViewMap.get(id);
		VideoRenderer ivr = videoRendererMap.get(id);

		surfaceViewMap.remove(id);
		videoRendererMap.remove(id);

		releaseRendererView(svr);
		releaseVideoRenderer(ivr);
	}

	public void initializeVideoRenderer(SurfaceViewRenderer svr, boolean mirror, long rendererObjectPtr, int id) {
		// A view already bound under any id is not initialized again; containsValue scans every
		// entry.
		if (surfaceViewMap.containsValue(svr) == false) {
			svr.init(rootEglBase.getEglBaseContext(), null);
			svr.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
			svr.setMirror(mirror);

			VideoRenderer vr = new VideoRenderer();
			// The VideoRenderer registers the view as its frame callbacks together with the native
			// renderer pointer.
			vr.init(svr, rendererObjectPtr);

			surfaceViewMap.put(id, svr);
			videoRendererMap.put(id, vr);

		} else {
			Log.e(TAG, "We are trying to reinitialize the same view " + (mirror ? "Local" : "Remote") + " and id:" + id);
		}
	}


	public void releaseVideoRenderer(VideoRenderer vr) {
		if (vr != null) {
			vr.dispose();
		}
	}

	public void releaseRendererView(SurfaceViewRenderer svr) {
		if (svr != null) {
			svr.release();
		}
	}

	public void releaseEglContext() {
		if (rootEglBase != null) {
			rootEglBase.release();
			rootEglBase = null;
		}
		// With the maps set to null this instance cannot bind or remove views afterwards;
		// releaseBmeIntegration drops it right after this call.
		surfaceViewMap = null;
		videoRendererMap = null;
	}
}
