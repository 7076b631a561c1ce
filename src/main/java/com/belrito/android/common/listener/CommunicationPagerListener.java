/*
 * Notified when the pager switches page and when a page fragment is added or removed.
 */
package com.belrito.android.common.listener;

import android.support.v4.app.Fragment;

/**
 * Listener of the communication pager: page slots are 0 chat, 1 call and 2 screen sharing.
 */
public interface CommunicationPagerListener {

    void switchPage(int page);

    void pageAdded(Fragment page);

    void pageRemoved(Fragment page);
}
