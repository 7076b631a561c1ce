/*
 * A checked XsiException with a fixed message; callers tell this case apart by its type.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * No phone number is given.
 */
public class MissingNumberException extends XsiException {

    private static final long serialVersionUID = 17110323862270L;

    public MissingNumberException() {
        super("No phone number is given.");
    }
}
