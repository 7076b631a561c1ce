/*
 * Immutable pairing of a number with its address book type and label, used by ContactInfo as the
 * local number of an address book contact.
 */
package com.belrito.android.xsilibrary.contact;

/**
 * A phone number of a contact with its kind, as the phone's address book types it
 * (ContactsContract.CommonDataKinds.Phone.TYPE_*, 1 to 20) and its label.
 */
public class UCPhoneNumber {

    private final String number;
    /**
     * Stored as given; nothing checks that the type lies in the 1 to 20 range.
     */
    private final int type;
    private final String label;

    public UCPhoneNumber(String number, int type, String label) {
        this.number = number;
        this.type = type;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    /** @return the label the user gave a number of a custom type */
    public String getLabel() {
        return label;
    }
}
