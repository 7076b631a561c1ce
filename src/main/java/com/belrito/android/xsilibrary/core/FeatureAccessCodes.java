/*
 * Looks codes up in a map held as given; a lookup matches the feature name exactly, case included,
 * and an unknown name gives null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.HashMap;

/**
 * The user's feature access codes, by feature name (e.g. "Call Park" to "*68").
 */
public class FeatureAccessCodes {

    private final HashMap<String, String> codes;

    public FeatureAccessCodes(HashMap<String, String> codes) {
        this.codes = codes;
    }

    /** @return the code of the named feature, or null */
    public String getCode(String featureName) {
        return codes.get(featureName);
    }
}
