package com.belrito.android.common.calls.controller;

import android.content.Context;

import com.belrito.voipclient.VoIPFactory;

public class CallingModule
{
    /**
     * Only written through setFipsLoaded(); loadNative() does not change it.
     */
    private static boolean isFipsLoaded;
    
    public static boolean loadNative()
    {
        // Loads the native VoIP layer with FIPS mode turned off.
        return VoIPFactory.enableFIPS(false);
    }
    
    public static boolean isFipsLoaded()
    {
        return isFipsLoaded;
    }
    
    /**
     * Prepares everything for initializing the call controller singleton, so it's ready for use.
     */
    public static ICallController init(Context applicationContext, ICallCallbacks callCallbacks)
    {
        return CallController.init(applicationContext, callCallbacks);
    }

    /**
     * Prepares everything for initializing the call controller singleton, so it's ready for use.
     */
    public static ILiveMeetingCallController initLiveMeeting(Context applicationContext, ICallCallbacks callCallbacks)
    {
        // Uses the same singleton as init(), only exposed through the live meeting interface.
        return CallController.init(applicationContext, callCallbacks);
    }

    static void setFipsLoaded(boolean fipsLoaded)
    {
        CallingModule.isFipsLoaded = fipsLoaded;
    }
}
