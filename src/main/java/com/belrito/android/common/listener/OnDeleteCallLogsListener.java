/*
 * Two callbacks, one for all entries and one for a single entry; the call log filter bar's delete
 * button uses the first.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * Listener for deleting call log entries.
 */
public interface OnDeleteCallLogsListener {

    void onDeleteAllCallLogs();

    void onDeleteCallLog(CallLogInfo callLogInfo);
}
