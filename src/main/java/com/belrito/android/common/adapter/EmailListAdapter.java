/*
 * Array adapter for a list of e-mail addresses: each row shows one address, and its send button
 * passes that same address to the listener.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.listener.OnEmailSendButtonListener;
import com.belrito.android.xsilibrary.core.EmailData;
import com.cellcom.cellapp.R;

import java.util.ArrayList;

/**
 * E-mail rows of a contact card; the send button hands the address to the listener.
 */
public class EmailListAdapter extends ArrayAdapter<EmailData> {

	private LayoutInflater mInflater;

	private OnEmailSendButtonListener mListener;

	public EmailListAdapter(Context context, ArrayList<EmailData> emails, OnEmailSendButtonListener listener) {
		super(context, 0, emails);
		mInflater = LayoutInflater.from(context);
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.email_list_row, parent, false);
		}
		// Read once per bind and held by the click handler, so the click sends the address that is
		// on screen.
		final String address = getItem(position).getAddress();
		((TextView) convertView.findViewById(R.id.email_text)).setText(address);
		// A fresh listener is set on each bind, replacing the one from the row's previous use, so
		// a recycled row never sends an old address.
		convertView.findViewById(R.id.email_send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the button does nothing.
				if (mListener != null) {
					mListener.onEmailButtonClicked(address);
				}
			}
		});
		return convertView;
	}
}
