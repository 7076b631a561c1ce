/*
 * A single-method sink that gets each line's text and type as two strings.
 */
package com.belrito.uss;

public interface IUssLoggingCallbackListener
{
    /**
     * Callback has been called when library writes a log line
     */
    public void onLog(String data, String type);
}
