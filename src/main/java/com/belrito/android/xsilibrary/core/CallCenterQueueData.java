/*
 * Holds one queue membership: the ID, the number and the agent's two flags are fixed in the
 * constructor, while the name is filled in later through setName and reads null until then.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One call center queue the agent belongs to.
 */
public class CallCenterQueueData {

    private final String serviceUserId;
    private final String phoneNumber;
    private final boolean available;
    private final boolean logOffAllowed;
    /**
     * Not part of the constructor, and the only field that can change after construction.
     */
    private String name;

    public CallCenterQueueData(String serviceUserId, String phoneNumber, boolean available, boolean logOffAllowed) {
        this.serviceUserId = serviceUserId;
        this.phoneNumber = phoneNumber;
        this.available = available;
        this.logOffAllowed = logOffAllowed;
    }

    public String getServiceUserId() {
        return serviceUserId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** @return true when the agent takes calls of this queue */
    public boolean isAvailable() {
        return available;
    }

    public boolean isLogOffAllowed() {
        return logOffAllowed;
    }
}
