/*
 * One callback; buddies holds the chosen participants, and roomJid tells whether they join an
 * existing room.
 */
package com.belrito.android.common.listener;

import java.util.ArrayList;

/**
 * Listener for the participants picked in the group chat chooser; an empty room JID means a new
 * ad hoc group.
 */
public interface GroupChatChooserListener {

    void onMultipleParticipantsChosen(String roomJid, ArrayList<String> buddies);
}
