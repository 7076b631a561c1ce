/*
 * Edits the personal simultaneous ring settings through the XSI request manager. The server call
 * runs on a new thread, and the views are updated on the UI thread. Load fills the switch, the
 * checkbox and the number list when the screen opens. Save reads the views, sends the whole
 * setting back, and closes the screen once the server has taken it.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Simultaneous ring (personal): on or off, whether to ring while on a call, and the numbers rung
 * together with this line, one a line. Read from and saved to the XSI server.
 */
public class SimRingActivity extends AppCompatActivity {

	/**
	 * The XSI value for ringing the locations on every incoming call.
	 */
	private static final String RING_FOR_ALL_INCOMING_CALLS = "Ring for all Incoming Calls";

	private CompoundButton activeSwitch;

	private CheckBox doNotRingOnCall;

	private EditText numbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sim_ring);
		activeSwitch = (CompoundButton) findViewById(R.id.sim_ring_active);
		doNotRingOnCall = (CheckBox) findViewById(R.id.sim_ring_do_not_ring_on_call);
		numbers = (EditText) findViewById(R.id.sim_ring_numbers);
		findViewById(R.id.sim_ring_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// The fields are filled only once the server answers, so until then they show the layout's
		// defaults.
		load();
	}

	private void load() {
		// The XSI request goes over the network, so it runs off the UI thread, and only the view
		// updates are posted back to it.
		new Thread() {
			@Override
			public void run() {
				try {
					final SimRingData data = ClientCommonApplication.getInstance().getXsiRequestManager().getSimRingServicesRequest();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activeSwitch.setChecked(data.isActive());
							// Only the exact "do not ring on a call" value checks the box; any
							// other incoming-calls value leaves it unchecked.
							doNotRingOnCall.setChecked(SimRingData.DO_NOT_RING_IF_ON_A_CALL.equals(data.getIncomingCalls()));
							// The locations are shown one per line; a null list leaves the field
							// empty.
							numbers.setText(data.getLocations() != null ? TextUtils.join("\n", data.getLocations()) : "");
						}
					});
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(SimRingActivity.this, e);
				}
			}
		}.start();
	}

	private void save() {
		// A field of " 123 \n\n456" gives ["123", "456"]: each line is trimmed, and empty or blank
		// lines are dropped.
		final ArrayList<String> locations = new ArrayList<String>();
		for (String line : numbers.getText().toString().split("\n")) {
			if (!TextUtils.isEmpty(line.trim())) {
				locations.add(line.trim());
			}
		}
		// The views are read here, on the UI thread, before the request thread starts.
		final SimRingData data = new SimRingData(activeSwitch.isChecked(),
				doNotRingOnCall.isChecked() ? SimRingData.DO_NOT_RING_IF_ON_A_CALL : RING_FOR_ALL_INCOMING_CALLS, locations);
		new Thread() {
			@Override
			public void run() {
				try {
					ClientCommonApplication.getInstance().getXsiRequestManager().putSimRingServicesRequest(data);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The screen closes only after the server accepted the change; after
							// an XSI error it stays open with what the user typed.
							finish();
						}
					});
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(SimRingActivity.this, e);
				}
			}
		}.start();
	}
}
