/*
 * Agent screen for the call centre service: a background thread loads the agent's ACD state and
 * queues from the XSI request manager, and show() puts them into a status spinner and a queue list
 * on the UI thread. A spinner choice or a queue switch builds a new CallCenterData and send() puts
 * it to the server on another thread. Afterwards show() draws the data that was sent, or the last
 * loaded data if the put failed. The fields callCenterData and queues hold what is on screen and
 * are only reassigned inside show().
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.belrito.android.common.adapter.CallCenterQueueListAdapter;
import com.belrito.android.common.adapter.CallCenterSpinnerAdapter;
import com.belrito.android.common.adapter.CallCenterStatusItem;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.listener.SwitchToggleListener;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The call centre agent screen: the agent's ACD state and the queues the agent is joined to, each
 * with a switch. A change is sent to the XSI server at once.
 */
public class CallCenterActivity extends ActivityBase implements SwitchToggleListener {

	/**
	 * Fixed order; a spinner position indexes this list, and show() finds the position by matching
	 * the server's ACD state string.
	 */
	private final ArrayList<CallCenterStatusItem> statusItems = new ArrayList<CallCenterStatusItem>();

	/**
	 * Replaced, not changed in place, by show(); the same list is handed to the queue adapter so
	 * the rows match it.
	 */
	private ArrayList<CallCenterQueueData> queues = new ArrayList<CallCenterQueueData>();

	/**
	 * Last data shown; null until the first load succeeds, and while null no change is sent.
	 */
	private CallCenterData callCenterData;

	private Spinner statusSpinner;

	private CallCenterQueueListAdapter queueAdapter;

	/**
	 * True while the spinner is set from the server data, so that it is not sent back.
	 */
	private boolean updating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_center);

		statusItems.add(new CallCenterStatusItem("Available", R.string.call_center_available));
		statusItems.add(new CallCenterStatusItem("Unavailable", R.string.call_center_unavailable));
		statusItems.add(new CallCenterStatusItem("Wrap-Up", R.string.call_center_wrap_up));
		statusItems.add(new CallCenterStatusItem("Sign-Out", R.string.call_center_sign_out));

		statusSpinner = (Spinner) findViewById(R.id.call_center_status);
		statusSpinner.setAdapter(new CallCenterSpinnerAdapter(this, statusItems));
		statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Sends only a real user change: not during show()'s own setSelection, not before
				// data has loaded, and not when the chosen state equals the current one.
				if (!updating && callCenterData != null
						&& !statusItems.get(position).getAcdState().equals(callCenterData.getAgentACDState())) {
					// Keeps the current queues and changes only the ACD state.
					send(new CallCenterData(statusItems.get(position).getAcdState(), queues));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		queueAdapter = new CallCenterQueueListAdapter(this, queues, this);
		ListView queueList = (ListView) findViewById(R.id.call_center_queues);
		queueList.setAdapter(queueAdapter);

		load();
	}

	private void load() {
		// The XSI request is network work, so it runs off the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					ClientCommonApplication app = ClientCommonApplication.getInstance();
					// The basic licence is detected by a case-insensitive match of the licence
					// name and passed into the request.
					boolean isBasicLicence = "Call Center - Basic".equalsIgnoreCase(LicenseManager.getInstance().getCallCenterLicense());
					show(app.getXsiRequestManager().getCallCenterServicesRequest(app.getUserProfileData(), isBasicLicence));
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(CallCenterActivity.this, e);
				}
			}
		}.start();
	}

	private void show(final CallCenterData data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callCenterData = data;
				// A missing queue list becomes an empty one, so the adapter and toggleSwitch never
				// see null.
				queues = data.getCallCenterQueues() != null ? data.getCallCenterQueues() : new ArrayList<CallCenterQueueData>();
				queueAdapter.updateQueueList(queues);
				// Raised around setSelection so the selection listener does not send the loaded
				// state back to the server.
				updating = true;
				// If no item matches the server state, the spinner keeps its previous selection.
				for (int i = 0; i < statusItems.size(); i++) {
					if (statusItems.get(i).getAcdState().equals(data.getAgentACDState())) {
						statusSpinner.setSelection(i);
					}
				}
				updating = false;
			}
		});
	}

	/**
	 * Joins or leaves the queue of the switch.
	 */
	@Override
	public void toggleSwitch(int position) {
		// Nothing to change before the first load.
		if (callCenterData == null) {
			return;
		}
		// Builds a copy of the list with a new object for the toggled queue, so the queues on
		// screen are not changed until send() shows the result. For example, with three queues and
		// position 1, entries 0 and 2 are the same objects and entry 1 is a copy with its
		// availability flipped.
		ArrayList<CallCenterQueueData> changed = new ArrayList<CallCenterQueueData>();
		for (int i = 0; i < queues.size(); i++) {
			CallCenterQueueData queue = queues.get(i);
			if (i == position) {
				CallCenterQueueData toggled = new CallCenterQueueData(queue.getServiceUserId(), queue.getPhoneNumber(),
						!queue.isAvailable(), queue.isLogOffAllowed());
				toggled.setName(queue.getName());
				queue = toggled;
			}
			changed.add(queue);
		}
		// The ACD state is kept as it is; only the queue list changes.
		send(new CallCenterData(callCenterData.getAgentACDState(), changed));
	}

	/**
	 * On success the sent data is drawn as the new state; on failure the toast is shown and the
	 * last loaded data is drawn again, which undoes the switch or spinner change on screen.
	 */
	private void send(final CallCenterData data) {
		new Thread() {
			@Override
			public void run() {
				try {
					ClientCommonApplication.getInstance().getXsiRequestManager().putCallCenterServicesRequest(data);
					show(data);
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(CallCenterActivity.this, e);
					show(callCenterData);
				}
			}
		}.start();
	}
}
