package com.belrito.core;

import android.os.Handler;

/**
 * Wrapper class around Handler to allow timers fired from UC C++
 *
 */
public class UCTimer
{

    /**
     * One Handler is shared by all timers. It is bound to the thread that first initialises this
     * class, so every timerFired call runs on that thread's Looper.
     */
    private static Handler timerHandler = new Handler();

    private Runnable timerRunnable = null;

    private long m_handle = 0L;
    private long milliseconds = 0;
    private boolean repeat = false;

    private UCTimer() {
    }

    /**
     * Initialize a timer fired from UC C++
     *
     */
    public static void initialize() {
    }

    /**
     * Each start creates a fresh Runnable. A run that finds it is no longer the current
     * timerRunnable does nothing, so a stop or restart also cancels a callback already queued or
     * running.
     */
    private void startTimer(final long milliseconds, final boolean repeat) {
        this.milliseconds = milliseconds;
        this.repeat = repeat;
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Check equals as runnable could have been replaced.
                if (equals(timerRunnable)) {
                    timerFired(repeat);
                    if (repeat) {
                        // Check equals again in case it was stopped by the
                        // callback.
                        if (equals(timerRunnable)) {
                            timerHandler.postDelayed(this, milliseconds);
                        }
                    }
                }
            }
        };
        timerHandler.postDelayed(timerRunnable, milliseconds);
    }

    private void stopTimer() {
        // The field is cleared before removeCallbacks, so a run already in progress sees the
        // mismatch and does not repost itself.
        Runnable t = timerRunnable;
        timerRunnable = null;
        timerHandler.removeCallbacks(t);
    }

    private void restartTimer() {
        stopTimer();
        startTimer(milliseconds, repeat);
    }

    private native void timerFired(boolean restartable);
}
