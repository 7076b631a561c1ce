/*
 * A one-method callback that receives the call duration already formatted as text.
 */
package com.belrito.android.common.calls;

/**
 * Notified of the call clock once a second; called on the timer thread.
 */
public interface CallTimerListener {

	void onTimeChanged(String timeStr);
}
