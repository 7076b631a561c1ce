package com.belrito.android.common.listener;

/**
 * Marks the host of the contact list.
 */
public interface ContactListListener {
}
