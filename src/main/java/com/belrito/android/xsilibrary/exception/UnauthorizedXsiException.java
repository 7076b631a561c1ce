/*
 * Specialises HttpXsiException with code 401 and the message Unauthorized, so handlers of HTTP
 * errors also catch it.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * The server refused the credentials (HTTP 401): a wrong user name or password.
 */
public class UnauthorizedXsiException extends HttpXsiException {

    private static final long serialVersionUID = -4969946379329017062L;

    public UnauthorizedXsiException() {
        super(401, "Unauthorized");
    }
}
