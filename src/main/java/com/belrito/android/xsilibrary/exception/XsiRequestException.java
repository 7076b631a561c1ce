/*
 * Carries the server's error summary as its message; XsiParser.checkXsiResponse takes
 * summaryEnglish first, then summary.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * The server refused a request and said why in an ErrorInfo document.
 */
public class XsiRequestException extends XsiException {

    private static final long serialVersionUID = -2316645000379281364L;

    public XsiRequestException(String summary) {
        super(summary);
    }
}
