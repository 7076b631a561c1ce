/*
 * Loads the native backtrace plugin only when NativeCrashHandler.init() returns true and the
 * device runs below API level 21 (Lollipop); a load failure is logged instead of thrown.
 */
package com.belrito.core;

import android.os.Build;
import android.util.Log;

import com.belrito.backtrace.NativeCrashHandler;

/**
 * Loads Android version 4 backtrace dumper plugin
 */
public class BacktraceV4 {
    private static final String TAG = "BacktraceV4";

    /**
     * Initialise the V4 backtrace dumper
     *
     */
    public static void Init() {
        if(NativeCrashHandler.init()) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    System.loadLibrary("UCBacktraceV4");
                }
            } catch(Exception | UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an Exception, so it must be caught
                // explicitly to keep a missing library from reaching the caller.
                Log.e(TAG,"Failed to load library",e);
            }
        }
    }
}
