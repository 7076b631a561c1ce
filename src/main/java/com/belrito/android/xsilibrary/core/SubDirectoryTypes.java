/*
 * Maps each directory a search can use to a fixed path segment. XsiParser also picks which entry
 * element to read by this type.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The directories a contact search can look in, with the path of each below the user's
 * directories.
 */
public enum SubDirectoryTypes {
    ENTERPRISE("Enterprise"),
    PERSONAL("Personal"),
    ENTERPRISE_COMMON("EnterpriseCommon"),
    GROUP_COMMON("GroupCommon");

    private final String urlPath;

    SubDirectoryTypes(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getUrlPath() {
        return urlPath;
    }
}
