/*
 * Adds group creation and update to the overflow menu callbacks, so one implementer handles both.
 */
package com.belrito.android.common.listener;

import java.util.ArrayList;

/**
 * Listener for managing contact groups.
 *
 * @see GroupOverflowEventListener
 */
public interface GroupManagementListener extends GroupOverflowEventListener {

    void onCreateNewGroup();

    void onUpdateGroup(int group, ArrayList<Integer> inGroupBuddies);
}
