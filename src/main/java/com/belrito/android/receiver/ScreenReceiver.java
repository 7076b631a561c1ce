/*
 * Single shared broadcast receiver that records whether the screen is off and passes screen on/off
 * broadcasts to registered ScreenStateListeners. Events arrive only after register(Context); the
 * isRegistered flag turns repeated register or unregister calls into no-ops. onReceive sets the
 * volatile flag on the receiving thread, then starts a new thread per broadcast. That thread calls
 * every listener while holding the instance lock, the same lock addScreenStateListener takes.
 */
package com.belrito.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class ScreenReceiver extends BroadcastReceiver{

	private static ScreenReceiver instance;
	private boolean isRegistered;
	private volatile boolean isScreenOff;
	private ArrayList<ScreenStateListener> listeners;



	private ScreenReceiver(){
		reset();
	}

	public static ScreenReceiver getInstance(){

		if(instance == null){
			synchronized (ScreenReceiver.class) {
				if(instance == null){
					instance = new ScreenReceiver();
				}
			}
		}
		return instance;
	}

	/**
	 * Screen on/off broadcasts are delivered only to receivers registered in code like this, not
	 * to receivers declared in the manifest.
	 */
	public void register(Context ctx) {
		if(!isRegistered){
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			ctx.registerReceiver(this, filter);
			isRegistered = true;
		}
	}

	public void unregister(Context ctx) {
		if(isRegistered){
			ctx.unregisterReceiver(this);		
			isRegistered = false;
		}
	}

	public synchronized  void addScreenStateListener(ScreenStateListener listener){

		listeners.add(listener);
	}

	public void removeScreenstateListener(ScreenStateListener listener){
		listeners.remove(listener);
	}

	/**
	 * Starts false, so it reads true only after a screen-off broadcast has arrived.
	 */
	public boolean isScreenOff(){

		return this.isScreenOff;
	}

	private void reset() {
		isRegistered = false;
		isScreenOff = false;
		listeners = new ArrayList<ScreenStateListener>();
	}

	@Override
	public void onReceive(Context context, final Intent intent) {

		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			isScreenOff = true;

		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			isScreenOff = false;

		}

		// Listeners run off the receiver's thread, so onReceive returns without waiting for them.
		// Because each broadcast gets its own thread, the callbacks from a quick off/on pair may
		// run in either order.
		Thread dispatchEventThread = new Thread(){

			public void run() {
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
					notifyScreenOff();

				}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
					notifyScreenOn();
				}
			}
		};

		dispatchEventThread.start();
	}

	private synchronized void notifyScreenOff(){

		// Size is re-read on each pass, and null entries are skipped.
		for(int i = 0; i < listeners.size(); i++){

			ScreenStateListener listener = listeners.get(i);

			if(listener != null){

				listener.onScreenOff();
			}
		}
	}

	private synchronized void notifyScreenOn(){

		for(int i = 0; i < listeners.size(); i++){

			ScreenStateListener listener = listeners.get(i);

			if(listener != null){

				listener.onScreenOn();
			}
		}
	}
}
