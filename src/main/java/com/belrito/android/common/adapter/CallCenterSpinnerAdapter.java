/*
 * A spinner adapter for call center status items. The closed view shows the selected status text
 * and, when an unavailable code has been set, that code after a dash. Drop-down rows show only the
 * status text. The code is kept in one adapter-wide field that every getView call reads.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.util.StringUtils;
import com.cellcom.cellapp.R;

import java.util.ArrayList;
import java.util.List;

public class CallCenterSpinnerAdapter extends ArrayAdapter<CallCenterStatusItem> {

	private List<CallCenterStatusItem> mItems;

	private LayoutInflater mInflater;

	// Unavailable code description shown next to the status, if set.
	private String mUnavailableCode;

	public CallCenterSpinnerAdapter(Context context, ArrayList<CallCenterStatusItem> items) {
		super(context, 0, items);

		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
	}

	/*
	 *
	 * Default view holder of spinner
	 *
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is never reused.
		View row = mInflater.inflate(R.layout.call_center_spinner_layout, parent, false);
		TextView text = (TextView) row.findViewById(R.id.status);
		text.setText(mItems.get(position).getStatusStringId());

		// Only a non-empty code is shown, so a code "Lunch" appears as "- Lunch".
		if(!StringUtils.isEmpty(mUnavailableCode)) {
			TextView tv = (TextView)row.findViewById(R.id.unavailable_code);
			tv.setText("- " + mUnavailableCode);
			tv.setVisibility(View.VISIBLE);
		}

		return row;
	}


	/**
	 *
	 * View holder of spinner's drop down
	 *
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row = mInflater.inflate( R.layout.call_center_spinner_row_layout, parent, false);
		TextView item = (TextView)row.findViewById(R.id.call_center_spinner_row);
		item.setText(mItems.get(position).getStatusStringId());

		return row;
	}


	/**
	 * Only stores the value; nothing notifies the spinner, so the text changes the next time
	 * getView runs.
	 */
	public void setUnavailableCodeDescription(String unavailableCode) {
		mUnavailableCode = unavailableCode;
	}


	/**
	 * Stores an empty string instead of null.
	 */
	public void clearUnavailableCode() {
		mUnavailableCode = "";
	}
}
