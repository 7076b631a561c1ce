package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;

/**
 * The user's own presence: the status the user chose, a location and a personal message. While a
 * call is going on the buddies see the user busy, and while the user is idle (see
 * IdleStateManager) an available user shows as away.
 */
public class OwnPresenceManager {

    private static final String TAG = Log.getTagClient(OwnPresenceManager.class);

    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_AWAY = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_OFFLINE = 3;
    public static final int STATUS_IN_CALL = 4;

    /** The presence extension carrying the location as text (XEP-0080's text element). */
    private static final String GEOLOC_ELEMENT = "geoloc";
    private static final String GEOLOC_NAMESPACE = "http://jabber.org/protocol/geoloc";

    private int status = STATUS_AVAILABLE;
    private String location = "";
    private String message = "";
    private volatile boolean connected;
    private volatile boolean inCall;
    private volatile boolean idle;
    private final CopyOnWriteArrayList<OwnPresenceChangedListener> listeners =
            new CopyOnWriteArrayList<OwnPresenceChangedListener>();

    /**
     * @return the status the buddies see: offline while not connected, then in call, then away
     *         while idle, else the status the user chose
     */
    public int getStatus() {
        if (!connected) {
            return STATUS_OFFLINE;
        }
        if (inCall) {
            return STATUS_IN_CALL;
        }
        if (idle && status == STATUS_AVAILABLE) {
            return STATUS_AWAY;
        }
        return status;
    }

    public String getLocation() {
        return location;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Sets the user's status, location and message and sends them to the buddies.
     */
    public void setPresence(int status, String location, String message) {
        this.status = status;
        this.location = location == null ? "" : location;
        this.message = message == null ? "" : message;
        presenceChanged();
    }

    public void addOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        listeners.remove(listener);
    }

    public void notifyInCall() {
        inCall = true;
        presenceChanged();
    }

    public void notifyInCallNormal() {
        inCall = false;
        presenceChanged();
    }

    void setIdle(boolean idle) {
        if (this.idle != idle) {
            this.idle = idle;
            presenceChanged();
        }
    }

    public void onConnectionLost() {
        connected = false;
        notifyListeners();
    }

    public void onConnectionRestored() {
        connected = true;
        presenceChanged();
    }

    /**
     * @return the presence that tells the buddies the current status, location and message
     */
    public Presence createPresence() {
        int currentStatus = getStatus();
        Presence presence = new Presence(
                currentStatus == STATUS_OFFLINE ? Presence.Type.unavailable : Presence.Type.available);
        if (currentStatus == STATUS_AWAY) {
            presence.setMode(Presence.Mode.away);
        } else if (currentStatus == STATUS_BUSY || currentStatus == STATUS_IN_CALL) {
            presence.setMode(Presence.Mode.dnd);
        }
        if (!TextUtils.isEmpty(message)) {
            presence.setStatus(message);
        }
        if (!TextUtils.isEmpty(location)) {
            DefaultPacketExtension geoloc = new DefaultPacketExtension(GEOLOC_ELEMENT, GEOLOC_NAMESPACE);
            geoloc.setValue("text", location);
            presence.addExtension(geoloc);
        }
        return presence;
    }

    /**
     * @return the status code a buddy's presence stands for
     */
    public static int getStatus(Presence presence) {
        if (presence == null || !presence.isAvailable()) {
            return STATUS_OFFLINE;
        }
        Presence.Mode mode = presence.getMode();
        if (mode == Presence.Mode.away || mode == Presence.Mode.xa) {
            return STATUS_AWAY;
        }
        if (mode == Presence.Mode.dnd) {
            return STATUS_BUSY;
        }
        return STATUS_AVAILABLE;
    }

    private void presenceChanged() {
        if (connected) {
            XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
            if (xmppManager.isConnected()) {
                Log.d(TAG, "sending own presence, status " + getStatus());
                xmppManager.sendPresence(createPresence());
            }
        }
        notifyListeners();
    }

    private void notifyListeners() {
        for (OwnPresenceChangedListener listener : listeners) {
            listener.onPresenceChanged();
        }
    }
}
