/*
 * Immutable row data for the My Room participant list. Both public constructors go through one
 * private constructor, and only the one taking a GuestIQ keeps a pending request.
 */
package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.GuestIQ;

/**
 * A row of the My Room participant list: an occupant of the room, or a guest waiting to be let in.
 */
public class ParticipantData {

    private final String contactUri;
    private final String name;
    private final boolean guest;
    /**
     * Non-null only for rows built from a GuestIQ; the three-argument public constructor always
     * leaves it null.
     */
    private final GuestIQ pendingRequest;

    public ParticipantData(String contactUri, String name, boolean guest) {
        this(contactUri, name, guest, null);
    }

    /**
     * A guest waiting to be let in.
     */
    public ParticipantData(GuestIQ pendingRequest) {
        // The guest's address and display name come from the request itself, and the row always
        // counts as a guest, whatever the request holds.
        this(pendingRequest.getFrom(), pendingRequest.getDisplayName(), true, pendingRequest);
    }

    private ParticipantData(String contactUri, String name, boolean guest, GuestIQ pendingRequest) {
        this.contactUri = contactUri;
        this.name = name;
        this.guest = guest;
        this.pendingRequest = pendingRequest;
    }

    /**
     * @return the occupant's bare JID, or the guest's address
     */
    public String getContactUri() {
        return contactUri;
    }

    public String getName() {
        return name;
    }

    public boolean isGuest() {
        return guest;
    }

    /**
     * @return the request of a guest waiting to be let in, else null
     */
    public GuestIQ getPendingRequest() {
        return pendingRequest;
    }
}
