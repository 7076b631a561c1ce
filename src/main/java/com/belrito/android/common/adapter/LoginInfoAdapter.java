/*
 * Gives a spinner its rows from a list of LoginInfo entries, labelling each row with the entry's
 * region name. The closed spinner and its drop-down list share one binding method and differ only
 * in the platform row layout they use.
 */
package com.belrito.android.common.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.module.LoginInfo;

import java.util.List;

/**
 * Spinner of login servers, shown by region name.
 */
public class LoginInfoAdapter extends ArrayAdapter<LoginInfo> {

	private LayoutInflater mInflater;

	public LoginInfoAdapter(Activity activity, List<LoginInfo> items) {
		super(activity, 0, items);
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(android.R.layout.simple_spinner_item, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
	}

	/**
	 * A row is inflated only when no recycled view is offered. Either way, its text1 view is set
	 * again from the item at this position, so a recycled row never keeps an earlier entry's
	 * label.
	 */
	private View getRow(int layout, int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getRegionName());
		return convertView;
	}
}
