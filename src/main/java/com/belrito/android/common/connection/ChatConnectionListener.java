/*
 * Callbacks reporting when chat login and chat logout have finished.
 */
package com.belrito.android.common.connection;

public interface ChatConnectionListener {
	void onChatLoginCompleted();
	void onChatLogoutCompleted();
}
