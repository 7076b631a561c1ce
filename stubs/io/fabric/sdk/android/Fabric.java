/*
 * Stand-in for Fabric (the Fabric crash-reporting SDK and its servers can't be had here). It only
 * remembers that it was started; nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Fabric singleton;

	public static synchronized boolean isInitialized() {
		return singleton != null;
	}

	/**
	 * Starts Fabric with this instance, unless one is started already; returns the started one.
	 */
	public static synchronized Fabric with(Fabric fabric) {
		if (singleton == null) {
			singleton = fabric;
		}
		return singleton;
	}

	public static Fabric with(Context context, Kit... kits) {
		// The kits are ignored and never started, unlike Fabric, which initializes each kit.
		return with(new Builder(context).kits(kits).build());
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder kits(Kit... kits) {
			return this;
		}

		public Builder appIdentifier(String appIdentifier) {
			return this;
		}

		public Fabric build() {
			return new Fabric();
		}
	}
}
