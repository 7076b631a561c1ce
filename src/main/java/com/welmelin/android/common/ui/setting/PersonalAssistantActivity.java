/*
 * Places the personal assistant fragment in the content area, reusing the one the fragment manager
 * still holds after a recreation, and gives that fragment the first chance to handle Back.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the personal assistant settings; Back first closes the "until" picker when it is open.
 */
public class PersonalAssistantActivity extends AppCompatActivity {

	private PersonalAssitantFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = (PersonalAssitantFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new PersonalAssitantFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// The default Back, which closes this activity, runs only when the fragment returns false.
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
