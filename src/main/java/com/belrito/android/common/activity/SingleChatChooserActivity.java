/*
 * Lets the user pick one chat participant and returns that choice to the caller. When XMPP is
 * connected, a SingleChatChooserFragment fills the activity, with this activity as its listener.
 * onParticipantChosen then sets RESULT_OK with the buddy under the extra "SELECTED_BUDDY_EXTRA"
 * and finishes.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.fragments.SingleChatChooserFragment;
import com.belrito.android.common.listener.SingleChatChooserListener;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

public class SingleChatChooserActivity extends ActivityBase implements SingleChatChooserListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (!app.isXmppConnected()) {
			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT)
			     .show();
			// Leaves without calling setResult, so the caller receives the default
			// RESULT_CANCELED.
			onBackPressed();
		}
		else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			SingleChatChooserFragment fragment = new SingleChatChooserFragment();
			fragment.setSingleChatChooserListener(this);
			// android.R.id.content is the activity's root view, so no layout file is needed.
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}

	}

	@Override
	public void onParticipantChosen(String buddy) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("SELECTED_BUDDY_EXTRA", buddy);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
