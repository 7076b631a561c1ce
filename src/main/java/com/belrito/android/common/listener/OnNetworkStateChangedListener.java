/*
 * One callback, with true when connected and false when not.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the network connectivity turning on or off.
 */
public interface OnNetworkStateChangedListener {

    void onNetworkStateChanged(boolean isConnected);
}
