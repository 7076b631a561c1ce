/*
 * Callbacks the communication view raises to show tabs, hide the dialpad tab, or report that it
 * has become empty.
 */
package com.belrito.android.common.listener;

/**
 * Requests of the communication view (chat, call and sharing pages) to the activity hosting it.
 */
public interface CommunicationViewEventListener {

    void showDialpadTab();

    void hideDialpadTab();

    void showCallLogTab();

    void showChatTab();

    void onEmptyCommunicationFragment();
}
