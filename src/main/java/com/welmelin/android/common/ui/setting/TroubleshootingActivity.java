/*
 * Shows the troubleshooting preference fragment under a fixed tag. The tag is used both to avoid
 * adding the fragment twice and to find it again when a permission result comes back, which is
 * then passed to the fragment.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the troubleshooting preferences (logs, crash reports, diagnostics) and passes them the
 * result of their storage permission request.
 */
public class TroubleshootingActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment manager restores the tagged fragment after a recreation, so it is added
		// only when none is found.
		if (getFragmentManager().findFragmentByTag(TroubleshootingFragment.FRAGMENT_TAG) == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new TroubleshootingFragment(), TroubleshootingFragment.FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Fragment fragment = getFragmentManager().findFragmentByTag(TroubleshootingFragment.FRAGMENT_TAG);
		if (fragment != null) {
			// The result reaches the fragment only while it is attached under its tag; otherwise
			// the default handling runs.
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
