package com.belrito.android.common.module;

import com.belrito.android.common.calls.CallInfoUpdateListener;

/**
 * Provides method for enrichment of contact information.
 */
public interface ICallInfoLoader {
    /**
     * Extracts contact information from a given phone number.
     * After successful match the given callback will be called.
     * @param number phone number
     * @param callback callback for result
     */
    void extractInfoForNumber(String number, CallInfoUpdateListener callback);
}
