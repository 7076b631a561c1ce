/*
 * Mutable holder pairing display text with a checked flag.
 */
package com.belrito.android.common.activity;

public class SpinnerListItem {
	private CharSequence text;
	/**
	 * Unchecked unless the two-argument constructor sets it.
	 */
	private boolean checked = false;
	public SpinnerListItem(CharSequence text) {
		super();
		this.text = text;
	}
	public SpinnerListItem(CharSequence text, boolean checked) {
		super();
		this.text = text;
		this.checked = checked;
	}
	public CharSequence getText() {
		return text;
	}
	public void setText(CharSequence text) {
		this.text = text;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
