/*
 * Holds the agent's state and queue list as fixed values. The unavailable codes are attached later
 * through a setter, so getUnavailableCodesData returns null until setUnavailableCodesData is
 * called.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The call center agent's state and queues.
 */
public class CallCenterData {

    private final String agentACDState;
    /**
     * Stored as passed and returned directly, without a copy, so a change made through either
     * reference is seen by both.
     */
    private final ArrayList<CallCenterQueueData> callCenterQueues;
    private CallCenterUnavailableCodesData unavailableCodesData;

    public CallCenterData(String agentACDState, ArrayList<CallCenterQueueData> callCenterQueues) {
        this.agentACDState = agentACDState;
        this.callCenterQueues = callCenterQueues;
    }

    /** @return e.g. "Available", "Unavailable" or "Wrap-Up" */
    public String getAgentACDState() {
        return agentACDState;
    }

    public ArrayList<CallCenterQueueData> getCallCenterQueues() {
        return callCenterQueues;
    }

    public CallCenterUnavailableCodesData getUnavailableCodesData() {
        return unavailableCodesData;
    }

    public void setUnavailableCodesData(CallCenterUnavailableCodesData unavailableCodesData) {
        this.unavailableCodesData = unavailableCodesData;
    }
}
