/*
 * Holds one identity provider's name and URL as a serializable bean; the setters do no checks, so
 * either field may be null or empty.
 */
package com.belrito.android.xsilibrary.sso;

import java.io.Serializable;

/**
 * A single sign-on identity provider, as listed by the server's authentication service.
 */
public class SsoIdp implements Serializable {

    private String name;

    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
