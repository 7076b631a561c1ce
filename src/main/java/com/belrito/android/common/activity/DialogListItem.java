/*
 * Holds one entry of a dialog list: its display text, an integer command (default -1), an enabled
 * flag (default true) and an ID (default -1). Only the four-argument constructor sets the ID, and
 * there is no setter for it; the text-and-flag constructor leaves the command at -1.
 */
package com.belrito.android.common.activity;

public class DialogListItem {
	private CharSequence text;

	private int command = -1;

	private boolean enabled = true;

	private int id = -1;

	public DialogListItem(CharSequence text) {
		this.text = text;
	}

	public DialogListItem(CharSequence text, int command) {
		this.text = text;
		this.command = command;
	}

	public DialogListItem(CharSequence text, int command, boolean enabled) {
		this.text = text;
		this.command = command;
		this.enabled = enabled;
	}
	
	public DialogListItem(CharSequence text,boolean enabled){
		this.text=text;
		this.enabled = enabled;
	}

	public DialogListItem(CharSequence text, int command, boolean enabled, int id) {
		this(text, command, enabled);
		this.id = id;
	}

	public CharSequence getText() {
		return text;
	}

	public void setText(CharSequence text) {
		this.text = text;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getId() {
		return this.id;
	}

}
