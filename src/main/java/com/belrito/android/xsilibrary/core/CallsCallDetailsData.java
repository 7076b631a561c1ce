/*
 * Immutable holder of one call's ID, state and remote party, all set in the constructor. The state
 * is kept as the server's string, so comparisons must use the server's exact spelling.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One call in progress on the server.
 */
public class CallsCallDetailsData {

    private final String callId;
    private final String state;
    private final String remoteAddress;

    public CallsCallDetailsData(String callId, String state, String remoteAddress) {
        this.callId = callId;
        this.state = state;
        this.remoteAddress = remoteAddress;
    }

    public String getCallId() {
        return callId;
    }

    /** @return e.g. "Alerting", "Active", "Held" or "Detached" */
    public String getState() {
        return state;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }
}
