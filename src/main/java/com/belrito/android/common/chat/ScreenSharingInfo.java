/*
 * Holds where a buddy's screen share can be watched, built by parse from chat message text;
 * getElement finds each value with a regular expression instead of an XML parser.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where a buddy's screen share can be watched: the sharing server's address and the share's room,
 * as sent in a chat message of the form
 * {@code <uss-share><room-ip>host</room-ip><room-port>port</room-port><room-id>id</room-id></uss-share>}.
 */
public class ScreenSharingInfo {

    private final String host;
    private final int port;
    private final String roomId;

    public ScreenSharingInfo(String host, int port, String roomId) {
        this.host = host;
        this.port = port;
        this.roomId = roomId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * @return the share the message describes, or null when it names no host or room
     */
    public static ScreenSharingInfo parse(String ussXml) {
        // Host and room are both required: a missing or empty element, e.g. <room-id></room-id>,
        // makes the message unusable and parse returns null.
        String host = getElement(ussXml, "room-ip");
        String roomId = getElement(ussXml, "room-id");
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(roomId)) {
            return null;
        }
        int port = 0;
        try {
            // A missing port reaches parseInt as null, which throws NumberFormatException just as
            // non-numeric text does, so both leave port at 0.
            port = Integer.parseInt(getElement(ussXml, "room-port"));
        } catch (NumberFormatException e) {
            // no port: the sharing client uses its default
        }
        return new ScreenSharingInfo(host, port, roomId);
    }

    private static String getElement(String xml, String name) {
        // The lazy group stops at the first closing tag, and because . does not match line breaks,
        // a value split across lines is not found and null comes back.
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
