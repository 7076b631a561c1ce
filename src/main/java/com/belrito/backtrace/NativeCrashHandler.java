/*
 * Loads the UCBacktraceCore native library once, when the class is first initialized, and records
 * whether loading succeeded. init() only reports that result. initCrashHandler passes its settings
 * and the device SDK level to native setup, and does nothing when the library failed to load.
 */
package com.belrito.backtrace;

import android.os.Build;
import android.util.Log;

public class NativeCrashHandler {

    private final static String TAG = "NativeCrashHandler";
    private static final boolean INITIALIZED;

    static {
        // A load failure is caught and logged rather than thrown, so class initialization does not
        // fail on it and INITIALIZED stays false.
        boolean initialized = false;

        try {
            Log.d(TAG, "Load UCBacktraceCore");
            System.loadLibrary("UCBacktraceCore");
            initialized = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to to load UCBacktraceCore", e);
        }

        INITIALIZED = initialized;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean init() {
        return INITIALIZED;
    }

    public static void initCrashHandler(final boolean enableLog,
                                        final boolean logWrite,
                                        final String logsDirectory,
                                        final String versionName) {
        if(!INITIALIZED) {
            return;
        }

        initCrashHandlerNative(enableLog, logWrite, logsDirectory, versionName, Build.VERSION.SDK_INT);
    }

    private static native void initCrashHandlerNative(final boolean enableLog,
                                                      final boolean logWrite,
                                                      final String logsDirectory,
                                                      final String versionName,
                                                      final int sdk_int);

}
