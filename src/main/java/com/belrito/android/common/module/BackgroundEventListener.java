package com.belrito.android.common.module;

/**
 * Told when a background event is waiting to be shown.
 */
public interface BackgroundEventListener {

    void onNewEvent();
}
