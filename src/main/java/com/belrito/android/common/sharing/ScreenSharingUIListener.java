/*
 * Callers run on worker threads, so implementations must move view work to the UI thread.
 */
package com.belrito.android.common.sharing;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.uss.IUssCallbacksListener;

/**
 * Screen sharing events for the chat screen; called from pool or screen sharing threads.
 */
public interface ScreenSharingUIListener {

    /**
     * Shows the chat's screen sharing through the given callbacks; null callbacks stop the renderer.
     */
    void handleCurrentScreenSharing(IUssCallbacksListener screenSharingListener, ChatBean chatBean);

    /**
     * Identifies the chat by room string, unlike the other two callbacks, which take a ChatBean.
     */
    void onRatioUpdated(double ratio, String room);

    void onSharingError(int errorCode, ChatBean chatBean);
}
