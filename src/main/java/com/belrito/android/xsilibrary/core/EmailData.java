/*
 * Immutable wrapper of one address, used in ContactInfo's e-mail address list.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One e-mail address of a contact.
 */
public class EmailData {

    private final String address;

    public EmailData(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
