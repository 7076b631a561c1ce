/*
 * Drives the device vibrator in a repeating pattern. The isVibrating flag makes repeated starts
 * and cancels do nothing, and both methods are synchronized so that all callers see one consistent
 * flag.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.belrito.android.utils.Log;

/**
 * Vibrates while a call rings or waits, in a repeating ring pattern, until cancelled.
 */
public class Vibration {

    private static final String TAG = Log.getTagClient(Vibration.class);

    /** off, on, off: one ring cycle, repeated from the start */
    private static final long[] RING_PATTERN = {0, 1000, 1000};

    private Vibrator vibrator;
    private AudioManager audioManager;
    private boolean isVibrating;

    public Vibration(Context ctx) {
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Starts the ring pattern unless it already runs, the device has no vibrator or the ringer is
     * silent.
     */
    public synchronized void initVibration() {
        if (isVibrating || vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // A null AudioManager skips the ringer check. Only silent mode stops the vibration;
        // vibrate and normal modes both vibrate.
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        Log.d(TAG, "initVibration()");
        // Repeat index 0 loops the whole pattern until cancel: 0 ms wait, 1000 ms on, 1000 ms off,
        // a 2 s cycle.
        vibrator.vibrate(RING_PATTERN, 0);
        isVibrating = true;
    }

    public synchronized void cancelVibrate() {
        // Cancels only a vibration that this object started.
        if (isVibrating) {
            Log.d(TAG, "cancelVibrate()");
            vibrator.cancel();
            isVibrating = false;
        }
    }
}
