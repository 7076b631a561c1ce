/*
 * Form for the user's own presence. It builds one radio button per status code, fills the fields
 * from OwnPresenceManager and, on save, writes the chosen status and trimmed texts back through
 * setPresence and closes. Saving is refused while XMPP is not connected.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.belrito.android.xmpp.OwnPresenceManager;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Edits the user's own presence: the status, the location and the personal message, sent to the
 * buddies by OwnPresenceManager.
 */
public class PresenceEditActivity extends ActivityBase {

	/**
	 * The statuses the user can choose, as OwnPresenceManager codes.
	 */
	private static final int[] STATUSES = {0, 1, 2, 3};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presence_edit);

		final OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();
		final RadioGroup statusGroup = (RadioGroup) findViewById(R.id.presence_status_group);
		final EditText locationEdit = (EditText) findViewById(R.id.presence_location_edit);
		final EditText messageEdit = (EditText) findViewById(R.id.presence_message_edit);

		// Buttons are added in the array's order, so that order decides the order on screen.
		for (int status : STATUSES) {
			RadioButton button = new RadioButton(this);
			// A generated id lets the RadioGroup track and check the button, since it is created
			// in code and has no id from the layout.
			button.setId(View.generateViewId());
			// The tag holds the status code, and it is read back on save.
			button.setTag(status);
			button.setText(ResUtils.getXMPPStatusText(this, status));
			button.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(status, 1), null, null, null);
			statusGroup.addView(button);
			// Preselects the current status; if it is not in STATUSES, no button is checked.
			if (status == ownPresenceManager.getStatus()) {
				statusGroup.check(button.getId());
			}
		}
		locationEdit.setText(ownPresenceManager.getLocation());
		messageEdit.setText(ownPresenceManager.getMessage());

		findViewById(R.id.presence_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While disconnected the form stays open and nothing is sent, so what the user
				// typed is kept.
				if (!ClientCommonApplication.getInstance().isXmppConnected()) {
					Toast.makeText(PresenceEditActivity.this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
					return;
				}
				// With nothing checked the group reports -1, so no view is found and the current
				// status is kept.
				View checked = statusGroup.findViewById(statusGroup.getCheckedRadioButtonId());
				int status = checked != null ? (Integer) checked.getTag() : ownPresenceManager.getStatus();
				// Location and message are trimmed; an empty field is sent as an empty string.
				ownPresenceManager.setPresence(status, locationEdit.getText().toString().trim(),
						messageEdit.getText().toString().trim());
				finish();
			}
		});
	}
}
