/*
 * Activity that only hosts the contact add form fragment, filling the whole content area.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.ContactAddFragment;

/**
 * Hosts the add or edit contact form; the intent extras tell the form what to do.
 */
public class ContactAddActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh start; after recreation the fragment manager restores the fragment, and
		// adding another would put a second form on top.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ContactAddFragment()).commit();
		}
	}
}
