/*
 * Passes a delete listener along with the entry, so the opened card can report the entry's
 * deletion back.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * Listener for showing the contact card of a call log entry.
 */
public interface OnShowCallLogContactCardListener {

    void onShowCallLogContactCard(OnDeleteCallLogsListener callLogChangedListener, CallLogInfo dataEntry);
}
