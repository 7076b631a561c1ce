/*
 * Holds the id, name and type of one room, each read as trimmed text, or null when the document
 * lacks that element.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One collaboration room of the user.
 */
public class UVSRoom {

    private final String roomId;
    private final String name;
    private final String roomType;

    public UVSRoom(String roomId, String name, String roomType) {
        this.roomId = roomId;
        this.name = name;
        this.roomType = roomType;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getName() {
        return name;
    }

    /** @return e.g. "MyRoom" for the user's own room */
    public String getRoomType() {
        return roomType;
    }
}
