/*
 * Looks up a display name for the remote party of a call on a background thread, trying three
 * sources in turn and stopping at the first hit. The SIP uri is reduced to a contact identity,
 * which is searched among XMPP contacts, then in the XSI enterprise directory, then in the device
 * address book. The listener is called at most once, with either a full display name or a first
 * and last name pair. It is not called at all when nothing matches.
 */
package com.belrito.android.common.contacts;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.common.application.ClientCommonApplication;

public class CallInfoLoader implements ICallInfoLoader {
    private static final String TAG = Log.getTagClient(CallInfoLoader.class);

    @Override
    public void extractInfoForNumber(String uri, final CallInfoUpdateListener listener) {
        // The lookups may block on network or content queries, so they run on a new thread, and
        // the listener is called on that thread rather than the caller's.
        new Thread() {
            @Override
            public void run() {
                String number = SipUtils.getContactIndenty(uri);

                //1. xmpp contacts name (default behavior)
                Log.d(TAG, "[lookup] 1. XMPP contact name search");

                XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactBySipUri(number);
                if (xmppContact != null) {
                    listener.onCallInfoUpdated(xmppContact.getDisplayName(), null, null);
                    return;
                }

                //2. enterprise directory name (Enterprise Directories)
                Log.d(TAG, "[lookup] 2. Enterprise directories (XSI search)");

                ContactInfo contactInfo = ContactUtils.getContactByNumberFromXsiDirectory(number);
                if (contactInfo != null) {
                    // A directory hit passes null as the full name and supplies first and last
                    // name separately; the XMPP and local steps do the opposite.
                    listener.onCallInfoUpdated(null, contactInfo.getFirstName(), contactInfo.getLastName());
                    return;
                }


                //3. local device contact name
                if (PermissionManager.hasContactsPermissions()) {
                    Log.d(TAG, "[lookup] 3. Local contact search");

                    LocalContactsManager cManager = new LocalContactsManager(ClientCommonApplication.getInstance());
                    String fullName = cManager.getContactNameByPhone(number);

                    // A null or empty name counts as no match, so the listener stays silent.
                    if (!TextUtils.isEmpty(fullName)) {
                        listener.onCallInfoUpdated(fullName, null, null);
                        return;
                    }
                }

                Log.d(TAG, "[lookup] No match found");
            }
        }.start();
    }
}
