/*
 * XsiParser throws this when the reader is null or fails while reading; the message never varies.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * The server sent no answer.
 */
public class NetworkProblemException extends XsiException {

    private static final long serialVersionUID = 34147399715265L;

    public NetworkProblemException() {
        super("The server sent no answer.");
    }
}
