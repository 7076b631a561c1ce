/*
 * Receives the updated number as one string each time it changes.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the number typed on the dialpad.
 */
public interface DialpadNumberListener {

    void onDialpadNumberUpdated(String newNumber);
}
