/*
 * The call carries no avatar, so implementations must read the new one themselves.
 */
package com.belrito.android.xmpp;

/**
 * Listener for changes of the user's own avatar.
 */
public interface OwnAvatarChangedListener {

    void onAvatarChanged();
}
