/*
 * Inflates its own layout into itself and wires four filter buttons and a delete button. A click
 * reads the filter value from the button's tag and goes through setCurrentFilter, which is also
 * the public way to change the filter. That one method updates the selected and enabled state of
 * all four buttons, then tells the filter listener. The delete button ignores the current filter
 * and always asks to delete all call logs.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.cellcom.cellapp.R;

/**
 * Toggle buttons that select the call log filter (all, missed, received or placed), plus a button
 * that deletes the call logs; the button tags hold the filter values.
 */
public class CallLogTypeSwitcherBar extends LinearLayout implements android.view.View.OnClickListener {
	/**
	 * Distinct bit values, the call log types of CallHistoryTab.
	 */
	public static final int FILTER_ALL = 0x00000010;
	public static final int FILTER_MISSED = 0x00000020;
	public static final int FILTER_RECEIVED = 0x00000040;
	public static final int FILTER_PLACED = 0x00000080;

	private Button btnAll;
	private Button btnMissed;
	private Button btnReceived;
	private Button btnPlaced;
	/**
	 * Starts as FILTER_ALL; initView applies it, so the All button begins selected and disabled.
	 */
	private int currentFilter = FILTER_ALL;
	private OnFilterChangeEventListener mFilterChangedListener;
	private OnDeleteCallLogsListener mDeleteCallLogsListener;

	public CallLogTypeSwitcherBar(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is true, so the layout's views become children of this bar and findViewById
		// in initView can reach them.
		inflater.inflate(R.layout.call_log_type_switcher, this, true);
		initView();
	}

	public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.call_log_type_switcher, this, true);
		initView();
	}

	private void initView() {
		btnAll = initButton(R.id.btn_all_calls, FILTER_ALL);
		btnMissed = initButton(R.id.btn_missed_calls, FILTER_MISSED);
		btnReceived = initButton(R.id.btn_received_calls, FILTER_RECEIVED);
		btnPlaced = initButton(R.id.btn_placed_calls, FILTER_PLACED);

		findViewById(R.id.btn_delete_call_logs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteCallLogsListener != null) {
					mDeleteCallLogsListener.onDeleteAllCallLogs();
				}
			}
		});

		// Called during construction, before any listener can be set, so this only sets the
		// initial button states.
		setCurrentFilter(currentFilter);
	}

	private Button initButton(int id, int filter) {
		Button button = (Button) findViewById(id);
		// The tag is boxed to Integer, and onClick casts it back; a different tag type here breaks
		// that cast.
		button.setTag(filter);
		button.setOnClickListener(this);
		return button;
	}

	/**
	 * Notifies the listener on every call, even when the filter is unchanged, passing the old
	 * value first. A value matching none of the four constants leaves every button unselected and
	 * enabled.
	 */
	public void setCurrentFilter(int filter) {
		int oldFilter = currentFilter;
		currentFilter = filter;

		btnAll.setSelected(currentFilter == FILTER_ALL);
		btnMissed.setSelected(currentFilter == FILTER_MISSED);
		btnReceived.setSelected(currentFilter == FILTER_RECEIVED);
		btnPlaced.setSelected(currentFilter == FILTER_PLACED);

		// The selected button is disabled, so clicking the current filter again cannot happen.
		btnAll.setEnabled(!btnAll.isSelected());
		btnMissed.setEnabled(!btnMissed.isSelected());
		btnReceived.setEnabled(!btnReceived.isSelected());
		btnPlaced.setEnabled(!btnPlaced.isSelected());

		if (mFilterChangedListener != null) {
			mFilterChangedListener.onFilterChanged(oldFilter, currentFilter);
		}
	}

	public int getCurrentFilter() {
		return currentFilter;
	}

	@Override
	public void onClick(View v) {
		setCurrentFilter((Integer) v.getTag());
	}

	public void setFilterChangedListener(OnFilterChangeEventListener listener) {
		mFilterChangedListener = listener;
	}

	public void setDeleteCallLogsListener(OnDeleteCallLogsListener listener) {
		mDeleteCallLogsListener = listener;
	}

	/**
	 * Only hides the button; if the received filter is current, it stays current.
	 */
	public void hideRecievedFilter() {
		btnReceived.setVisibility(View.GONE);
	}

	public void hidePlacedFilter() {
		btnPlaced.setVisibility(View.GONE);
	}
}
