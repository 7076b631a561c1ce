/*
 * An immutable snapshot of one XSI call, built from the server's call details or as one combined
 * entry that stands for a conference. The state checks compare the state string exactly with the
 * server's spelling, so any other value, such as Detached, reads as none of them.
 */
package com.belrito.android.common.calls.xsi;

/**
 * A call of the user as XSI reports it: its id, the remote party and its state. A conference is
 * shown as one call.
 */
public class XsiCall {
    /**
     * Matched case-sensitively with equals.
     */
    private static final String STATE_ALERTING = "Alerting";
    private static final String STATE_ACTIVE = "Active";
    private static final String STATE_HELD = "Held";

    private final String callId;
    private final String name;
    private final String address;
    private final String state;
    private final boolean isConference;

    /**
     * @param address the remote party's address, with its "sip:" or "tel:" prefix
     * @param state   one of the XSI call states: Alerting, Active, Held, or Detached
     */
    XsiCall(String callId, String name, String address, String state, boolean isConference) {
        this.callId = callId;
        this.name = name;
        this.address = address;
        this.state = state;
        this.isConference = isConference;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * @return the remote party's name, or null when the server gives none
     */
    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Package-private; XsiCallManager compares raw states to detect changes between polls.
     */
    String getState() {
        return state;
    }

    public boolean isActive() {
        return STATE_ACTIVE.equals(state);
    }

    public boolean isAlerting() {
        return STATE_ALERTING.equals(state);
    }

    public boolean isConference() {
        return isConference;
    }

    public boolean isHeld() {
        return STATE_HELD.equals(state);
    }

    /**
     * XSI reports no hold by the remote party in a call's details, so it is never shown as such.
     */
    public boolean isRemotelyHeld() {
        return false;
    }
}
