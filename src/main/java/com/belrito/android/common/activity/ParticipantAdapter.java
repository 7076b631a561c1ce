/*
 * Binds conference participant data to list rows showing a label and a number, using the
 * participant list passed to the constructor. Both texts go through partial SIP URI stripping, the
 * label only when it is the same string as the number.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.util.SipSimpleUtils;

import java.util.List;

import org.belrito.android.calling.R;

public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

	private List<ParticipantData> participants;

	private LayoutInflater layoutInflater;

	public ParticipantAdapter(Context context, List<ParticipantData> participants) {
		super(context, R.layout.conference_participant_item, participants);
		this.participants = participants;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent and attachToRoot false keeps the row's layout parameters
			// without adding the row to the list itself.
			convertView = layoutInflater.inflate(R.layout.conference_participant_item, parent, false);
		}

		ParticipantData entity = participants.get(position);

		TextView label = (TextView) convertView.findViewById(R.id.label);
		String name = entity.getLabel();
		// When no separate name is known the label equals the raw number, so it is stripped the
		// same way as the number line; a real name is shown unchanged.
		if (entity.getNumber().equals(name)) {
			name = SipSimpleUtils.partialStripSipUri(name);
		}
		label.setText(name);

		TextView number = (TextView) convertView.findViewById(R.id.number);
		number.setText(SipSimpleUtils.partialStripSipUri(entity.getNumber()));

		return convertView;
	}
}
