/*
 * The call carries no values, so listeners must read the new presence themselves.
 */
package com.belrito.android.xmpp;

/**
 * Listener for changes of the user's own presence: status, location or message.
 */
public interface OwnPresenceChangedListener {

    void onPresenceChanged();
}
