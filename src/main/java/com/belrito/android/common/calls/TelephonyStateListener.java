/*
 * A callback through which changes of the native phone state reach listeners, together with the
 * incoming number.
 */
package com.belrito.android.common.calls;

/**
 * Notified when the native phone call state changes; state is one of the
 * TelephonyManager.CALL_STATE_* values.
 */
public interface TelephonyStateListener {

	void onCallStateChanged(int state, String incomingNumber);
}
