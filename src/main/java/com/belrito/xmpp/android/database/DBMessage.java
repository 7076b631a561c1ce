/*
 * A plain holder for one stored message; every field is set by the constructor, and only the
 * delivery status can change afterwards.
 */
package com.belrito.xmpp.android.database;

import java.util.Date;

/**
 * One row of the local chat history: a message of a 1:1 chat or a room, or a system message such
 * as a screen share notice.
 */
public class DBMessage {

    /** System type of an ordinary message. */
    public static final int SYSTEM_TYPE_NONE = 0;
    /** System type of a "screen sharing started" notice. */
    public static final int SYSTEM_TYPE_SHARE_STARTED = 4;
    /** System type of a screen share that can't be shown here. */
    public static final int SYSTEM_TYPE_SHARE_ERROR = 7;

    /** Delivery status of an incoming message not read yet. */
    public static final int DELIVERY_STATUS_UNREAD = 0;
    /** Delivery status of a message sent or read. */
    public static final int DELIVERY_STATUS_READ = 2;

    private String sessionId;
    private String jid;
    private boolean incoming;
    private String body;
    /**
     * The message's id as given to the constructor; nothing here checks that it is unique or
     * non-null.
     */
    private String msgId;
    private Date stamp;
    /**
     * The system type constants are not contiguous, so compare against the named constants rather
     * than a range.
     */
    private int systemType;
    private int deliveryStatus;

    /**
     * @param sessionId the chat's session: the buddy's bare JID, or the room JID
     * @param jid the sender of an incoming message (the buddy, or the room occupant)
     */
    public DBMessage(String sessionId, String jid, boolean incoming, String body, String msgId, Date stamp,
            int systemType, int deliveryStatus) {
        // Arguments are stored as given, with no copy of the Date, so changing the caller's Date
        // later also changes this message's stamp.
        this.sessionId = sessionId;
        this.jid = jid;
        this.incoming = incoming;
        this.body = body;
        this.msgId = msgId;
        this.stamp = stamp;
        this.systemType = systemType;
        this.deliveryStatus = deliveryStatus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getJid() {
        return jid;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public String getBody() {
        return body;
    }

    public String getMsgId() {
        return msgId;
    }

    public Date getStamp() {
        return stamp;
    }

    public int getSystemType() {
        return systemType;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    /**
     * Changes only this object; the class has no database access, so the stored row stays as it
     * was until a caller writes it back.
     */
    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
}
