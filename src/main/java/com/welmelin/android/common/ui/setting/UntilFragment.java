/*
 * Shows a date picker and a time picker for a child screen of the personal assistant settings. A
 * button reports the choice to the parent fragment: the FOREVER text, or the picked moment
 * formatted by PersonalAssistantBusinessLogic. The choice is handed to the parent's
 * onActivityResult as if it were an activity result, and the picker is then removed from the
 * parent's child back stack.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.cellcom.cellapp.R;

import java.util.Calendar;

/**
 * Picks until when the personal assistant presence holds: forever, or a date and time. The
 * choice goes to the parent fragment as the result of UNTIL_REQUEST_CODE, in the "TIME" extra.
 */
public class UntilFragment extends Fragment {

	public static final String FOREVER = "Forever";

	/**
	 * Formats a moment with the device's locale date format and time format, joined by a space,
	 * for showing to the user.
	 */
	public static String formatDate(Calendar calendar, Context context) {
		return DateFormat.getDateFormat(context).format(calendar.getTime()) + " "
				+ DateFormat.getTimeFormat(context).format(calendar.getTime());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.until_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.until_date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.until_time_picker);
		// The time picker follows the device's 12 or 24 hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));

		view.findViewById(R.id.until_forever_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(FOREVER);
			}
		});

		view.findViewById(R.id.until_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar starts at now; the seconds are set to 0, but the milliseconds keep the
				// current value.
				Calendar calendar = Calendar.getInstance();
				// DatePicker months count from 0, like Calendar's, so the month is passed on
				// unchanged.
				calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
				setResult(PersonalAssistantBusinessLogic.formatTimeDate(calendar));
			}
		});
	}

	private void setResult(String time) {
		// Without a parent fragment nothing is reported and the picker stays open.
		Fragment parent = getParentFragment();
		if (parent != null) {
			Intent data = new Intent();
			data.putExtra("TIME", time);
			// The parent's onActivityResult is called directly, under the code the parent checks
			// for, so no activity is involved.
			parent.onActivityResult(PersonalAssitantFragment.UNTIL_REQUEST_CODE, Activity.RESULT_OK, data);
			// The parent's child back stack is popped, which closes the picker when it was shown
			// as a back stack entry.
			parent.getChildFragmentManager().popBackStack();
		}
	}
}
