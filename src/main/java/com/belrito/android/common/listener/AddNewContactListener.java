/*
 * One callback; the implementer decides what each action string opens.
 */
package com.belrito.android.common.listener;

/**
 * Listener for starting the add-contact screen with one of the ContactAddFragment actions.
 */
public interface AddNewContactListener {

    void onAddContact(String action);
}
