/*
 * Receives the whole bridge object, not only the fields that changed.
 */
package com.belrito.xmpp.android.callbridge;

/**
 * Listener for the My Room conference bridge read from the XMPP server's private storage.
 */
public interface MyRoomCallBridgeChangeListener {

    void onMyRoomCallBridgeChanged(MyRoomCallBridge bridge);
}
