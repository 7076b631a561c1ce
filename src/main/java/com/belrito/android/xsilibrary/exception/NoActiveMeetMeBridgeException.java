/*
 * A checked XsiException with a fixed message, identified by its type rather than by a code.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * The user has no active MeetMe bridge.
 */
public class NoActiveMeetMeBridgeException extends XsiException {

    private static final long serialVersionUID = 10156492751708L;

    public NoActiveMeetMeBridgeException() {
        super("The user has no active MeetMe bridge.");
    }
}
