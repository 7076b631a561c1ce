/*
 * Wraps the list of call IDs as given, without copying, so the caller's list and this object's
 * list are the same object.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * The IDs of the user's calls in progress on the server.
 */
public class CallsCallData {

    private final ArrayList<String> callIds;

    public CallsCallData(ArrayList<String> callIds) {
        this.callIds = callIds;
    }

    public ArrayList<String> getCallIds() {
        return callIds;
    }
}
