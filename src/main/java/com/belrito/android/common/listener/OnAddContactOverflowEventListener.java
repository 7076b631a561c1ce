/*
 * One callback; the integer identifies which menu item was chosen.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the items of the add-contact overflow menu (AddContactOverflowFragment request
 * codes).
 */
public interface OnAddContactOverflowEventListener {

    void onAddContactOverflowEvent(int eventId);
}
