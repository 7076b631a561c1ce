/*
 * Stands in for the native engine: the SIP engine's URI parser behind the natives of
 * com.belrito.voipclient.URI (the maker's VoIP library, which does not exist here). It parses
 * "Name" <sip:user@domain;params>, sip:/sips: and tel: URIs and bare numbers. A part the URI does
 * not have reads as "". Listed in src/test/resources/robolectric.properties.
 */
package com.belrito.voipclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

@Implements(URI.class)
public class ShadowURI {

    private String m_uri = "";
    private String m_displayName = "";
    private String m_userName = "";
    private String m_domain = "";

    @Implementation
    protected void nativeInit(String uri) {
        String text = (uri == null) ? "" : uri.trim();
        int open = text.indexOf('<');
        int close = text.lastIndexOf('>');
        if (open >= 0 && close > open) {
            String name = text.substring(0, open).trim();
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).replace("\\\"", "\"");
            }
            m_displayName = name;
            text = text.substring(open + 1, close).trim();
        }
        m_uri = text;

        String lower = text.toLowerCase(Locale.US);
        boolean tel = lower.startsWith("tel:");
        boolean sip = lower.startsWith("sip:") || lower.startsWith("sips:");
        String rest = (tel || sip) ? text.substring(text.indexOf(':') + 1) : text;
        int at = rest.indexOf('@');
        if (at >= 0) {
            // sip:user:password;user-params@host:port;uri-params?headers
            m_userName = cut(cut(rest.substring(0, at), ':'), ';');
            m_domain = cut(cut(rest.substring(at + 1), ';'), '?');
        } else if (sip) {
            m_domain = cut(cut(rest, ';'), '?');
        } else {
            // tel:+15551234;phone-context=... or a bare number
            m_userName = cut(rest, ';');
        }
    }

    @Implementation
    protected String getUriString() {
        return m_uri;
    }

    @Implementation
    protected String getDisplayName() {
        return m_displayName;
    }

    @Implementation
    protected String getUserName() {
        return m_userName;
    }

    @Implementation
    protected String getDomain() {
        return m_domain;
    }

    private static String cut(String text, char end) {
        int index = text.indexOf(end);
        return (index < 0) ? text : text.substring(0, index);
    }
}
