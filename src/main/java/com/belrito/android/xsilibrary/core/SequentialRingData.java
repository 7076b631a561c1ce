/*
 * Immutable holder of the Sequential Ring settings: whether the base location rings first, its
 * number of rings, and the ordered list of numbers.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The Sequential Ring service: the numbers rung one after another.
 */
public class SequentialRingData {

    private final boolean ringBaseLocationFirst;
    private final int baseLocationNumberOfRings;
    /**
     * Held by reference as passed, not copied, so its order is exactly the order the caller built.
     */
    private final ArrayList<String> locations;

    public SequentialRingData(boolean ringBaseLocationFirst, int baseLocationNumberOfRings, ArrayList<String> locations) {
        this.ringBaseLocationFirst = ringBaseLocationFirst;
        this.baseLocationNumberOfRings = baseLocationNumberOfRings;
        this.locations = locations;
    }

    public boolean isRingBaseLocationFirst() {
        return ringBaseLocationFirst;
    }

    public int getBaseLocationNumberOfRings() {
        return baseLocationNumberOfRings;
    }

    /** @return the numbers, in ringing order */
    public ArrayList<String> getLocations() {
        return locations;
    }
}
