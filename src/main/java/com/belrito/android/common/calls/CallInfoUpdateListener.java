/*
 * A callback with the names found for a call's number, given as three strings.
 */
package com.belrito.android.common.calls;

/**
 * Receives the caller details found for a call's number. Any of the names may be null.
 */
public interface CallInfoUpdateListener {

	void onCallInfoUpdated(String name, String firstname, String lastname);
}
