/*
 * Called with the list position of the row whose switch was toggled.
 */
package com.belrito.android.common.view.listener;

/**
 * Listener for the switch of a list row being toggled.
 */
public interface SwitchToggleListener {

    void toggleSwitch(int position);
}
