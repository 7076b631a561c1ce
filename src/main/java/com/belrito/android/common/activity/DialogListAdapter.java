/*
 * Array adapter for dialog rows: each row shows the item's text, and the item's enabled flag both
 * dims the text and stops the row from being clicked.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.belrito.android.calling.R;

/**
 * Rows of a dialog list; a disabled item is shown dimmed and cannot be clicked.
 */
public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

	private LayoutInflater mInflater;

	public DialogListAdapter(Context context, List<DialogListItem> items) {
		// Resource 0, because getView inflates its own row layout.
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and its text and state are set again below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dialog_list_row, parent, false);
		}
		DialogListItem item = getItem(position);
		TextView text = (TextView) convertView.findViewById(android.R.id.text1);
		text.setText(item.getText());
		text.setEnabled(item.isEnabled());
		return convertView;
	}

	/**
	 * False makes the list ask isEnabled for each row instead of treating them all as clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}
}
