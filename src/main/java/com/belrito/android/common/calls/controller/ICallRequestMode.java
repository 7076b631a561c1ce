/*
 * Getters only: an implementation supplies the chooser flag, the call id and the two numeric type
 * codes.
 */
package com.belrito.android.common.calls.controller;

/**
 * A pending request for a number chosen in the chooser. Call type: 0 none, 1 XSI, 2 SIP. Request
 * type: 1 new call, 2 transfer, 3 conference.
 */
public interface ICallRequestMode
{
    public boolean isModeChooser();

    public int getCallId();

    public int getCallType();

    public int getRequestType();
}
