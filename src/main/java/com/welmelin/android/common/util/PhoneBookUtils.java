/*
 * Opens the device contacts app to add a contact, and looks up a phone book name by number, behind
 * the contacts permission.
 */
package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.contacts.LocalContactsManager;
import com.belrito.android.common.permission.PermissionManager;
import com.cellcom.cellapp.R;

/**
 * The device's phone book.
 */
public class PhoneBookUtils {

    /**
     * Opens the phone book's new contact form, filled in.
     */
    public static void addToNativePhonebook(Activity activity, String number, String name, String email) {
        // The insert action with the raw contact type opens the contacts app's editor already
        // filled in; the user still saves it there.
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        // Empty name and email are left out, so the editor's fields stay blank.
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a contacts app that accepts the insert, a toast is shown instead.
            Toast.makeText(activity, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @return the name of the phone book's contact with this number, or null when there is none
     */
    public static String contactExistsInPhonebook(Context context, String number) {
        // An empty number and a missing contacts permission both give null, the same as no match.
        if (TextUtils.isEmpty(number) || !PermissionManager.hasContactsPermissions()) {
            return null;
        }
        return new LocalContactsManager(context).getContactNameByPhone(number);
    }
}
