/*
 * Array adapter that turns each drawer code into a row with an icon and a title. Codes listed in
 * the switch get their own pair; any other code gets the status icon and the preferences title.
 * Each title is formatted with the application name as its argument.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cellcom.cellapp.R;

import java.util.ArrayList;

/**
 * Rows of the left drawer. Each item is a drawer code: 3 test call, 4 call settings, 5 settings,
 * 6 call center, 7 about, 8 help, 9 update 911 location, 10 external link.
 */
public class LeftDrawerAdapter extends ArrayAdapter<Integer> {

	private LayoutInflater mInflater;

	public LeftDrawerAdapter(Context context, ArrayList<Integer> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.left_drawer_row, parent, false);
		}
		int icon;
		int title;
		switch (getItem(position)) {
			case 3:
				icon = R.drawable.call_btn_add;
				title = R.string.drawer_test_call;
				break;
			case 4:
				icon = R.drawable.tab_dialpad;
				title = R.string.pre_call_settings;
				break;
			case 6:
				icon = R.drawable.hunt_group;
				title = R.string.drawer_call_center;
				break;
			case 7:
				icon = R.drawable.status_icon;
				title = R.string.about_header;
				break;
			case 8:
				icon = R.drawable.status_icon;
				title = R.string.drawer_help;
				break;
			case 9:
				icon = R.drawable.profile_location;
				title = R.string.update_911_location;
				break;
			case 10:
				icon = R.drawable.status_icon;
				title = R.string.drawer_external_link;
				break;
			// This also covers code 5 (settings) and any code not listed, all shown as the
			// preferences entry.
			default:
				icon = R.drawable.status_icon;
				title = R.string.preferences;
				break;
		}
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(icon);
		((TextView) convertView.findViewById(R.id.title)).setText(
				getContext().getString(title, getContext().getString(com.belrito.ums.R.string.app_name)));
		return convertView;
	}
}
