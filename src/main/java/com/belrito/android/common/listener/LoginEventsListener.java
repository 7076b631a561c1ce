/*
 * Callbacks reporting login outcomes: success, logout, needed confirmation, failure with a reason,
 * rejected XMPP authorisation, required permissions and emergency location updates.
 */
package com.belrito.android.common.listener;

/**
 * Listener for all login events.
 */
public interface LoginEventsListener {

    void onLoginSuccess();

    void onLogoutSuccess();

    void onLoginRequiresConfirmation();

    void onLoginFailed(String reason);

    void onXMPPConnectionUnauthorised();

    void onPermissionsRequired();

    void onLoginUpdateEmergencyLocation();
}
