/*
 * Keeps an address book finishing its load apart from a later data change.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the address book being loaded or changed; may be called off the UI thread.
 */
public interface OnContactDataChangedEventListener {

    void onAddressBookLoaded();

    void onContactDataChanged();
}
