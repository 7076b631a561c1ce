/*
 * Returning false leaves the press unconsumed for the host to handle.
 */
package com.belrito.android.common.listener;

/**
 * Listener that gets the first chance at a Back press; true means it consumed it.
 */
public interface OnBackPressedListener {

    boolean onBackPressed();
}
