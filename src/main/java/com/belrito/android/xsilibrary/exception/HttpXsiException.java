/*
 * Adds the HTTP status code to an XsiException so callers can branch on it;
 * UnauthorizedXsiException fixes the code at 401.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * A request failed with an HTTP error, or could not be sent at all (code -1 or 400).
 */
public class HttpXsiException extends XsiException {

    private static final long serialVersionUID = 6617402781554432309L;

    private final int code;

    public HttpXsiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
