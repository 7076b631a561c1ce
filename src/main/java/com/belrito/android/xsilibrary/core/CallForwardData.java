/*
 * Immutable snapshot of one service's state; a changed setting is represented by a new object.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The state of one forward-style service (codes 200-206): do not disturb, the four call
 * forwardings, remote office and calling line ID delivery blocking. Fields a service does not have
 * stay null, false or -1. It is kept inside CallSettingsData, hence Serializable.
 */
public class CallForwardData implements Serializable {

    /**
     * Pinned so that serialized CallSettingsData keeps matching this class; changing the fields
     * without weighing this number affects reading state that was saved earlier.
     */
    private static final long serialVersionUID = 1781436021568170032L;

    private final boolean active;
    private final String forwardNumber;
    private final boolean ringSplash;
    /**
     * Stays -1 for services without a ring count, so callers must check for -1 before using it as
     * a count.
     */
    private final int nbRings;

    public CallForwardData(boolean active, String forwardNumber, boolean ringSplash, int nbRings) {
        this.active = active;
        this.forwardNumber = forwardNumber;
        this.ringSplash = ringSplash;
        this.nbRings = nbRings;
    }

    public boolean isActive() {
        return active;
    }

    /** @return the number calls go to, or the remote office number */
    public String getForwardNumber() {
        return forwardNumber;
    }

    public boolean isRingSplashEnabled() {
        return ringSplash;
    }

    /** @return the rings before forwarding on no answer, or -1 */
    public int getNbRings() {
        return nbRings;
    }
}
