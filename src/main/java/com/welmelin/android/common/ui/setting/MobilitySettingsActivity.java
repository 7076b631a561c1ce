/*
 * Reads the mobility settings through MobilityBusinessLogic on a background thread and fills six
 * checkboxes once the read succeeds. Save copies the checkboxes into the logic object. On a worker
 * thread it then puts the mobility data and, for servers above release 21, the identity's
 * alerting. On full success the screen finishes; otherwise the checkboxes are refilled.
 * CallSettings supplies the release check, the own number and the current alerting state.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.module.MobilityBusinessLogic;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import org.belrito.common.application.ClientCommonApplication;

/**
 * BroadWorks Mobility settings of the own mobile identity, read and saved through
 * MobilityBusinessLogic: mobility on or off, which calls alert the mobile, call control,
 * diversion inhibitor and answer confirmation.
 */
public class MobilitySettingsActivity extends AppCompatActivity {

	/**
	 * Holds the fetched data from show until save; whether it was fetched decides whether save
	 * sends anything.
	 */
	private final MobilityBusinessLogic mobilityBusinessLogic = new MobilityBusinessLogic();

	private CheckBox active, alertClickToDial, alertGroupPaging, callControl, diversionInhibitor, answerConfirmation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobility_settings_activity);
		active = (CheckBox) findViewById(R.id.mobility_active);
		alertClickToDial = (CheckBox) findViewById(R.id.mobility_alert_click_to_dial);
		alertGroupPaging = (CheckBox) findViewById(R.id.mobility_alert_group_paging);
		callControl = (CheckBox) findViewById(R.id.mobility_call_control);
		diversionInhibitor = (CheckBox) findViewById(R.id.mobility_diversion_inhibitor);
		answerConfirmation = (CheckBox) findViewById(R.id.mobility_answer_confirmation);
		findViewById(R.id.mobility_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		new Thread() {
			@Override
			public void run() {
				// When the fetch fails nothing is shown, and the checkboxes keep their layout
				// defaults.
				if (mobilityBusinessLogic.fetchMobilityData(MobilitySettingsActivity.this)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show();
						}
					});
				}
			}
		}.start();
	}

	private void show() {
		((TextView) findViewById(R.id.mobility_number)).setText(mobilityBusinessLogic.getMobilePhoneNumber());
		// From 21 on, on/off is the own mobile identity's alerting (CallSettings.hasMobility)
		CallSettings callSettings = CallSettings.getInstance();
		active.setChecked(callSettings.isBroadWorksVersionAbove21() ? callSettings.hasMobility()
				: mobilityBusinessLogic.isActive());
		alertClickToDial.setChecked(mobilityBusinessLogic.toAlertClickToDialCalls());
		alertGroupPaging.setChecked(mobilityBusinessLogic.toAlertGroupPagingCalls());
		callControl.setChecked(mobilityBusinessLogic.hasCallControl());
		diversionInhibitor.setChecked(mobilityBusinessLogic.toUseDiversionInhibitor());
		answerConfirmation.setChecked(mobilityBusinessLogic.hasAnswerConfirmation());
	}

	private void save() {
		// Nothing was read, so there is nothing to send, and the screen just closes.
		if (!mobilityBusinessLogic.isDataFetched()) {
			finish();
			return;
		}
		mobilityBusinessLogic.setActive(active.isChecked());
		mobilityBusinessLogic.setToAlertClickToDialCalls(alertClickToDial.isChecked());
		mobilityBusinessLogic.setToAlertGroupPagingCalls(alertGroupPaging.isChecked());
		mobilityBusinessLogic.setHasCallControl(callControl.isChecked());
		mobilityBusinessLogic.setToUseDiversionInhibitor(diversionInhibitor.isChecked());
		mobilityBusinessLogic.setHasAnswerConfirmation(answerConfirmation.isChecked());
		new Thread() {
			@Override
			public void run() {
				// Alerting is put only after the mobility data was put. If either fails, show
				// refills the boxes from the logic object, which already holds the user's values.
				// Above 21, though, the active box returns to CallSettings.hasMobility, which was
				// not changed.
				if (mobilityBusinessLogic.putMobilityData(MobilitySettingsActivity.this) && putAlerting(active.isChecked())) {
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * From 21 on, the identity document has no "active": on/off is sent as the identity's
	 * alerting, as MainActivity does at sign-out.
	 */
	private boolean putAlerting(boolean alerting) {
		CallSettings callSettings = CallSettings.getInstance();
		// Below 21, or when the wanted state already matches, nothing is sent. For example,
		// hasMobility true with the box checked returns true without a request.
		if (!callSettings.isBroadWorksVersionAbove21() || alerting == callSettings.hasMobility()) {
			return true;
		}
		try {
			BroadWorksMobileIdentity identity = BWLocationUtils.getDuplicateMobileIdentity(callSettings.getOwnPhoneNumber());
			ClientCommonApplication.getInstance().getXsiRequestManager().putMobilityAlerting(identity.getIdentityUri(), alerting);
			// The local state is changed only after the server accepted the alerting.
			callSettings.setIdentityEnabled(alerting);
			return true;
		} catch (XsiException e) {
			XsiErrorToastUtil.showToast(this, e);
			return false;
		}
	}
}
