package com.belrito.android.util;

public class SipSimpleUtils {

    private static final String SIP_PREFIX = "sip:";
    private static final String DOMAIN_IDENTIFIER = "@";
    private static final String PHONE_PREFIX = "+";
    private static final String PHONE_CODE = "90";
    private static final String DOMAIN_END = ">";

    /**
     * Steps run in order. For "sip:+905551234567@host", removing the prefix, domain and '+' gives
     * "905551234567". That is longer than 10 characters and starts with "90", so the result is
     * "5551234567".
     */
    public static String stripSipUri(String uri) {
        if (uri.contains(SIP_PREFIX)) {
            uri = uri.substring(uri.indexOf(SIP_PREFIX) + SIP_PREFIX.length());
        }

        if (uri.contains(DOMAIN_IDENTIFIER)) {
            uri = uri.substring(0, uri.indexOf(DOMAIN_IDENTIFIER));
        }

        if (uri.contains(PHONE_PREFIX)) {
            uri = uri.substring(uri.indexOf(PHONE_PREFIX) + PHONE_PREFIX.length());
        }

        // The length check stops short inputs that merely begin with "90" from being cut.
        if (uri.startsWith(PHONE_CODE) && uri.length() > 10) {
            uri = uri.substring(uri.indexOf(PHONE_CODE) + PHONE_CODE.length());
        }

        return uri;
    }

    public static String partialStripSipUri(String uri) {
        if (uri.contains(SIP_PREFIX)) {
            uri = uri.substring(uri.indexOf(SIP_PREFIX) + SIP_PREFIX.length());
        }

        if (uri.contains(DOMAIN_IDENTIFIER)) {
            uri = uri.substring(0, uri.indexOf(DOMAIN_IDENTIFIER));
        }

        return uri;
    }

    /**
     * Brings the input to the form "sip:<number>", dropping a leading '+' and anything before
     * "sip:". The '>' cut removes the end of an angle-bracketed address, but the domain is
     * kept.
     */
    public static String normalizeSipUri(String uri) {
        if (uri.contains(SIP_PREFIX)) {
            uri = uri.substring(uri.indexOf(SIP_PREFIX));
            if (uri.contains(PHONE_PREFIX)) {
                uri = SIP_PREFIX + uri.substring(uri.indexOf(PHONE_PREFIX) + PHONE_PREFIX.length());
            }
        }
        else if (uri.contains(PHONE_PREFIX)) {
            uri = SIP_PREFIX + uri.substring(uri.indexOf(PHONE_PREFIX) + PHONE_PREFIX.length());
        }
        else if (uri.startsWith(PHONE_CODE)) {
            // Only a number that begins with "90" is treated this way; no digits are dropped.
            uri = SIP_PREFIX + uri;
        }

        if (uri.contains(DOMAIN_END)) {
            uri = uri.substring(0, uri.indexOf(DOMAIN_END));
        }
        return uri;
    }

}
