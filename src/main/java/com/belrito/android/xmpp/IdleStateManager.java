/*
 * Drives OwnPresenceManager's idle flag with one delayed Runnable on the main looper. Entering the
 * background or turning the screen off starts a five-minute countdown, and any use of the app
 * cancels it and clears idle.
 */
package com.belrito.android.xmpp;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.receiver.ScreenStateListener;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Marks the user idle, and so away to the buddies, after a while in the background or with the
 * screen off; any use of the app ends it.
 */
public class IdleStateManager implements ScreenStateListener {

    /** How long the app must stay unused before the user counts as idle. */
    private static final long IDLE_DELAY_MS = 5 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable goIdle = new Runnable() {
        @Override
        public void run() {
            ClientCommonApplication.getInstance().getOwnPresenceManager().setIdle(true);
        }
    };

    public void notifyUsage() {
        handler.removeCallbacks(goIdle);
        // setIdle only sends a presence when the flag actually changes, so frequent calls cost
        // little.
        ClientCommonApplication.getInstance().getOwnPresenceManager().setIdle(false);
    }

    public void notifyBackground() {
        // Removing first restarts the countdown instead of adding a second one.
        handler.removeCallbacks(goIdle);
        handler.postDelayed(goIdle, IDLE_DELAY_MS);
    }

    /**
     * The user was busy with the call: the idle time starts again.
     */
    public void onCallEnded() {
        if (ClientCommonApplication.getInstance().isAppRunAtBackground()) {
            notifyBackground();
        } else {
            notifyUsage();
        }
    }

    @Override
    public void onScreenOff() {
        notifyBackground();
    }

    @Override
    public void onScreenOn() {
        // While the app is still in the background, the countdown started when the screen turned
        // off keeps running.
        if (!ClientCommonApplication.getInstance().isAppRunAtBackground()) {
            notifyUsage();
        }
    }
}
