/*
 * Callbacks reporting whether calling is available and when SIP login, logout or quick login
 * finish.
 */
package com.belrito.android.common.connection;

public interface CallConnectionListener {

	void onCallFunctionalityAvailable();
	void onCallFunctionalityUnavailable();
    void onSipLoginCompleted();
    void onSipLogoutCompleted();
    void onSipQuickLoginCompleted();
}
