/*
 * Collects what login learns about the user's services. Remote office and voice mail are plain
 * flags, while mobility and Anywhere count as present exactly when their data object is non-null.
 * The Anywhere locations live in a separate list that this object owns for its whole life, and
 * setBroadWorksAnywhereData refills it.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Which of remote office, voice mail, mobility and BroadWorks Anywhere the user has, with the
 * mobility and Anywhere data read at login.
 */
public class BroadWorksServiceInfo {

    private boolean hasRemoteOffice;
    private boolean hasVoiceMail;
    private BroadWorksMobilityData broadWorksMobilityData;
    private BroadWorksAnywhereData broadWorksAnywhereData;
    /**
     * Final and never replaced, so a reference returned by getAnywhereLocations stays valid across
     * resets, but each reset clears whatever callers have added.
     */
    private final ArrayList<BroadWorksAnywhereLocData> anywhereLocations = new ArrayList<BroadWorksAnywhereLocData>();

    public boolean hasRemoteOffice() {
        return hasRemoteOffice;
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        this.hasRemoteOffice = hasRemoteOffice;
    }

    public boolean hasVoiceMail() {
        return hasVoiceMail;
    }

    public void setHasVoiceMail(boolean hasVoiceMail) {
        this.hasVoiceMail = hasVoiceMail;
    }

    public boolean hasMobility() {
        return broadWorksMobilityData != null;
    }

    public BroadWorksMobilityData getBroadWorksMobilityData() {
        return broadWorksMobilityData;
    }

    public void setBroadWorksMobilityData(BroadWorksMobilityData broadWorksMobilityData) {
        this.broadWorksMobilityData = broadWorksMobilityData;
    }

    public boolean hasAnywhereService() {
        return broadWorksAnywhereData != null;
    }

    /**
     * The locations of the Anywhere data are copied into the list that getAnywhereLocations
     * returns, which callers may add to.
     */
    public void setBroadWorksAnywhereData(BroadWorksAnywhereData broadWorksAnywhereData) {
        this.broadWorksAnywhereData = broadWorksAnywhereData;
        // Clearing first means that passing null empties the list and turns hasAnywhereService
        // false, and that new data never mixes with old locations; addAll copies the same location
        // objects, not new ones.
        anywhereLocations.clear();
        if (broadWorksAnywhereData != null) {
            anywhereLocations.addAll(broadWorksAnywhereData.getLocations());
        }
    }

    public boolean hasAnywhereLocations() {
        return !anywhereLocations.isEmpty();
    }

    /** @return the Anywhere locations, never null */
    public ArrayList<BroadWorksAnywhereLocData> getAnywhereLocations() {
        return anywhereLocations;
    }
}
