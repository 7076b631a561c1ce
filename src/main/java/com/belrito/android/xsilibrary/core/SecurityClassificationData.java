/*
 * Mutable holder of the allowed levels and the chosen level. The level list starts empty, not
 * null, while overrideLevel stays null until set.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The security classification levels the user may choose from, and the one chosen.
 */
public class SecurityClassificationData {

    private ArrayList<String> allowedLevels = new ArrayList<String>();
    private String overrideLevel;

    public ArrayList<String> getAllowedLevels() {
        return allowedLevels;
    }

    public void setAllowedLevels(ArrayList<String> allowedLevels) {
        // Replaces the whole list, so a reference taken earlier from getAllowedLevels no longer
        // reflects this object.
        this.allowedLevels = allowedLevels;
    }

    public String getOverrideLevel() {
        return overrideLevel;
    }

    public void setOverrideLevel(String overrideLevel) {
        this.overrideLevel = overrideLevel;
    }
}
