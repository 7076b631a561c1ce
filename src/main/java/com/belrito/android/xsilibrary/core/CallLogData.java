/*
 * Keeps three separate lists of call log entries, one per kind. The lists are final and returned
 * directly, so callers fill and clear them through the getters.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The user's call logs, by kind.
 */
public class CallLogData {

    private final ArrayList<CallLogInfo> missedCallLogs = new ArrayList<CallLogInfo>();
    private final ArrayList<CallLogInfo> placedCallLogs = new ArrayList<CallLogInfo>();
    private final ArrayList<CallLogInfo> receivedCallLogs = new ArrayList<CallLogInfo>();

    /** @return a new list of every entry, newest first */
    public ArrayList<CallLogInfo> getAllCallLogs() {
        // Built as a new list, so the sort below reorders only this copy and leaves the three kind
        // lists in their own order; the order comes from CallLogInfo's natural ordering.
        ArrayList<CallLogInfo> all = new ArrayList<CallLogInfo>(missedCallLogs);
        all.addAll(placedCallLogs);
        all.addAll(receivedCallLogs);
        Collections.sort(all);
        return all;
    }

    public ArrayList<CallLogInfo> getMissedCallLogs() {
        return missedCallLogs;
    }

    public ArrayList<CallLogInfo> getPlacedCallLogs() {
        return placedCallLogs;
    }

    public ArrayList<CallLogInfo> getReceivedCallLogs() {
        return receivedCallLogs;
    }
}
