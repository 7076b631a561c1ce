/*
 * Fills four fields from the manager's current bridge data, if any. On save it sends the trimmed
 * values to the manager on a worker thread and closes at once, without waiting for the result.
 * Saving is refused with a toast while XMPP is not connected.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.cellcom.cellapp.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Edits the own room's conference bridge: dial-in number, conference id, moderator and security
 * PIN. Saving stores them through MyRoomDataManager (XMPP private storage and the room's vCard
 * number).
 */
public class MyRoomCallBridgeCredentialsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_room_call_bridge_credentials);

		final EditText dial = (EditText) findViewById(R.id.bridge_dial);
		final EditText confId = (EditText) findViewById(R.id.bridge_conf_id);
		final EditText moderatorPin = (EditText) findViewById(R.id.bridge_moderator_pin);
		final EditText securityPin = (EditText) findViewById(R.id.bridge_security_pin);

		final MyRoomDataManager manager = ClientCommonApplication.getInstance().getMyRoomDataManager();
		MeetMeConferenceRoomData bridge = manager.getMyRoomBridgeData();
		// With no stored bridge data, all four fields stay empty.
		if (bridge != null) {
			dial.setText(bridge.getBridge().getNumber());
			confId.setText(bridge.getConferenceId());
			moderatorPin.setText(bridge.getModeratorPin());
			securityPin.setText(bridge.getSecurityPin());
		}

		findViewById(R.id.bridge_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClientCommonApplication.getInstance().isXmppConnected()) {
					Toast.makeText(MyRoomCallBridgeCredentialsActivity.this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
					return;
				}
				// The values are read and trimmed here, so the worker thread gets plain strings
				// and never touches the views.
				final String dialText = dial.getText().toString().trim();
				final String confIdText = confId.getText().toString().trim();
				final String moderatorPinText = moderatorPin.getText().toString().trim();
				final String securityPinText = securityPin.getText().toString().trim();
				new Thread() {
					@Override
					public void run() {
						manager.updateMyRoomBridgeData(dialText, confIdText, moderatorPinText, securityPinText);
					}
				}.start();
				// The activity closes without waiting for the update, so no success or failure of
				// the save is shown here.
				finish();
			}
		});
	}
}
