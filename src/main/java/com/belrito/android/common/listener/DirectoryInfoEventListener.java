package com.belrito.android.common.listener;

/**
 * Marks the host of the directory info block of a contact card.
 */
public interface DirectoryInfoEventListener {
}
