/*
 * Keeps three locks: a partial CPU wake lock, a full Wi-Fi lock and, where the device supports it,
 * a proximity screen-off wake lock, all created once in the constructor and none reference
 * counted. requestPartialWakeLock takes the CPU and Wi-Fi locks together and records the PARTIAL
 * state, so repeated requests do nothing until releaseWakeLocks drops all three and returns to
 * SLEEP. The proximity lock is taken and dropped on its own through its public methods, and stays
 * null when unsupported, which turns those calls into no-ops.
 */
package com.belrito.android.common.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.belrito.android.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Wrapper for application wake locks.
 * 
 */
public class WakeLockManager {

	/** The Constant TAG. */
	private static String TAG = WakeLockManager.class.getName();
	
	/** The Constant SLEEP. */
	private static final int SLEEP = 0;
	
	/** The Constant PARTIAL. */
	private static final int PARTIAL = 1;
	
	/** The m wake state. */
	private int mWakeState = SLEEP;

	/** The partial lock. */
	private WakeLock partialLock;
	
	/** The proximity lock. */
	private WakeLock proximityLock;
	
	/** The wifi lock. */
	private WifiLock wifiLock;

	/**
	 * Instantiates a new wake lock manager.
	 *
	 * @param context the context
	 */
	public WakeLockManager(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
       
		partialLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		// Without reference counting, one release frees the lock however many times acquire ran.
		partialLock.setReferenceCounted(false);

		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		wifiLock.setReferenceCounted(false);

		initProximityWakeLock(pm);
	}

	/**
	 * Inits the proximity wake lock.
	 *
	 * @param pm the pm
	 * @return true, if successful
	 */
	private boolean initProximityWakeLock(PowerManager pm) {
		boolean isProximitySupported = false;
		try {
			
			// If this field cannot be read, the exception lands in the catch below, the method
			// returns false and proximityLock stays null.
			Field proxyWakeField = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			int proximityScreenOffWakeLock = proxyWakeField.getInt(null);
			// On API 21 and up the reflected value is replaced by a literal and support is checked
			// through the public method. On 17 to 20 the same method is invoked by reflection.
			// Below 17 the level counts as supported when any of its bits is set in the supported
			// flags mask.
			if (Build.VERSION.SDK_INT >= 21) {
				proximityScreenOffWakeLock = 0x00000020; // PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
				isProximitySupported = pm.isWakeLockLevelSupported(proximityScreenOffWakeLock);

			} else if (Build.VERSION.SDK_INT >= 17) {
				Method isWakeLockLevelSupportedMethod = pm.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);

				isProximitySupported = (Boolean) isWakeLockLevelSupportedMethod.invoke(pm, proximityScreenOffWakeLock);
			} else {
				Method getSupportedWakeLockFlagsMethod = pm.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
				int supportedFlags = (Integer) getSupportedWakeLockFlagsMethod.invoke(pm);
				if ((supportedFlags & proximityScreenOffWakeLock) != 0x0) {
					isProximitySupported = true;
				} else {
					isProximitySupported = false;
				}
			}
			if (isProximitySupported) {
				proximityLock = pm.newWakeLock(proximityScreenOffWakeLock, TAG);
				proximityLock.setReferenceCounted(false);
			}
			// The constructor ignores this result; callers can only tell support from whether
			// proximityLock is null.
			return isProximitySupported;
		} catch (Exception e) {
			Log.v(TAG, "[wake-lock] Impossible to get power manager supported wake lock flags");
		}
		return false;
	}

	/**
	 * Request partial wake lock.
	 */
	public void requestPartialWakeLock() {
		Log.v(TAG, "[wake-lock] requestPartialWakeLock");
		// The state check makes a second request while PARTIAL skip acquiring entirely.
		if (mWakeState != PARTIAL) {
			acquirePartialWakeLock();
			acquireWiFiWakeLock();
			mWakeState = PARTIAL;
		}
	}

	/**
	 * Release wake locks.
	 */
	public void releaseWakeLocks() {
		Log.v(TAG, "[wake-lock] releaseWakeLocks");
		// The proximity lock is released here too, although requestPartialWakeLock never takes it.
		releaseProximityWakeLock();
		releasePartialWakeLock();
		releaseWiFiWakeLock();
		// Resetting to SLEEP lets the next requestPartialWakeLock acquire both locks again.
		mWakeState = SLEEP;
	}

	/**
	 * Acquire partial wake lock.
	 */
	@SuppressLint("WakelockTimeout")
	private void acquirePartialWakeLock() {
		// Checking isHeld keeps acquire from running again on a lock that is already held.
		if (partialLock != null && !partialLock.isHeld()) {
			partialLock.acquire();
		}
	}

	/**
	 * Acquire wi fi wake lock.
	 */
	@SuppressLint("WakelockTimeout")
	private void acquireWiFiWakeLock() {
		if (wifiLock != null && !wifiLock.isHeld()) {
			wifiLock.acquire();
		}
	}
	
    /**
     * Acquire proximity wake lock.
     */
    @SuppressLint("WakelockTimeout")
	public void acquireProximityWakeLock() {
		Log.v(TAG, "[wake-lock] acquireProximityWakeLock()");
		// proximityLock is null when initProximityWakeLock found the level unsupported or failed.
		if (proximityLock != null && !proximityLock.isHeld()) {
			proximityLock.acquire();
		}
	}
	
	/**
	 * Release partial wake lock.
	 */
	private void releasePartialWakeLock() {
		if (partialLock != null && partialLock.isHeld()) {
			partialLock.release();
		}
	}
	
	/**
	 * Release proximity wake lock.
	 */
	public void releaseProximityWakeLock() {
		Log.v(TAG, "[wake-lock] releaseProximityWakeLock()");
		if (proximityLock != null && proximityLock.isHeld()) {
			proximityLock.release();
		}
	}
	
	
	/**
	 * Release wi fi wake lock.
	 */
	private void releaseWiFiWakeLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
}
