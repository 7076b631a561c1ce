package com.belrito.core;

import android.util.Log;

import java.util.ArrayList;

/**
 * UC logging APIs for diagnostic dumps to Android logcat.
 *
 */
public class Logger {
    private static final String TAG = "Logger";
    /**
     * Debugging Log Level
     */
    public static final int DEBUG    = android.util.Log.DEBUG;
    /**
     * Informational Log Level
     */
    public static final int INFO     = android.util.Log.INFO;
    /**
     * Warning Log Level
     */
    public static final int WARN     = android.util.Log.WARN;
    /**
     * Error Log Level
     */
    public static final int ERROR    = android.util.Log.ERROR;
    /**
     * Verbose Log Level
     */
    public static final int VERBOSE  = android.util.Log.VERBOSE;
    /**
     * Assert Log Level
     */
    public static final int ASSERT   = android.util.Log.ASSERT;

    /**
     * Adapter for handling logging messages
     *
     */
    public static interface LogAdapter
    {
        /**
         * Called when a log message is received
         * @param logLevel the log level
         * @param tag the tag to associate with the log
         * @param message the message
         */
        public void onLog(int logLevel,String tag,String message);
    }

    // Load the logger libraries
    static
    {
        try {
            System.loadLibrary("UCLoggerCore");
        } catch(Exception | UnsatisfiedLinkError e) {
            Log.e(TAG,"Failed to load library",e);
        }
    }

    /**
     * Initialise logging
     *
     */
    public static native void initLogging();

    /**
     * Terminate logging
     *
     */
    public static native void terminateLogging();

    /**
     * Holds the registered adapters. It is also the lock that serialises registration and every
     * Java-side log dispatch.
     */
    private static final ArrayList<LogAdapter> ADAPTERS = new ArrayList<LogAdapter>();

    /**
     * Adds a listener for Logs
     *
     * @param adapter the adapter which implements the <code>LogAdapter</code> interface
     */
    public static void addAdapter(LogAdapter adapter)
    {
        synchronized (ADAPTERS)
        {
            // Adding an adapter that is already registered does nothing, so each adapter receives
            // each message once.
            if(!ADAPTERS.contains(adapter))
            {
                ADAPTERS.add(adapter);
                // The native side is attached only when the count goes from zero to one, so adding
                // more adapters never attaches it twice.
                if(ADAPTERS.size() == 1)
                {
                    attachJavaLog(true);
                }
            }
        }
    }

    /**
     * Removes a listener from Logs previously registered using addAdapter
     *
     * @param adapter the adapter which implements the <code>LogAdapter</code> interface
     */
    public static void removeAdapter(LogAdapter adapter)
    {
        synchronized (ADAPTERS) {
            // The native side is detached only when the last adapter goes. Removing an adapter
            // that was never added changes nothing.
            if (ADAPTERS.remove(adapter) && ADAPTERS.isEmpty()) {
                attachJavaLog(false);
            }
        }
    }

    /**
     * Logs message at the DEBUG level
     *
     * @param tag the tag to associate with the message
     * @param text the message
     */
    public static void d(String tag,String text)
    {
        onJavaLog(DEBUG,tag,text);
    }

    /**
     * Logs message at the WARN level
     *
     * @param tag the tag to associate with the message
     * @param text the message
     */
    public static void w(String tag,String text)
    {
        onJavaLog(WARN,tag,text);
    }

    /**
     * Logs message at the INFO level
     *
     * @param tag the tag to associate with the message
     * @param text the message
     */
    public static void i(String tag,String text)
    {
        onJavaLog(INFO,tag,text);
    }

    /**
     * Logs message at the VERBOSE level
     *
     * @param tag the tag to associate with the message
     * @param text the message
     */
    public static void v(String tag,String text)
    {
        onJavaLog(VERBOSE,tag,text);
    }

    /**
     * Logs message at the ERROR level
     *
     * @param tag the tag to associate with the message
     * @param text the message
     */
    public static void e(String tag,String text)
    {
        onJavaLog(ERROR,tag,text);
    }

    /**
     * Logs message at the ERROR level
     *
     * @param tag the tag to associate with the message
     * @param text the message
     * @param e the exception that caused the log at the ERROR level
     */
    public static void e(String tag,String text,Throwable e)
    {
        // The Throwable is folded into the text through toString, so only its class and message
        // are logged, not its stack trace. A null e throws NullPointerException.
        onJavaLog(ERROR, tag, text + " -> " + e.toString());
    }

    private static native void attachJavaLog(boolean attach);

    /**
     * Each message goes to every adapter, or to logcat when none is registered, so it is never
     * silently dropped. Adapters run inside the loop while the lock is held, so onLog must not add
     * or remove adapters on the same thread. Doing so changes the list mid-iteration and throws
     * ConcurrentModificationException.
     */
    private static void onJavaLog(int level,String tag, String text)
    {
        synchronized (ADAPTERS)
        {
            if(!ADAPTERS.isEmpty())
            {
                for(LogAdapter adapter : ADAPTERS)
                {
                    adapter.onLog(level,tag,text);
                }
            }
            else
            {
                android.util.Log.println(level,tag,text);
            }
        }
    }
}
