/*
 * Callback interface for connectivity changes, configuration updates, and the start, connection,
 * failure and logout of XMPP-only sessions.
 */
package com.belrito.android.common.listener;

public interface ConnectionEventListener {

    void onConnectivityChange();

    void onConfigurationUpdated();

    void onLoginXmppOnlyStarted();

    void onXmppOnlyConnect();

    void onXmppOnlyConnectFailed();

    void onLogoutXmppOnlyStarted();
}
