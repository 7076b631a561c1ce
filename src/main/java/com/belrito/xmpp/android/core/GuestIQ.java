/*
 * Carries the guest element's attributes as plain fields: getChildElementXML writes them as
 * attributes of an empty guest element, and the nested Provider reads them back from one. getFrom
 * and getPacketID answer from this class's own copies, which their setters fill in alongside the
 * IQ's values.
 */
package com.belrito.xmpp.android.core;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The guest client service's IQ about a My Room: a guest's request to join the room (set, from the
 * service), or the room's guest link (get, answered with the link; set with a reset action). It is
 * Serializable so that a pending request can travel in a notification's Intent.
 */
public class GuestIQ extends IQ implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT_NAME = "guest";
    public static final String NAMESPACE = "guestclient:room";

    /** Action of a request for the room's guest link. */
    public static final String ACTION_LINK = "link";
    /** Action of a request for a new guest link, which ends the old one. */
    public static final String ACTION_RESET = "reset";

    private String roomID;
    private int timeout;
    private String displayName;
    private String action;
    private String link;
    /** Kept here too, since the IQ's own addresses are not serialized. */
    private String from;
    /**
     * Copy of the packet id; while it is null, getPacketID returns the id the IQ itself holds.
     */
    private String id;

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    /**
     * @return how long, in seconds, the guest waits for an answer
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public void setFrom(String from) {
        // Both copies are updated so that the IQ's own address stays in step with the serializable
        // field.
        super.setFrom(from);
        this.from = from;
    }

    @Override
    public String getPacketID() {
        return id != null ? id : super.getPacketID();
    }

    @Override
    public void setPacketID(String packetID) {
        super.setPacketID(packetID);
        this.id = packetID;
    }

    @Override
    public String getChildElementXML() {
        // Attributes whose value is null are left out and a timeout of 0 or less is not written,
        // so a link request for room "r1" gives <guest xmlns="guestclient:room" room="r1"
        // action="link"/>.
        StringBuilder xml = new StringBuilder("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\"");
        appendAttribute(xml, "room", roomID);
        appendAttribute(xml, "action", action);
        appendAttribute(xml, "name", displayName);
        appendAttribute(xml, "link", link);
        if (timeout > 0) {
            appendAttribute(xml, "timeout", String.valueOf(timeout));
        }
        return xml.append("/>").toString();
    }

    private static void appendAttribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            // Values are XML-escaped, so a display name with a quote or ampersand can't break the
            // attribute.
            xml.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Reads only the start tag's attributes; any missing one stays null, and the sender
            // and id are not set by this method.
            GuestIQ iq = new GuestIQ();
            iq.setRoomID(parser.getAttributeValue("", "room"));
            iq.setAction(parser.getAttributeValue("", "action"));
            iq.setDisplayName(parser.getAttributeValue("", "name"));
            iq.setLink(parser.getAttributeValue("", "link"));
            String timeout = parser.getAttributeValue("", "timeout");
            try {
                // A timeout that isn't a number, such as "abc", leaves the default 0, which
                // getChildElementXML then omits.
                iq.setTimeout(timeout != null ? Integer.parseInt(timeout) : 0);
            } catch (NumberFormatException e) {
                // no timeout given
            }
            return iq;
        }
    }
}
