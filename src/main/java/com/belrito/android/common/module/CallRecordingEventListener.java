/*
 * Callbacks for call recording start, stop, pause, enable and failed recording actions.
 */
package com.belrito.android.common.module;

public interface CallRecordingEventListener{

	public void onRecordingStarted();
	public void onRecordingStopped();
	public void onRecordingPaused();
	public void onRecordingEnabled();
	
	public void onRecordingActionFail();
	
}
