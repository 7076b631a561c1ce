/*
 * Popup keypad at the bottom of the given decor view. Each key press appends the key to the digits
 * text and then passes it to the listener; show() sets the starting digits, and getDigitsText()
 * returns what has built up since.
 */
package com.belrito.android.common.activity.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.belrito.android.calling.R;

/**
 * In-call keypad shown over the call screen. Each key pressed is added to the digits shown and
 * handed to the listener, which sends it as a DTMF tone.
 */
public class DialpadPopupWindow extends PopupWindow implements Dialpad.OnDialKeyListener {

	/**
	 * Listener for the keys pressed on the in-call keypad.
	 */
	public interface OnDialpadNumberEventListener {
		/**
		 * Called once per key press, after the digit has been appended.
		 */
		void onStartTouchDialpadNumber(char number);
	}

	/**
	 * Anchor view for showAtLocation; its window decides where the popup appears.
	 */
	private View decorView;

	private TextView digitsText;

	private OnDialpadNumberEventListener listener;

	public DialpadPopupWindow(Activity activity, View decorView, OnDialpadNumberEventListener listener) {
		// Full width, height of its content, and focusable (the last argument).
		super(LayoutInflater.from(activity).inflate(R.layout.dialpad_popup_window, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.decorView = decorView;
		this.listener = listener;

		View content = getContentView();
		digitsText = (TextView) content.findViewById(R.id.digitsText);
		((Dialpad) content.findViewById(R.id.dialPad)).setOnDialKeyListener(this);

		// The background colour matches the in-call content colour.
		setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.CallContentBackground)));
		setOutsideTouchable(true);
	}

	/**
	 * Shows the keypad at the bottom of the screen with the given digits; null shows none.
	 */
	public void show(String digits) {
		// Replaces any digits already shown; null shows an empty field.
		digitsText.setText(digits == null ? "" : digits);
		// Calling again while shown only resets the digits and does not show the popup a second
		// time.
		if (!isShowing()) {
			showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
		}
	}

	public String getDigitsText() {
		return digitsText.getText().toString();
	}

	@Override
	public void onDialpadKeyClicked(char key) {
		digitsText.append(String.valueOf(key));
		if (listener != null) {
			listener.onStartTouchDialpadNumber(key);
		}
	}

	@Override
	public boolean onDialpadKeyLongClicked(char key) {
		// Returns false, so long presses are not handled here.
		return false;
	}
}
