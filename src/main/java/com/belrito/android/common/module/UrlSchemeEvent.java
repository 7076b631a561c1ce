/*
 * Immutable pair of a number to call and how to place it, both set once in the constructor.
 */
package com.belrito.android.common.module;

/**
 * A call asked for through the app's URL scheme, kept until the main screen places it. The call
 * option is one of the outgoing call options: 0 call-through, 1 call-back, 2 mobile, 3 VoIP,
 * 4 ask, 5 VoIP video.
 */
public class UrlSchemeEvent {

    private String number;
    /**
     * Not range-checked; any int is stored as given.
     */
    private int callOption;

    public UrlSchemeEvent(String number, int callOption) {
        this.number = number;
        this.callOption = callOption;
    }

    public String getNumber() {
        return number;
    }

    public int getCallOption() {
        return callOption;
    }
}
