/*
 * Carries the bridge's id, number and extension together with the list of rooms, as
 * XsiParser.parseUVSDataXmlResponse fills it from one document. Every field is set once in the
 * constructor.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The user's collaboration bridge and rooms.
 */
public class UVSData {

    private final String bridgeId;
    private final String bridgeAddress;
    private final String bridgeExtension;
    private final ArrayList<UVSRoom> userRooms;

    public UVSData(String bridgeId, String bridgeAddress, String bridgeExtension, ArrayList<UVSRoom> userRooms) {
        this.bridgeId = bridgeId;
        this.bridgeAddress = bridgeAddress;
        this.bridgeExtension = bridgeExtension;
        this.userRooms = userRooms;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    /** @return the bridge's phone number */
    public String getBridgeAddress() {
        return bridgeAddress;
    }

    public String getBridgeExtension() {
        return bridgeExtension;
    }

    /**
     * The list passed to the constructor is returned itself, not a copy.
     */
    public ArrayList<UVSRoom> getUserRooms() {
        return userRooms;
    }
}
