/*
 * Stand-in for the media engine's video renderer view (the renderer is not rebuilt here): a plain
 * SurfaceView that keeps its settings and hands every frame straight back to the engine.
 */
package com.belrito.bmeintegration.renderer;

import android.content.Context;
import android.view.SurfaceView;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.bmeintegration.common.RendererCommon;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

	private EglBase.Context eglContext;
	private RendererCommon.ScalingType scalingType;
	private boolean mirror;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public void init(EglBase.Context sharedContext, Object rendererEvents) {
		eglContext = sharedContext;
	}

	public void setScalingType(RendererCommon.ScalingType scalingType) {
		this.scalingType = scalingType;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	public void release() {
		eglContext = null;
	}

	@Override
	public void renderFrame(VideoRenderer.I420Frame frame) {
		VideoRenderer.renderFrameDone(frame);
	}
}
