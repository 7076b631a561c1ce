/*
 * Holds one conference together with the bridge it belongs to. The identity fields are final,
 * while the active flag, both PINs and the start time can change after construction. The PIN
 * setters replace a PIN in place, and activateRoom is the only way to set the start time; it also
 * forces active to true. Nothing here ever sets active back to false.
 */
package com.belrito.android.xsilibrary.conferencing;

/**
 * A conference on a MeetMe bridge, with the PINs that let the moderator and the guests in.
 */
public class MeetMeConferenceRoomData {

    /**
     * The same bridge object the caller passed, not a copy, so several rooms may point to one
     * bridge.
     */
    private final MeetMeConferenceBridgeData bridge;
    private final String conferenceId;
    private final String title;
    private final String conferenceUri;
    private boolean active;
    private String moderatorPin;
    private String securityPin;
    /**
     * Stays null until activateRoom is called, even for a room that was constructed with active
     * true.
     */
    private String startTime;

    /**
     * @param conferenceUri the absolute path of the conference on the server
     */
    public MeetMeConferenceRoomData(MeetMeConferenceBridgeData bridge, String conferenceId, String title,
            String conferenceUri, boolean active, String moderatorPin, String securityPin) {
        this.bridge = bridge;
        this.conferenceId = conferenceId;
        this.title = title;
        this.conferenceUri = conferenceUri;
        this.active = active;
        this.moderatorPin = moderatorPin;
        this.securityPin = securityPin;
    }

    public MeetMeConferenceBridgeData getBridge() {
        return bridge;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getTitle() {
        return title;
    }

    public String getConferenceUri() {
        return conferenceUri;
    }

    public boolean isActive() {
        return active;
    }

    public String getModeratorPin() {
        return moderatorPin;
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    /** @return when the conference was last started, as yyyy-MM-dd'T'HH:mm:ss */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Marks the conference as active from the given start time (yyyy-MM-dd'T'HH:mm:ss).
     */
    public void activateRoom(String startTime) {
        this.startTime = startTime;
        this.active = true;
    }
}
