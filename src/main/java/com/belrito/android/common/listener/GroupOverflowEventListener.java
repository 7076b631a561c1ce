/*
 * Each callback receives the Group whose overflow menu item was chosen.
 */
package com.belrito.android.common.listener;

import com.belrito.xmpp.android.extended.Group;

/**
 * Listener for the items of the group overflow menu.
 */
public interface GroupOverflowEventListener {

    void onStartGroupChat(Group group);

    void onEditGroup(Group group);

    void onRemoveGroup(Group group);
}
