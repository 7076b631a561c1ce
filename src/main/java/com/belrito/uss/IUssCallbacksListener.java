/*
 * Callback contract the native screen-sharing library calls, reporting connection state and
 * status, ratio updates keyed by unique ID, and sharer changes with user ID and nickname.
 */
package com.belrito.uss;

public interface IUssCallbacksListener
{

    /**
     * Callback has been called when library send some state information in
     * respect of connection to UC-One
     */
    public void onStateChanged(int state, int status, String uniqueID);
    
    /**
     * Callback has been called when library send new ratio information
     */
    public void onRatioUpdated(double ratio, String uniqueID);
    
    /**
     * Callback has been called when library send sharer info
     */
    public void onSharerInfoUpdate(int state, String userId, String nickname);
}
