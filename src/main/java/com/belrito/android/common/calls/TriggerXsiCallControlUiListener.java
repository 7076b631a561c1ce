/*
 * A one-method callback with no arguments; it carries no call details.
 */
package com.belrito.android.common.calls;

/**
 * Told when XSI calls exist that the call control screen should show; may be called off the UI
 * thread.
 */
public interface TriggerXsiCallControlUiListener {

	void onExistingXsiCalls();
}
