/*
 * A phone in-call control bar with a fixed end-call button, a transfer-complete button flanked by
 * spacers, and a dynamic row. Construction inflates the layout, tags the fixed buttons and hands
 * the visible video functions to the base class, whose setButton callback here creates one
 * CallControlGridButton per entry in visibleButtonsMap. rebuild() then refills the dynamic row
 * from that map on the UI thread. setOnClickListener must be called after the map is filled,
 * because it only reaches the buttons present at that moment.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.module.CallFunctionManager;

import org.belrito.android.calling.R;

public class PhoneCallControlGrid extends CallControlGridBase {

	private View spacer_left;
	private View spacer_right;
	private Button btn_transfer_complete;

	public PhoneCallControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.phone_call_control_grid, this, true);

		initView();
	}

	private void initView() {
		spacer_left = findViewById(R.id.spacer_left);
		spacer_right = findViewById(R.id.spacer_right);

		btn_transfer_complete = (Button) findViewById(R.id.btn_transfer_complete);
		// Fixed tags let the one shared click listener tell these buttons apart from the dynamic
		// ones, which are tagged with their function code.
		btn_transfer_complete.setTag(Integer.valueOf(9));

        btn_endcall = (ImageButton) findViewById(R.id.btn_endcall);
		btn_endcall.setTag(Integer.valueOf(14));
		btn_endcall.setContentDescription(context.getString(R.string.accessibility_endcall));

		//create buttons without putting into the button map until the rebuild
		super.initView(CallFunctionManager.getInstance().getVisibleVideoFunctions());
		// The row stays empty until rebuild places the buttons that setButton put in
		// visibleButtonsMap.
		rebuild();
	}

	@Override
	protected void setButton(int currentButton, int key, int iconId, int resId, int functionId, boolean isToggle, int title, int description) {

		// assure that a handle exists for the button we are setting
		CallControlGridButton button = null;

		if( iconId != -1) {
			button = new CallControlGridButton(context, iconId, functionId, isToggle, title, description);
		}

		if(button != null) {
			if(functionId == 18 || functionId == 13) {
				button.setFocusable(true);
			}
			button.update(iconId, isToggle, functionId, title, description, resId);
			visibleButtonsMap.put(key, button);
		}
	}

	@Override
	public void rebuild() {

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				//build the dynamic row
				LinearLayout dynamic_row = (LinearLayout) findViewById(R.id.dynamic_row);
				// Clearing first keeps repeated rebuilds from adding the same buttons twice.
				dynamic_row.removeAllViews();

				//TODO do not hard code 5
				int buttonCount = 0;

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// Every added button gets the same weight, so they split the row width evenly.
				params.weight = 2;

				for (Integer key : visibleButtonsMap.keySet()) {

					CallControlGridButton button = visibleButtonsMap.get(key.intValue());

					// set the tag for the on click listener to the function code;
					int function = button.getFunction();
					button.setTag(function);

					// At most five buttons are placed. With seven map entries, the last two stay
					// in the map and still get the click listener, but they are never shown.
					if(buttonCount < 5) {
						dynamic_row.addView(button, params);
						buttonCount++;
					}
				}

			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		btn_transfer_complete.setOnClickListener(listener);
		btn_endcall.setOnClickListener(listener);

		// Buttons added to the map after this call receive no listener unless it is called again.
		for (Integer key : visibleButtonsMap.keySet()) {
			CallControlGridButton button = visibleButtonsMap.get(key);

			button.setOnClickListener(listener);
		}
	}

	public void setTransferTalkFirst(boolean hasTransferTalkFirst) {

		// With true, the transfer button shows and both spacers collapse. With false, the button
		// is removed from the layout and the spacers hold its space.
		btn_transfer_complete.setVisibility(hasTransferTalkFirst ? View.VISIBLE : View.GONE);
		spacer_left.setVisibility(hasTransferTalkFirst ? View.GONE : View.VISIBLE);
		spacer_right.setVisibility(hasTransferTalkFirst ? View.GONE : View.VISIBLE);
	}

	public void enableTransferTalkFirst(boolean enable) {
		btn_transfer_complete.setEnabled(enable);
	}
}
