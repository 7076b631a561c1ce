/*
 * One callback that carries no data, only the signal that the sync finished.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the end of a UMS message log sync.
 */
public interface UMSMessageSyncListener {

    void onMessageLogSynced();
}
