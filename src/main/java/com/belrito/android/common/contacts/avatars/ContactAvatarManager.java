/*
 * Looks up a device contact by phone number through the contacts provider and turns that contact's
 * photo into a cropped bitmap. getBitmap overrides the AvatarManager hook and takes the number as
 * its key.
 */
package com.belrito.android.common.contacts.avatars;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.utils.BitmapUtils;

import java.io.InputStream;

/**
 * Avatars of the device's contacts, found by phone number.
 */
public class ContactAvatarManager extends AvatarManager {

    private final Context context;

    public ContactAvatarManager(Context context) {
        // Keeps the application context, so the manager does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * @param key a phone number
     * @return the photo of the device contact with this number, or null
     */
    @Override
    protected Bitmap getBitmap(String key) {
        // Without contacts permission no lookup is tried, and the result is null.
        if (!PermissionManager.hasContactsPermissions()) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // Uri.encode stops characters such as '+' or '#' in the number from breaking the filter
        // path.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
        Cursor cursor = resolver.query(lookup, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return null;
        }
        Bitmap bitmap = null;
        // When several contacts share the number, only the first match is used.
        if (cursor.moveToFirst()) {
            // Column 0 is the only projected column, the contact _ID, which names the contact
            // under Contacts.CONTENT_URI.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(0));
            InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
            // A contact without a photo gives a null stream, so the result stays null.
            if (photo != null) {
                bitmap = BitmapUtils.getCroppedBitmap(BitmapFactory.decodeStream(photo));
            }
        }
        cursor.close();
        return bitmap;
    }
}
