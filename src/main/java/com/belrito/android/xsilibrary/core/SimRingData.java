/*
 * Holds the Simultaneous Ring state as read from the server: whether it is on, the incoming-call
 * rule and the numbers to ring. All three are fixed in the constructor and handed back unchanged.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The Simultaneous Ring Personal service: the numbers rung along with the user's own.
 */
public class SimRingData {

    /** Value of incomingCalls that spares the numbers while the user is on a call. */
    public static final String DO_NOT_RING_IF_ON_A_CALL = "Do not Ring if on a Call";

    private final boolean active;
    private final String incomingCalls;
    private final ArrayList<String> locations;

    public SimRingData(boolean active, String incomingCalls, ArrayList<String> locations) {
        this.active = active;
        this.incomingCalls = incomingCalls;
        this.locations = locations;
    }

    public boolean isActive() {
        return active;
    }

    /** @return "Ring for all Incoming Calls" or DO_NOT_RING_IF_ON_A_CALL */
    public String getIncomingCalls() {
        return incomingCalls;
    }

    /**
     * The list given to the constructor is returned itself, so a change made through it shows in
     * this object.
     */
    public ArrayList<String> getLocations() {
        return locations;
    }
}
