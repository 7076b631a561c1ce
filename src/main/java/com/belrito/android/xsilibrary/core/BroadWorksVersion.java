/*
 * Wraps the version string and reads the major release from its leading digits.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The server's release, as its versions document gives it, e.g. "22.0_1.1123".
 */
public class BroadWorksVersion {

    private final String version;

    public BroadWorksVersion(String version) {
        this.version = version;
    }

    /**
     * @return the number before the first ".", or 0 when the version does not start with digits
     */
    public int getMajorVersion() {
        int end = 0;
        while (version != null && end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        // Example: "22.0_1.1123" stops at the ".", giving 22; a null or "R22" version gives 0; a
        // run of leading digits too large for an int makes parseInt throw NumberFormatException.
        return end == 0 ? 0 : Integer.parseInt(version.substring(0, end));
    }

    @Override
    public String toString() {
        return version;
    }
}
