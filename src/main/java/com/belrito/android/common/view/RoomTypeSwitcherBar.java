/*
 * A two-button bar that picks one of two room filters. Each button's tag holds its filter code, so
 * a click passes that code to setCurrentFilter. That method selects and disables the matching
 * button, enables the other, and tells the listener the old and new codes. FILTER_UNDEFINED, the
 * starting value, selects neither button and sends no callback.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.cellcom.cellapp.R;

public class RoomTypeSwitcherBar extends LinearLayout implements android.view.View.OnClickListener {
	public static final int FILTER_UNDEFINED = 0x00000008;
	public static final int FILTER_MYROOM = 0x00000010;
	public static final int FILTER_ROOMS = 0x00000020;
	
	private Context mContext;
	private Button btnMyRoom;
	private Button btnRooms;
	private int currentFilter = FILTER_UNDEFINED;
	private OnFilterChangeEventListener mFilterChangedListener;

	public RoomTypeSwitcherBar(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.room_type_switcher_bar, this, true);
        initView();
	}
	
	public RoomTypeSwitcherBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.room_type_switcher_bar, this, true);
        initView();
	}
	
	private void initView() {
        btnMyRoom = (Button) findViewById(R.id.btn_myroom);
        btnMyRoom.setTag(FILTER_MYROOM);
        btnMyRoom.setOnClickListener(this);
        btnRooms = (Button) findViewById(R.id.btn_rooms);
        btnRooms.setTag(FILTER_ROOMS);
        btnRooms.setOnClickListener(this);
        
        // Runs before any listener can be set, so the initial undefined state only clears both
        // buttons.
        setCurrentFilter(currentFilter);
    }
	
	public void setCurrentFilter(int filter) {
		int oldFilter = currentFilter;
		currentFilter = filter;
		switch (currentFilter) {
		case FILTER_MYROOM:
			btnMyRoom.setSelected(true);
			btnRooms.setSelected(false);
			break;
		case FILTER_ROOMS:
			btnMyRoom.setSelected(false);
			btnRooms.setSelected(true);
			break;
		// Any code other than the two filters deselects both buttons.
		default:
			btnMyRoom.setSelected(false);
			btnRooms.setSelected(false);
			break;
		}
		
		// The selected button is disabled so tapping it again cannot resend the same filter, while
		// the other stays tappable. Example: with FILTER_MYROOM current, tapping the rooms button
		// calls onFilterChanged(0x10, 0x20) and leaves only the my-room button enabled.
		btnMyRoom.setEnabled(!btnMyRoom.isSelected());
		btnRooms.setEnabled(!btnRooms.isSelected());
		
		// Setting the same filter again in code still notifies the listener; only the undefined
		// value is never reported.
		if (mFilterChangedListener != null && currentFilter != FILTER_UNDEFINED) {
			mFilterChangedListener.onFilterChanged(oldFilter, currentFilter);
		}
	}
	
	public int getCurrentFilter() {
		return currentFilter;
	}

	@Override
	public void onClick(View v) {
		setCurrentFilter((Integer)v.getTag());
	}
	
	public void setFilterChangedListener(OnFilterChangeEventListener listener) {
		mFilterChangedListener = listener;
	}
	
	/**
	 * Hiding a button does not change the current filter. Once both buttons are hidden, the whole
	 * bar is hidden too.
	 */
	public void hideMyRoomFilter() {
		btnMyRoom.setVisibility(View.GONE);
		if (btnMyRoom.getVisibility() == View.GONE &&
				btnRooms.getVisibility() == View.GONE) {
			RoomTypeSwitcherBar.this.setVisibility(View.GONE);
		}
	}
	
	public void hideRoomsFilter() {
		btnRooms.setVisibility(View.GONE);
		if (btnMyRoom.getVisibility() == View.GONE &&
				btnRooms.getVisibility() == View.GONE) {
			RoomTypeSwitcherBar.this.setVisibility(View.GONE);
		}
	}
}
