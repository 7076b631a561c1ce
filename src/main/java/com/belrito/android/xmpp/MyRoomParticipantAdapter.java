/*
 * Adapts a participant list to rows of the conference item layout. The list passed in is shared
 * with ArrayAdapter, so updateGuests edits it in place and then tells the list view to redraw. On
 * every bind, getView looks up each row's URI in the XMPP contact manager and shows the waiting
 * text, the buddy's presence text and icon, or the bare URI.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.xmpp.android.core.GuestIQ;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Shows the My Room's participants, then the guests waiting to be let in, each with a name and a
 * second line: the buddy's presence, or that the guest is waiting.
 */
public class MyRoomParticipantAdapter extends ArrayAdapter<ParticipantData> {

    private final ArrayList<ParticipantData> participants;
    private final LayoutInflater layoutInflater;
    private final boolean showPresenceIcon;

    /**
     * @param showPresenceIcon true to show the buddies' presence icons beside their names
     */
    public MyRoomParticipantAdapter(Context context, ArrayList<ParticipantData> participants,
            boolean showPresenceIcon) {
        // The same list goes to the base class, so its count and items follow the edits made here.
        super(context, R.layout.conference_participant_item, participants);
        this.participants = participants;
        this.showPresenceIcon = showPresenceIcon;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Shows these guests as the waiting ones.
     */
    public void updateGuests(List<GuestIQ> pendingGuests) {
        Iterator<ParticipantData> iterator = participants.iterator();
        while (iterator.hasNext()) {
            // A pending request marks a guest row. All guest rows are dropped and the new set is
            // appended after the participants, so guests no longer in the given list disappear.
            if (iterator.next().getPendingRequest() != null) {
                iterator.remove();
            }
        }
        for (GuestIQ guest : pendingGuests) {
            participants.add(new ParticipantData(guest));
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.conference_participant_item, parent, false);
        }
        // Every text is set on each bind because a recycled row still shows the previous
        // participant.
        ParticipantData participant = participants.get(position);

        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(participant.getName());

        TextView statusText = (TextView) convertView.findViewById(R.id.number);
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
                .findContactByXmppUri(participant.getContactUri());
        if (participant.getPendingRequest() != null) {
            statusText.setText(R.string.user_has_requested_to_join_your_room);
            // Drawables are cleared in each branch for the same reason: a reused row may still
            // carry a presence icon.
            statusText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else if (contact != null) {
            statusText.setText(ResUtils.getXMPPStatusText(getContext(), contact.getStatus()));
            statusText.setCompoundDrawablesWithIntrinsicBounds(
                    showPresenceIcon ? ResUtils.getPresenceDrawable(contact.getStatus(), 1) : null, null, null, null);
        } else {
            statusText.setText(participant.getContactUri());
            statusText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        return convertView;
    }
}
