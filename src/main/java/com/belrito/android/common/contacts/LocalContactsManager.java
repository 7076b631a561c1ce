/*
 * Asks the device's contacts provider for the name that goes with a phone number.
 */
package com.belrito.android.common.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Looks up the device's own contacts.
 */
public class LocalContactsManager {

    private final Context context;

    public LocalContactsManager(Context context) {
        this.context = context;
    }

    /**
     * @return the name of the device contact with this number, or null
     */
    public String getContactNameByPhone(String number) {
        // Uri.encode keeps characters such as # or spaces in the number from breaking the lookup
        // path.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(lookup,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // A null cursor, e.g. when the provider cannot be reached, is treated as no match.
        if (cursor == null) {
            return null;
        }
        // With several matches the first row's name is returned, and the cursor is closed before
        // returning.
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }
}
