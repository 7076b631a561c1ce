/*
 * Serializable record of a pending chooser request holding a call type, a request type and a call
 * id, where a call type of 0 means no chooser is active and a call id of -1 means none was given.
 */
package com.belrito.android.common.calls.controller;

import java.io.Serializable;

public class ChooserMode implements Serializable, ICallRequestMode
{
    private static final long serialVersionUID = -3845236737987778144L;
    private int requestType;
    private int callType;
    private int callId;

    public ChooserMode()
    {
        this.callType = 0;
        this.callId = -1;
    }

    /**
     * Copies all three fields, passing them in the argument order of the three-argument setter.
     */
    public ChooserMode(ChooserMode modeToCopy)
    {
        setModeChooser(modeToCopy.getCallType(), modeToCopy.getRequestType(), modeToCopy.getCallId());
    }

    @Override
    public boolean isModeChooser()
    {
        return callType != 0;
    }

    @Override
    public int getCallId()
    {
        return callId;
    }

    @Override
    public int getCallType()
    {
        return callType;
    }

    @Override
    public int getRequestType()
    {
        return requestType;
    }

    /**
     * Clears only the call type, which alone makes isModeChooser false; the request type and call
     * id keep their old values.
     */
    public void resetModeChooser()
    {
        callType = 0;
    }

    public void setModeChooser(int callType, int requestType)
    {
        setModeChooser(callType, requestType, -1);
    }

    public void setModeChooser(int callType, int requestType, int callId)
    {
        this.callType = callType;
        this.requestType = requestType;
        this.callId = callId;
    }

}
