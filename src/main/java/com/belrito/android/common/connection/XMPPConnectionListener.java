/*
 * Callbacks for each XMPP connection state change, from connect and reconnect to loss, failure,
 * rejected login and disconnect.
 */
package com.belrito.android.common.connection;

/**
 * Changes of the XMPP connection's state, as the XMPP login reports them.
 */
public interface XMPPConnectionListener {
	void onXMPPConnected();
	void onXMPPReconnected();
	void onXMPPConnectionLost();
	void onXMPPConnectionFailed();
	void onXMPPConnectionUnauthorised();
	void onXMPPDisconnected();
}
