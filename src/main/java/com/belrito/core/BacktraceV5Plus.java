/*
 * Loads the UCBacktraceV5Plus native plugin only after NativeCrashHandler.init() returns true and
 * only on API level 21 (Lollipop) or later, logging any load failure instead of throwing it.
 */
package com.belrito.core;

import android.os.Build;
import android.util.Log;

import com.belrito.backtrace.NativeCrashHandler;

/**
 * Loads Android version 5 backtrace dumper plugin
 */
public class BacktraceV5Plus {
    private static final String TAG = "BacktraceV5Plus";

    public static void Init() {
        if(NativeCrashHandler.init()) {
            try {
                // Devices below Lollipop skip the load.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    System.loadLibrary("UCBacktraceV5Plus");
                }
            } catch(Exception | UnsatisfiedLinkError e) {
                Log.e(TAG,"Failed to load library",e);
            }
        }
    }
}
