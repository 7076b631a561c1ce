/*
 * Callbacks through which ScreenReceiver reports screen-off and screen-on, called from a
 * background thread.
 */
package com.belrito.android.receiver;

public interface ScreenStateListener {

	void onScreenOff();
	void onScreenOn();
}
