/*
 * Overloaded by contact kind and bound at compile time, so a caller holding an AbstractContact
 * must cast first.
 */
package com.belrito.android.common.listener;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

/**
 * Listener for changes of one roster or address book contact; may be called off the UI thread.
 */
public interface OnContactChangedEventListener {

    void onContactChanged(XMPPContact contact);

    void onContactChanged(ExtendedContact contact);
}
