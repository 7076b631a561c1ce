/*
 * Array adapter that draws each SpinnerListItem as a checked text row, with the check mark taken
 * from the item's own checked flag.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import org.belrito.android.calling.R;

/**
 * Rows of a single-choice list; the checked item carries the mark.
 */
public class SpinnerListAdapter extends ArrayAdapter<SpinnerListItem> {

	private LayoutInflater mInflater;

	public SpinnerListAdapter(Context context, ArrayList<SpinnerListItem> items) {
		// Resource 0, because getView inflates the row layout itself.
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused and their text and check state are always set again.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.checked_list_row, parent, false);
		}
		SpinnerListItem item = getItem(position);
		CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		text.setText(item.getText());
		// The mark comes from the item, so the caller updates the items and refreshes the adapter
		// to move it.
		text.setChecked(item.isChecked());
		return convertView;
	}
}
