/*
 * Two callbacks, one per answer, with no arguments.
 */
package com.belrito.android.common.sip;

/**
 * The user's answer to the remote side's request to add video to a call.
 */
public interface VideoUpgradeListener {

    void acceptVideoUpgrade();

    void rejectVideoUpgrade();
}
