package com.belrito.android.xsilibrary;

/**
 * Receives the events of the XSI library that the application must act on.
 */
public interface XsiListener {

    /**
     * Called when the server refused the credentials of a request (HTTP 401).
     */
    void onAuthenticationFailed();
}
