/*
 * Declares a SIP connection manager: starting SIP or Xsi login, call connection listeners, logout,
 * login-state queries and push-notification status checks.
 */
package com.belrito.android.common.connection;

public interface ISipConnectionManager {

    void initSIP(String loginType);

    void initXsi();

    void addCallConnectionListener(CallConnectionListener listener);

    void removeCallConnectionListener(CallConnectionListener listener);

    void logoutSIP();

    boolean isLoggingIn();

    boolean isLogoutCompleted();

    void cancelLogin();

    boolean arePNConnected();

    boolean arePNDisconnected();
}
