/*
 * Static entry point that forwards FIPS mode, environment setup and teardown, and version queries
 * to BSVoIPClient, and builds delegate and client objects.
 */
package com.belrito.voipclient;

import android.content.Context;
import android.os.Looper;

public final class VoIPFactory {

	public static boolean enableFIPS(boolean fipsEnabled) {
		return BSVoIPClient.enableFIPS(fipsEnabled);
	}

	public static void initEnvironment(Context context) throws Exception {
		BSVoIPClient.initEnvironment(context);
	}

	public static void uninitEnvironment() {
		BSVoIPClient.uninitEnvironment();
	}

	/**
	 * A null Looper falls back to the main Looper, so events go to the UI thread by default.
	 */
	public static final IVoIPDelegate createDelegate(Looper eventLooper) {
		if (eventLooper == null) {
			eventLooper = Looper.getMainLooper();
		}
		return new BSVoIPDelegate(eventLooper);
	}

	public static IVoIPClient createVoIPClient(BSVoIPConfig config, boolean voipEnabled, IVoIPDelegate delegate, IExternalStorage externalStorage) throws Exception {
		return new BSVoIPClient(config, voipEnabled, delegate, externalStorage);
	}

	public static String getVersion() {
		return BSVoIPClient.getVersion();
	}

}
