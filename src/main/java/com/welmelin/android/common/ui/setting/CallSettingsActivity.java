/*
 * Adds a CallSettingsFragment as the whole content on first creation only. After recreation the
 * fragment manager restores it, so a second copy is never added.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the call settings list; the fragment brings its own toolbar.
 */
public class CallSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new CallSettingsFragment()).commit();
		}
	}
}
