/*
 * Immutable snapshot of the Personal Assistant settings, set in the constructor. The presence and
 * the expiration time are kept as strings, not parsed, so callers compare and parse them
 * themselves.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The Personal Assistant service: the user's presence and what happens to calls while it is set.
 */
public class PersonalAssistantData {

    private final String presence;
    private final boolean transferToAttendantEnabled;
    /**
     * Stored whatever the transfer flag says, so check isTransferToAttendantEnabled before using
     * the number.
     */
    private final String attendantNumber;
    private final boolean ringSplash;
    private final boolean expirationTimeEnabled;
    /**
     * Paired with expirationTimeEnabled; the string is kept as given even when that flag is false,
     * so test the flag before treating the string as an end time.
     */
    private final String expirationTime;

    public PersonalAssistantData(String presence, boolean transferToAttendantEnabled, String attendantNumber,
            boolean ringSplash, boolean expirationTimeEnabled, String expirationTime) {
        this.presence = presence;
        this.transferToAttendantEnabled = transferToAttendantEnabled;
        this.attendantNumber = attendantNumber;
        this.ringSplash = ringSplash;
        this.expirationTimeEnabled = expirationTimeEnabled;
        this.expirationTime = expirationTime;
    }

    /** @return e.g. "None", "Lunch", "Meeting" or "Vacation"; "None" means the service is off */
    public String getPresence() {
        return presence;
    }

    public boolean isTransferToAttendantEnabled() {
        return transferToAttendantEnabled;
    }

    public String getAttendantNumber() {
        return attendantNumber;
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public boolean isExpirationTimeEnabled() {
        return expirationTimeEnabled;
    }

    /** @return the end of the presence, as yyyy-MM-dd'T'HH:mm:ss */
    public String getExpirationTime() {
        return expirationTime;
    }
}
