/*
 * Callbacks that tell the login flow how to continue after emergency location handling.
 */
package com.belrito.android.common.connection;

public interface Call911LoginListener {

	void continueLogin();
	void continueLoginOnResume();
	void cancelLogin();
	void onVerificationSuccessful();
}
