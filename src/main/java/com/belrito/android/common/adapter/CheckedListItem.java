/*
 * Value object for one checked list row: a tag string for the caller, a string resource id and a
 * mutable checked flag.
 */
package com.belrito.android.common.adapter;

/**
 * One row of a single-choice list: a tag the caller keys on, the string shown and the check
 * state.
 */
public class CheckedListItem {

	private String tag;

	private int stringId;

	/**
	 * False when created; only setChecked changes it.
	 */
	private boolean checked;

	public CheckedListItem(String tag, int stringId) {
		this.tag = tag;
		this.stringId = stringId;
	}

	public String getTag() {
		return tag;
	}

	public int getStringId() {
		return stringId;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
