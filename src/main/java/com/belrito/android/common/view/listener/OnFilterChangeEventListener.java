/*
 * Called with the filter before and after the change, as int codes.
 */
package com.belrito.android.common.view.listener;

/**
 * Listener for the filter of a switcher bar changing.
 */
public interface OnFilterChangeEventListener {

    void onFilterChanged(int oldFilter, int newFilter);
}
