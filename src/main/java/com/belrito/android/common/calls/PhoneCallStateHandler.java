/*
 * Mirrors the device's telephony state into flags and forwards each change of call state to
 * registered TelephonyStateListener objects. The constructor registers an inner PhoneStateListener
 * for call and service state. As a broadcast receiver, onReceive reads the current call state and
 * feeds it to that same listener, so both paths share one change check. Listeners hear only actual
 * transitions.
 */
package com.belrito.android.common.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.belrito.android.utils.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unused")
public class PhoneCallStateHandler extends BroadcastReceiver {

	/**
	 * Copy-on-write, so listeners can be added or removed while a notification loop is running.
	 */
	private List<TelephonyStateListener> listeners = new CopyOnWriteArrayList<TelephonyStateListener>();
	private static final String TAG = "TelephoneCallStateHandler";
	/**
	 * Starts at 0, the value of CALL_STATE_IDLE, so an initial idle report is not forwarded.
	 */
	private volatile int callState = 0;
	private boolean isPhoneCallInProgress;
	private boolean canCallEmergencyNumbers;
	private boolean isPhoneCallRinging;
	private DefaultPhoneStateListener phoenStateListener = new DefaultPhoneStateListener();
	
	public PhoneCallStateHandler(Context ctx) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoenStateListener, PhoneStateListener.LISTEN_CALL_STATE |  PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	public void addListener(TelephonyStateListener listener) {
		// Duplicates are ignored, so each listener is notified once per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(TelephonyStateListener listener) {
		listeners.remove(listener);
	}
	
	public boolean isPhoneCallInProgress() {
		return isPhoneCallInProgress;
	}

	public boolean canCallEmergencyNumbers() {
		return canCallEmergencyNumbers;
	}
	
	public boolean isPhoneCallRinging() {
		return isPhoneCallRinging;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "CALL_STATE Broadcast receive");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// No number is available on this path, so listeners receive an empty incoming number.
		phoenStateListener.onCallStateChanged(tm.getCallState(), "");
	}

	private class DefaultPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state != callState) {
				callState = state;
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						Log.d(TAG, "CALL_STATE_IDLE");
						isPhoneCallInProgress = false;
						isPhoneCallRinging = false;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.d(TAG, "CALL_STATE_OFFHOOK");
						isPhoneCallInProgress = true;
						isPhoneCallRinging = false;
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						Log.d(TAG, "CALL_STATE_RINGING");
						// Ringing leaves isPhoneCallInProgress unchanged, so a call ringing during
						// another call keeps it true.
						isPhoneCallRinging = true;
						break;
				}
				
				for (TelephonyStateListener listener: listeners) {
					listener.onCallStateChanged(state, incomingNumber);
				}
			}
		}
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			int state = serviceState.getState();
			// Emergency calls count as possible both in service and in emergency-only mode.
			canCallEmergencyNumbers = state == ServiceState.STATE_IN_SERVICE || ServiceState.STATE_EMERGENCY_ONLY == state;
		}
	};
}
