/*
 * Stand-in for the media engine's EGL context (the renderer side of the video engine, which is not
 * rebuilt here). It holds no GL state; it only lets the project's video code run.
 */
package com.belrito.bmeintegration.common;

public class EglBase {

	/** The shared context handed to renderers and capturers. */
	public static class Context {
	}

	private Context context = new Context();

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}

	public void release() {
		context = null;
	}
}
