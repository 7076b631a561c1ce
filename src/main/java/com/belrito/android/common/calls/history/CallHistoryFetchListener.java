/*
 * A two-way callback: parsed call log data on success, or the XsiException on failure.
 */
package com.belrito.android.common.calls.history;

import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.exception.XsiException;

/**
 * Receives the result of a call history download; called on the download thread.
 */
public interface CallHistoryFetchListener
{
    void onCallLogsFetched(CallLogData callLogData);

    void onCallLogsFetchFailed(XsiException e);
}
