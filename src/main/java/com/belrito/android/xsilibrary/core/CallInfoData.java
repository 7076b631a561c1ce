/*
 * Immutable pair of the server's call ID and the external tracking ID returned for one
 * click-to-dial request.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The call that the server started for a click-to-dial request.
 */
public class CallInfoData {

    private final String callId;
    private final String externalTrackingId;

    public CallInfoData(String callId, String externalTrackingId) {
        this.callId = callId;
        this.externalTrackingId = externalTrackingId;
    }

    public String getCallId() {
        return callId;
    }

    public String getExternalTrackingId() {
        return externalTrackingId;
    }
}
