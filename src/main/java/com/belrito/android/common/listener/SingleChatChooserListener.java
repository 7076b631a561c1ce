/*
 * SingleChatChooserFragment calls this with the address of the tapped contact.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the buddy picked in the single chat chooser.
 */
public interface SingleChatChooserListener {

    void onParticipantChosen(String buddy);
}
