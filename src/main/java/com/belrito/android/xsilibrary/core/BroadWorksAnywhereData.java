/*
 * Immutable holder of the service-wide Anywhere flags and the location list, which is handed to
 * BroadWorksServiceInfo.setBroadWorksAnywhereData; that method copies the locations into its own
 * list.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The BroadWorks Anywhere service: its service-wide alerting flags and its locations.
 */
public class BroadWorksAnywhereData {

    private final boolean alertAllLocationsForClickToDialCalls;
    private final boolean alertAllLocationsForGroupPagingCalls;
    /**
     * Only the reference is final: the constructor stores the list it is given, so the caller can
     * still change it, while BroadWorksServiceInfo works on its own copy.
     */
    private final ArrayList<BroadWorksAnywhereLocData> locations;

    public BroadWorksAnywhereData(boolean alertAllLocationsForClickToDialCalls,
            boolean alertAllLocationsForGroupPagingCalls, ArrayList<BroadWorksAnywhereLocData> locations) {
        this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
        this.alertAllLocationsForGroupPagingCalls = alertAllLocationsForGroupPagingCalls;
        this.locations = locations;
    }

    public boolean isAlertAllLocationsForClickToDialCalls() {
        return alertAllLocationsForClickToDialCalls;
    }

    public boolean isAlertAllLocationsForGroupPagingCalls() {
        return alertAllLocationsForGroupPagingCalls;
    }

    /** @return the locations, never null */
    public ArrayList<BroadWorksAnywhereLocData> getLocations() {
        return locations;
    }
}
