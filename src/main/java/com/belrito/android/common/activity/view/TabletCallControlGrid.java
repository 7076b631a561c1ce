/*
 * A tablet in-call control bar with five fixed buttons from the layout plus end-call. The base
 * class's setButton callback assigns slots 1–4 to button1–button4 and records each assigned button
 * in visibleButtonsMap. button5 is always set up as the overflow button. Rebuilding reruns the
 * same setup instead of recreating views.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.belrito.android.common.module.CallFunctionManager;

import org.belrito.android.calling.R;

public class TabletCallControlGrid extends CallControlGridBase {

	/**
	 * Slot numbers arriving as currentButton in setButton.
	 */
	private static final int BUTTON_LEFT = 1;
	private static final int BUTTON_CENTER_LEFT = 2;
	private static final int BUTTON_CENTER_RIGHT = 3;
	private static final int BUTTON_RIGHT = 4;

	private CallControlGridButton button1;
	private CallControlGridButton button2;
	private CallControlGridButton button3;
	private CallControlGridButton button4;
	private CallControlGridButton button5;

	public TabletCallControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.tablet_call_control_grid, this, true);

        btn_endcall = (ImageButton) findViewById(R.id.btn_endcall);
		btn_endcall.setTag(Integer.valueOf(14));

		button1 = (CallControlGridButton) findViewById(R.id.button1);
		button2 = (CallControlGridButton) findViewById(R.id.button2);
		button3 = (CallControlGridButton) findViewById(R.id.button3);

		button4 = (CallControlGridButton) findViewById(R.id.button4);
		button5 = (CallControlGridButton) findViewById(R.id.button5);

		initView();
	}

	private void initView() {
		super.initView(CallFunctionManager.getInstance().getVisibleCallControlFunctions());

		// the fifth button always opens the overflow options
		button5.setFocusable(true);
		button5.update(
				R.drawable.incall_overflow,
				false,
				13,
				-1,
				R.string.accessibility_moreoptions,
				R.id.video_call_control_overflow);
	}

	@Override
	protected void setButton(int currentButton, int key, int iconId, int resId, int functionId, boolean isToggle, int title, int description) {
		// assure that a handle exists for the button we are setting
		CallControlGridButton button = null;

		// Slots outside 1–4 match no button, so that function is dropped and not recorded in the
		// map.
		switch (currentButton) {
		case BUTTON_LEFT:
			button = button1;
			break;
		case BUTTON_CENTER_LEFT:
			button = button2;
			break;
		case BUTTON_CENTER_RIGHT:
			button = button3;
			break;
		case BUTTON_RIGHT:
			button = button4;
			break;
		default:
			break;
		}

		if(button != null) {
			// Only function 18 is made focusable here, unlike the phone grid, which also focuses
			// function 13.
			if(functionId == 18) {
				button.setFocusable(true);
			}
			button.update(iconId, isToggle, functionId, title, description, resId);
			visibleButtonsMap.put(key, button);
		}
	}

	@Override
	public void rebuild() {
		// Reapplies the visible functions onto the same five views and re-sets the overflow
		// button.
		initView();
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {

		// All five fixed buttons get the listener whatever the map holds, so the call order does
		// not matter here.
		btn_endcall.setOnClickListener(listener);
		button1.setOnClickListener(listener);
		button2.setOnClickListener(listener);
		button3.setOnClickListener(listener);
		button4.setOnClickListener(listener);
		button5.setOnClickListener(listener);
	}
}
