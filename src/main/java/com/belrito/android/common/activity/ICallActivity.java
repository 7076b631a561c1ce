/*
 * Declares the tab-switching, call-display and call-list refresh operations a calling activity
 * exposes to other code.
 */
package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

public interface ICallActivity {

	public void showCallLogTab();

	public void showDialpadTab();

	public void hideDialpadTab();

	public void showXsiCall();

	public void showChatTab();

	public void showCall(Call call, boolean screenUnlock);

	public void updateCurrentCalls();

}
