/*
 * The call carries no details, so implementations reload whatever chat data they show.
 */
package com.belrito.android.xmpp;

/**
 * Listener for changes of the chats: a new chat, a new message, a read message. May be called off
 * the UI thread.
 */
public interface OnChatBeanDataChangedEventListener {

    void onChatBeanDataChanged();
}
