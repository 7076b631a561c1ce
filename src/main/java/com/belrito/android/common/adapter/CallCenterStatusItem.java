/*
 * Holds one pair for the call centre status spinner: the ACD state string sent to and matched from
 * the server, and the string resource shown for it.
 */
package com.belrito.android.common.adapter;

/**
 * One agent ACD state of the call-centre status spinner: the XSI value and the string shown for
 * it.
 */
public class CallCenterStatusItem {

	private String acdState;

	private int statusStringId;

	public CallCenterStatusItem(String acdState, int statusStringId) {
		this.acdState = acdState;
		this.statusStringId = statusStringId;
	}

	public String getAcdState() {
		return acdState;
	}

	public int getStatusStringId() {
		return statusStringId;
	}
}
