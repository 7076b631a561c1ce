/*
 * Wraps a map of code to description, held as passed, not copied. The LinkedHashMap type keeps
 * insertion order, so iterating getDescriptions yields the codes in the order they were put in.
 */
package com.belrito.android.xsilibrary.core;

import java.util.LinkedHashMap;

/**
 * The reasons an agent can give for being unavailable, by code, in the server's order.
 */
public class CallCenterUnavailableCodesData {

    private final LinkedHashMap<String, String> descriptions;

    public CallCenterUnavailableCodesData(LinkedHashMap<String, String> descriptions) {
        this.descriptions = descriptions;
    }

    /** @return the description of each code, by code */
    public LinkedHashMap<String, String> getDescriptions() {
        return descriptions;
    }
}
