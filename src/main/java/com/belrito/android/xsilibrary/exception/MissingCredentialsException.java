/*
 * A checked XsiException whose message is fixed, so callers tell this case apart by its type
 * alone.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * No user name, password or server is set.
 */
public class MissingCredentialsException extends XsiException {

    private static final long serialVersionUID = 2666831740168L;

    public MissingCredentialsException() {
        super("No user name, password or server is set.");
    }
}
