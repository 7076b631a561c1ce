/*
 * Screen that shows a contact's name and full status text, both taken from the starting intent's
 * extras.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.cellcom.cellapp.R;

/**
 * Shows the whole status message of a contact ("extra_contact_status") under its name
 * ("extra_contact_name").
 */
public class ExpandedIMStatusActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives null, which the TextView shows as empty text.
		setContentView(R.layout.expanded_im_status);
		((TextView) findViewById(R.id.expanded_status_name)).setText(getIntent().getCharSequenceExtra("extra_contact_name"));
		((TextView) findViewById(R.id.expanded_status_text)).setText(getIntent().getCharSequenceExtra("extra_contact_status"));
	}
}
