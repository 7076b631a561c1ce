/*
 * Holds one conference bridge as read from the server, with every field final and set once in the
 * constructor, so a changed bridge needs a new object. A room reaches its bridge through
 * MeetMeConferenceRoomData.getBridge.
 */
package com.belrito.android.xsilibrary.conferencing;

/**
 * A MeetMe conference bridge the user may host conferences on.
 */
public class MeetMeConferenceBridgeData {

    private final String number;
    private final String name;
    private final String bridgeId;
    private final String extension;
    /**
     * Kept exactly as passed; nothing here checks that the path is absolute or has any particular
     * form.
     */
    private final String bridgeUri;
    /**
     * Only reported through isActive; no method here changes it.
     */
    private final boolean active;

    /**
     * @param bridgeUri the absolute path of the bridge on the server, e.g.
     *            "/com.belrito.xsi-actions/v2.0/user/.../services/meetmeconference/..."
     */
    public MeetMeConferenceBridgeData(String number, String name, String bridgeId, String extension, String bridgeUri,
            boolean active) {
        this.number = number;
        this.name = name;
        this.bridgeId = bridgeId;
        this.extension = extension;
        this.bridgeUri = bridgeUri;
        this.active = active;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public String getExtension() {
        return extension;
    }

    public String getBridgeUri() {
        return bridgeUri;
    }

    public boolean isActive() {
        return active;
    }
}
