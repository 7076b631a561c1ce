/*
 * Addressbook looks contacts up by getId and serializes only the ExtendedContact subclass, so
 * other subclasses are never written by its toXML.
 */
package com.belrito.xmpp.android.core.contacts;

/**
 * A contact of the contact list: a roster buddy (XMPPContact) or a personal address book entry
 * (ExtendedContact).
 */
public abstract class AbstractContact {

    public abstract int getId();

    public abstract String getName();

    /**
     * @return the SIP URI or number to call the contact on, or null
     */
    public abstract String getSipUri();
}
