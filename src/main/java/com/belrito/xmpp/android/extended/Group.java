/*
 * Treats a group as a view over the address book rather than a stored member list: membership is
 * read from each contact's group id, or from its favorite flag for the favorites group, and adding
 * or removing only changes that contact field. getContacts rescans the whole contact list on every
 * call.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;

/**
 * A group of address book contacts. A contact belongs to a group when its group id holds the
 * group's name; the favorites group holds the contacts marked as favorite.
 */
public class Group {

    private final Addressbook addressbook;
    private final int id;
    private final String name;

    Group(Addressbook addressbook, int id, String name) {
        this.addressbook = addressbook;
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private boolean isFavorites() {
        return id == Addressbook.FAVORITES_GROUP_ID;
    }

    private boolean contains(ExtendedContact contact) {
        // Names are matched exactly and case-sensitively; a contact has a single group id, so it
        // sits in at most one named group.
        return isFavorites() ? contact.isFavorite() : name.equals(contact.getGroupId());
    }

    public ArrayList<ExtendedContact> getContacts() {
        ArrayList<ExtendedContact> contacts = new ArrayList<ExtendedContact>();
        for (AbstractContact contact : addressbook.getContactList()) {
            if (contact instanceof ExtendedContact && contains((ExtendedContact) contact)) {
                contacts.add((ExtendedContact) contact);
            }
        }
        return contacts;
    }

    public void addContact(ExtendedContact contact) {
        if (isFavorites()) {
            contact.setFavorite(true);
        } else {
            // Overwriting the group id moves the contact out of any other named group.
            contact.setGroupId(name);
        }
    }

    public void removeContact(ExtendedContact contact) {
        if (isFavorites()) {
            contact.setFavorite(false);
        } else if (contains(contact)) {
            contact.setGroupId("");
        }
    }
}
