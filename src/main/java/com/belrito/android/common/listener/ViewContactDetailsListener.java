/*
 * Two ways into the same card: an address book or roster contact, or a ContactInfo entry from the
 * directory.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Listener for showing the contact card of a contact or a directory entry.
 */
public interface ViewContactDetailsListener {

    void viewContactDetail(AbstractContact item);

    void viewDirectoryContactDetail(ContactInfo listDataEntry);
}
