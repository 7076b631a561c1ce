/*
 * Array adapter that shows each CheckedListItem's string resource as a checked text row, marked
 * from the item's checked flag.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.cellcom.cellapp.R;

import java.util.ArrayList;

/**
 * Single-choice list of CheckedListItem rows.
 */
public class CheckedListAdapter extends ArrayAdapter<CheckedListItem> {

	private LayoutInflater mInflater;

	public CheckedListAdapter(Context context, ArrayList<CheckedListItem> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.checked_list_row, parent, false);
		}
		CheckedListItem item = getItem(position);
		CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		// setText with an int loads the string resource.
		text.setText(item.getStringId());
		// The mark comes from the item, so the caller changes the items' checked flags and
		// refreshes the list.
		text.setChecked(item.isChecked());
		return convertView;
	}
}
