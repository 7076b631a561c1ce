/*
 * Both calls carry the JID of the buddy who started or stopped typing.
 */
package com.belrito.android.xmpp;

/**
 * Listener for the typing notifications of a 1:1 chat's buddy.
 */
public interface INotificationListener {

    void onTypingNotification(String jid);

    void onTypingNotificationCanceled(String jid);
}
