/*
 * Checked root of the library's errors, so a single catch of XsiException covers all of its
 * subclasses.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * Base of every error reported by the XSI library.
 */
public class XsiException extends Exception {

    private static final long serialVersionUID = 4133914317823625810L;

    public XsiException() {
        super();
    }

    public XsiException(String message) {
        super(message);
    }
}
