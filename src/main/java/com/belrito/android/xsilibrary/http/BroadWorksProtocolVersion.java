/*
 * Keeps the server's version once reconfigure is called and derives each header value from its
 * major version, written as the major number plus ".0". Most getters return null until then.
 * Mobility above R20 and persona management always return a fixed release, whatever the server
 * runs.
 */
package com.belrito.android.xsilibrary.http;

import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

/**
 * Chooses the X-BroadWorks-Protocol-Version header of each request. Until the server's version
 * is known, requests go without the header and the server answers in its own version.
 */
public class BroadWorksProtocolVersion {

    /** Release from which mobility is read in the R20 form. */
    private static final int MOBILITY_R20 = 20;

    /** Release that brought the mobile identities (persona management). */
    private static final int PERSONA_MANAGEMENT_R21 = 21;

    /** Release from which the enterprise directory searches the full name. */
    private static final int FULL_NAME_SEARCH_R20 = 20;

    /**
     * Null until reconfigure; every server-dependent getter reaches it through
     * getSupportedServerVersion.
     */
    private BroadWorksVersion serverVersion;

    public void reconfigure(BroadWorksVersion serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getSupportedServerVersion() {
        // A major version of 22 gives "22.0"; before reconfigure the result is null.
        return serverVersion == null ? null : serverVersion.getMajorVersion() + ".0";
    }

    public String getVersionForDevices() {
        return getSupportedServerVersion();
    }

    /**
     * @param type not read: every directory is read in the server's version
     */
    public String getDirectoryVersion(SubDirectoryTypes type) {
        return getSupportedServerVersion();
    }

    public String getVersionForMobility(boolean isAboveR20) {
        // With isAboveR20 the header is pinned to "20.0" whatever the server runs; otherwise it is
        // the server's own version, which may be null.
        return isAboveR20 ? MOBILITY_R20 + ".0" : getSupportedServerVersion();
    }

    public String getVersionForPersonaManagement() {
        return PERSONA_MANAGEMENT_R21 + ".0";
    }

    public String getVersionForProfile() {
        return getSupportedServerVersion();
    }

    public String getVersionForUVS() {
        return getSupportedServerVersion();
    }

    public boolean hasEnterpriseDirectorySupportForSearchByFullName() {
        // False before reconfigure; a server of major version 19 gives false, and 20 or later
        // gives true.
        return serverVersion != null && serverVersion.getMajorVersion() >= FULL_NAME_SEARCH_R20;
    }
}
