/*
 * Stand-in for Firebase's app options (the Firebase SDK can't be had here). The stand-in push
 * needs neither the sender id nor the application id, so the builder only makes the options.
 */
package com.google.firebase;

public final class FirebaseOptions {

	private FirebaseOptions() {
	}

	public static final class Builder {

		public Builder setGcmSenderId(String gcmSenderId) {
			return this;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		/**
		 * Unlike Firebase, this builds without an application id.
		 */
		public FirebaseOptions build() {
			return new FirebaseOptions();
		}
	}
}
