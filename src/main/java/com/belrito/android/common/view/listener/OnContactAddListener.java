/*
 * Called once adding a contact has succeeded; the call carries no contact.
 */
package com.belrito.android.common.view.listener;

/**
 * Listener for a contact having been added.
 */
public interface OnContactAddListener {

    void onContactSuccessfullyAdded();
}
