/*
 * Layout of in-call function buttons placed in rows of three. initView takes the function manager
 * and creates the buttons; the setters store each function's state in sets or on cached buttons;
 * rebuild() then lays out, on the UI thread, the manager's visible voice functions minus the
 * removed ones. Each button is made once per function code and reused across rebuilds, and a click
 * reports the function code to the listener.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.activity.CallFunctionEventListener;
import com.belrito.android.common.module.ICallFunctionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.belrito.android.calling.R;

/**
 * Grid of the in-call function buttons, three in a row. The functions shown are the visible
 * voice functions of the function manager, less those removed with removeButton. A button's state
 * (enabled, selected, toggle, title, icon, description) is kept per function and drawn by
 * rebuild().
 */
public class IncallGrid extends LinearLayout implements View.OnClickListener {

	private static final int BUTTONS_PER_ROW = 3;

	private Context context;

	private ICallFunctionManager callFunctionManager;

	private CallFunctionEventListener callFunctionEventListener;

	/**
	 * One button per function code, created on first use and never dropped, so settings made on it
	 * survive rebuilds.
	 */
	private Map<Integer, IncallGridButton> buttons = new HashMap<Integer, IncallGridButton>();

	/**
	 * Remembered so that rebuild() skips these codes; adding and removing only take effect at the
	 * next rebuild.
	 */
	private Set<Integer> removedFunctions = new HashSet<Integer>();

	/**
	 * Kept by code rather than only on the button, so rebuild() can apply the state again, even to
	 * a button created later.
	 */
	private Set<Integer> disabledFunctions = new HashSet<Integer>();

	private Set<Integer> selectedFunctions = new HashSet<Integer>();

	public IncallGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(VERTICAL);
	}

	/**
	 * Creates buttons for every voice function at once, so the title, icon and toggle setters have
	 * a button to change before the first rebuild.
	 */
	public void initView(ICallFunctionManager callFunctionManager) {
		this.callFunctionManager = callFunctionManager;
		for (Integer function : callFunctionManager.getVoiceFunctions().values()) {
			getButton(function);
		}
	}

	public void setCallFunctionEventListener(CallFunctionEventListener listener) {
		callFunctionEventListener = listener;
	}

	public void addButton(int function) {
		removedFunctions.remove(function);
	}

	public void removeButton(int function) {
		removedFunctions.add(function);
	}

	/**
	 * The set is updated even if the button does not exist yet; the button, if present, changes at
	 * once.
	 */
	public void setButtonEnabled(int function, boolean enabled) {
		if (enabled) {
			disabledFunctions.remove(function);
		} else {
			disabledFunctions.add(function);
		}
		IncallGridButton button = buttons.get(function);
		if (button != null) {
			button.setEnabled(enabled);
			button.setFocusable(enabled);
		}
	}

	public void setButtonSelected(int function, boolean selected) {
		if (selected) {
			selectedFunctions.add(function);
		} else {
			selectedFunctions.remove(function);
		}
		IncallGridButton button = buttons.get(function);
		if (button != null) {
			button.setSelected(selected);
		}
	}

	/**
	 * Creates the button if needed, so this works for a function before it is first laid out.
	 */
	public void setButtonToggle(int function, boolean isToggle) {
		getButton(function).setToggle(isToggle);
	}

	public void setButtonTitle(int function, int title) {
		getButton(function).setTitle(title);
	}

	public void setButtonIcon(int function, int icon) {
		getButton(function).setIcon(icon);
	}

	/**
	 * A description of -1 clears it.
	 */
	public void setButtonDescription(int function, int description) {
		getButton(function).setDescription(description);
	}

	/**
	 * Lays the shown buttons out again, on the UI thread, in the manager's position order.
	 */
	public void rebuild() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each cached button is taken out of its old row first, since a view with a parent
				// cannot be added to another row.
				for (IncallGridButton button : buttons.values()) {
					if (button.getParent() != null) {
						((LinearLayout) button.getParent()).removeView(button);
					}
				}
				removeAllViews();

				if (callFunctionManager == null) {
					return;
				}

				LinearLayout row = null;
				int count = 0;
				// The values are used in the map's iteration order, which sets the position on
				// screen.
				for (Integer function : callFunctionManager.getVisibleVoiceFunctions().values()) {
					if (removedFunctions.contains(function)) {
						continue;
					}
					// A new row starts at every third shown button; for example, seven shown
					// functions give rows of 3, 3 and 1.
					if (count % BUTTONS_PER_ROW == 0) {
						row = new LinearLayout(context);
						row.setOrientation(HORIZONTAL);
						// Rows share the height equally (height 0, weight 1), and buttons share a
						// row's width the same way.
						addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
					}
					IncallGridButton button = getButton(function);
					// Enabled and selected state come from the sets, since these may have changed
					// while the button was not laid out.
					button.setEnabled(!disabledFunctions.contains(function));
					button.setFocusable(!disabledFunctions.contains(function));
					button.setSelected(selectedFunctions.contains(function));
					row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
					count++;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only grid buttons report, with the function code stored in the button.
		if (callFunctionEventListener != null && v instanceof IncallGridButton) {
			callFunctionEventListener.onCallFunctionEvent(((IncallGridButton) v).getFunction());
		}
	}

	/**
	 * The button of a function, made on first use with that function's icon and title.
	 */
	private IncallGridButton getButton(int function) {
		IncallGridButton button = buttons.get(function);
		if (button == null) {
			int icon = -1;
			int title = -1;
			int id = -1;
			boolean isToggle = false;
			switch (function) {
				case 0: // mute
					icon = R.drawable.call_btn_mute;
					title = R.string.btn_call_mute_value;
					id = R.id.audio_call_control_mute;
					isToggle = true;
					break;
				case 1: // hold
					icon = R.drawable.call_btn_hold;
					title = R.string.btn_call_hold_value;
					id = R.id.audio_call_control_hold;
					break;
				case 2: // speaker
					icon = R.drawable.call_btn_speaker;
					title = R.string.btn_call_speaker_value;
					id = R.id.audio_call_control_speaker;
					isToggle = true;
					break;
				case 3: // add video
					icon = R.drawable.call_btn_addvideo;
					title = R.string.btn_call_add_video;
					id = R.id.audio_call_control_addvideo;
					break;
				case 4: // keypad
					icon = R.drawable.call_btn_dialpad;
					title = R.string.btn_call_keypad_value;
					id = R.id.audio_call_control_dialpad;
					break;
				case 5: // new call
					icon = R.drawable.call_btn_add;
					title = R.string.new_call;
					id = R.id.audio_call_control_newcall;
					break;
				case 6: // swap
					icon = R.drawable.call_btn_swapcall;
					title = R.string.btn_call_swap_value;
					id = R.id.audio_call_control_swapcall;
					break;
				case 7: // merge
					icon = R.drawable.call_btn_merge;
					title = R.string.btn_call_merge_value;
					id = R.id.audio_call_control_merge;
					break;
				case 8: // add participant
					icon = R.drawable.call_btn_conference;
					title = R.string.btn_call_add_participant;
					id = R.id.audio_call_control_add_participant;
					break;
				case 9: // transfer
					icon = R.drawable.call_btn_transfer;
					title = R.string.transfer;
					id = R.id.audio_call_control_transfer;
					break;
				case 10: // conference
					icon = R.drawable.call_btn_conference;
					title = R.string.conference;
					id = R.id.audio_call_control_conference;
					break;
				case 11: // participants
					icon = R.drawable.call_btn_participants;
					title = R.string.btn_manage_conference_value;
					id = R.id.audio_call_control_participants;
					break;
				case 12: // voice only
					icon = R.drawable.call_btn_novideo;
					title = R.string.video_menu_title_voiceonly;
					id = R.id.audio_call_control_voiceonly;
					break;
			}
			button = new IncallGridButton(context, icon, title, function, isToggle);
			if (id != -1) {
				button.setId(id);
			}
			button.setOnClickListener(this);
			buttons.put(function, button);
		}
		return button;
	}
}
