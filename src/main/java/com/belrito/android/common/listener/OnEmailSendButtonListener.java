/*
 * Receives the address of the row whose send button was pressed.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the send button of an e-mail row.
 */
public interface OnEmailSendButtonListener {

    void onEmailButtonClicked(String email);
}
