/*
 * Holds one dialable number with up to two optional PINs and turns them into a dial string;
 * getNumberToBeDialed is the only method that combines the fields, and no method changes them
 * after construction.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

/**
 * One phone number of an address book contact. A conference number may carry up to two PINs,
 * which are dialled after a pause each.
 */
public class Communication {

    private String number;
    private String pin1;
    private String pin2;

    public Communication(String number) {
        // Without PINs the dial string is just the number.
        this(number, null, null);
    }

    public Communication(String number, String pin1, String pin2) {
        this.number = number;
        this.pin1 = pin1;
        this.pin2 = pin2;
    }

    public String getNumber() {
        return number;
    }

    public String getPin1() {
        return pin1;
    }

    public String getPin2() {
        return pin2;
    }

    /**
     * The number followed by each PIN after a pause, for example "5551234,77#,99#".
     */
    public String getNumberToBeDialed() {
        // A null number yields the PINs alone, so with only pin1 set to "77" the result is ",77#".
        StringBuilder dialed = new StringBuilder(number == null ? "" : number);
        if (!TextUtils.isEmpty(pin1)) {
            dialed.append(',').append(pin1).append('#');
        }
        if (!TextUtils.isEmpty(pin2)) {
            dialed.append(',').append(pin2).append('#');
        }
        return dialed.toString();
    }
}
