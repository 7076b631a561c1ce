/*
 * Keeps a SIP connection and a push-notification registration alive for the calling stack, keeping
 * separate state for each. sipState and pnState hold the STATE_ constants. Login, logout and
 * cancel requests move sipState before work is handed to CallController's voip manager, and the
 * callbacks onConnected, onConnectionFailed and onDisconnected move it on from there. Network
 * changes and failed connections start one backoff ReconnectThread, which calls
 * checkConnectivityState until both connections are up or the network is gone. Registered
 * CallConnectionListeners are told of login, logout and availability changes.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.android.calling.R;

public class SipConnectionManager implements ISipConnectionManager
{

	private final static String TAG = Log.getTagClient(SipConnectionManager.class);

	private final static int STATE_WAITING_LOGIN_RESULT = 0;
	private final static int STATE_CONNECTED = 1;
	private final static int STATE_DISCONNECTED = 3;
	private final static int STATE_RECONNECTING = 5;
	private final static int STATE_WAITING_LOGOUT_RESULT = 7;

	private final static int STATE_SINGLE_CONNECTING = 9;
	private final static int STATE_SINGLE_DISCONNECTING = 11;
	
	private final static int STATE_CANCELED = 13;

	/**
	 * Starts as STATE_DISCONNECTED, so isLogoutCompleted is true before any login. Volatile
	 * because connect, logout and reconnect threads write it.
	 */
	private volatile int sipState = STATE_DISCONNECTED;
	private volatile int pnState = STATE_DISCONNECTED;

	/**
	 * Null until the first updateNetworkState, so that first call counts as a change even when
	 * offline, since "" does not equal null.
	 */
	private String previousNetworkID = null;
	private boolean previousNetworkConnectedState = false;
	private ConnectivityManager cm;
	private String configurationXml;
	/**
	 * True when the constructor got a non-empty configuration. Each connection callback clears it,
	 * so onSipQuickLoginCompleted can fire only for the first login.
	 */
	private boolean isQuickLogin;

	private boolean isCellularNetwork;

	/**
	 * Copy-on-write, so listeners may add or remove themselves from inside a callback without
	 * breaking the loops below. Duplicates are kept out by the contains check in
	 * addCallConnectionListener.
	 */
	private final CopyOnWriteArrayList<CallConnectionListener> callConnectionListeners = new CopyOnWriteArrayList<CallConnectionListener>();

	/**
	 * At most one instance at a time. It is only set or cleared inside the synchronized start and
	 * stop methods.
	 */
	private ReconnectThread reconnectThread;
	private Context ctx;

	public SipConnectionManager(Context ctx, String configurationXml)
	{
		this.cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.ctx = ctx;
		this.configurationXml = configurationXml;
		this.isQuickLogin = !TextUtils.isEmpty(configurationXml);
	}

	@Override
	public void addCallConnectionListener(CallConnectionListener listener)
	{
		if (!this.callConnectionListeners.contains(listener))
		{
			this.callConnectionListeners.add(listener);
		}
	}

	@Override
	public void removeCallConnectionListener(CallConnectionListener listener)
	{
		this.callConnectionListeners.remove(listener);
	}

	@Override
	public void initSIP(String configurationXml)
	{
		Log.v(TAG, "[reconnectSip] initSIP with config");
		// A null argument counts as unchanged. If SIP is down, that null is still stored and then
		// used for init.
		boolean configurationChanged = configurationXml != null && !configurationXml.equals(this.configurationXml);

		CallController controller = CallController.getInstance();
		boolean isSipConnected = controller.getVoipManager().isSipConnected();
		// A full setup runs when SIP is down or the configuration differs. Otherwise the state is
		// marked connected and listeners get the login-completed callback at once.
		if (!isSipConnected || configurationChanged)
		{
			this.configurationXml = configurationXml;

			CallController.getInstance().recreateXsiManager();

			// When push is turned off in the configuration, pnState is reset and any stored
			// registration is removed, so checkConnectivityState does not try to reconnect it.
			boolean arePNDisabled = !CallController.getInstance().getUCConfiguration().arePushNotificationsEnabled();
			if (arePNDisabled)
			{
				this.pnState = STATE_DISCONNECTED;
				if (!TextUtils.isEmpty(InternalCallSharedPreferences.getRegistrationId()))
				{
					CallController.getInstance().unregisterPushToken();
				}
			}

			// A live connection only gets the new configuration applied. A dead one goes through
			// the full init and connect path.
			if (isSipConnected)
			{
				Log.v(TAG, "[reconnectSip] initSIP updateConfig");
				controller.getVoipManager().updateConfig(configurationXml, CommonFunction.generateUserAgent(this.ctx), controller.getOwnLinePort());
			}
			else
			{
				initSIP();
			}
		}
		else
		{
			this.sipState = STATE_CONNECTED;
			verifyLoginCompleted();
		}
	}

	public void initSIPFromPush()
	{
		Log.v(TAG, "[reconnectSip] initSIPFromPush");
		initSIP();
	}

	private void initSIP()
	{
		// Set before init so a failure callback that arrives during setup takes the login-result
		// branch.
		this.sipState = STATE_WAITING_LOGIN_RESULT;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			InputStream is = ctx.getResources().openRawResource(R.raw.sip_tls_cert);
			byte[] buffer = new byte[10 * 1024];
			int count;
			while ((count = is.read(buffer, 0, buffer.length)) > 0)
			{
				baos.write(buffer, 0, count);
			}

			is.close();
		}
		catch (Exception e)
		{
		}

		CallController controller = CallController.getInstance();
		// On failure the login ends at once as disconnected. Listeners still get
		// onSipLoginCompleted and can check isSipConnected.
		boolean isSuccess = controller.getVoipManager().init(this.configurationXml, CommonFunction.generateUserAgent(this.ctx),
				controller.getOwnLinePort());

		if (!isSuccess)
		{
			this.sipState = STATE_DISCONNECTED;
			verifyLoginCompleted();
		}
		else
		{
			try
			{
				baos.close();
			}
			catch (Exception e)
			{
			}

			// Connecting is skipped only when VoIP mode exists but the user has not turned it on.
			// The login then completes without a connection.
			if (!controller.getUCConfiguration().isVoipModeEnabled() || CallSharedPreferences.isVoipModeActive())
			{
				connectSip();
			}
			else
			{
				this.sipState = STATE_DISCONNECTED;
				verifyLoginCompleted();
			}
		}
	}

	private void deinitSip()
	{
		stopReconnectThread();
		this.configurationXml = null;
		CallController.getInstance().getVoipManager().unload();
	}

	/**
	 * Runs the blocking connect on its own thread. A true result leaves sipState unchanged until
	 * one of the connection callbacks runs. A false result ends the attempt as disconnected.
	 */
	private void connectSip()
	{
		new Thread("loginSIPThread")
		{
			@Override
			public void run()
			{
				Log.v(TAG, "[reconnectSip] connectSip");
				if (CallController.getInstance().getVoipManager().connectSip())
				{
					Log.d(TAG, "[reconnectSip] connectSip executed!");
				}
				else
				{
					sipState = STATE_DISCONNECTED;
					verifyLoginCompleted();
				}
			}
		}.start();
	}

	private void reconnectSip()
	{
		// Does nothing while a login or logout result is pending, or after a cancel, so the
		// reconnect loop cannot interfere with those steps.
		if (sipState == STATE_WAITING_LOGOUT_RESULT || sipState == STATE_WAITING_LOGIN_RESULT || sipState == STATE_CANCELED)
			return;

		Log.d(TAG, "[reconnectSip] reconnectSIP: oldSipState = " + sipState);
		sipState = STATE_DISCONNECTED;
		CallController.getInstance().getVoipManager().reconnectSip();
		CallController.getInstance().getSipCallManager().onSipConnectionLost();

		for (CallConnectionListener listener : this.callConnectionListeners)
		{
			listener.onCallFunctionalityUnavailable();
		}
	}

	public void onConnectionFailed(int error)
	{
		Log.v(TAG, "[reconnectSip] onConnectionFailed: oldSipState = " + sipState + " , error = " + error);
		int oldSipState = sipState;
		sipState = STATE_DISCONNECTED;

		// A failure only counts as the end of a login when one was pending. Failures during
		// reconnects just leave the state disconnected for the next loop pass.
		if (oldSipState == STATE_WAITING_LOGIN_RESULT)
		{
			verifyLoginCompleted();

			// error codes 3 and 4 indicate rejected credentials
			if (error == 3 || error == 4)
				BackgroundToast.show(ctx, ctx.getString(R.string.wrong_sip_credentials_message));
		}

		this.isQuickLogin = false;
	}

	public void onConnected()
	{
		Log.v(TAG, "[reconnectSip] onConnected: oldSipState = " + sipState);
		int oldSipState = sipState;
		sipState = STATE_CONNECTED;
		// What happens depends on the state before the callback. A first login reports completion.
		// A reconnect or single login reports the function as available again. A login canceled
		// mid-way is disconnected at once.
		if (oldSipState == STATE_WAITING_LOGIN_RESULT)
		{
			if (this.isQuickLogin)
			{
				for (CallConnectionListener listener : this.callConnectionListeners)
				{
					listener.onSipQuickLoginCompleted();
				}
			}

			Log.v(TAG, "[reconnectSip] onConnected - SIP connected");
			verifyLoginCompleted();
		}
		else if (oldSipState == STATE_DISCONNECTED || oldSipState == STATE_SINGLE_CONNECTING)
		{
			Log.d(TAG, "[reconnectSip] sip reconnected");

			for (CallConnectionListener listener : this.callConnectionListeners)
			{
				listener.onCallFunctionalityAvailable();
			}
		}
		else if (oldSipState == STATE_CANCELED)
		{
			// Puts the manager into the logout flow, so the following onDisconnected notifies
			// logout listeners and unloads SIP.
			sipState = STATE_WAITING_LOGOUT_RESULT;
			CallController.getInstance().getVoipManager().disconnectSip();
		}
		this.isQuickLogin = false;
	}

	public void onDisconnected()
	{
		Log.v(TAG, "[reconnectSip] onDisconnected: oldSipState = " + sipState);
		int oldSipState = sipState;
		sipState = STATE_DISCONNECTED;
		// Losing a pending login still ends that login, and the reconnect thread keeps trying in
		// the background.
		if (oldSipState == STATE_WAITING_LOGIN_RESULT)
		{
			startReconnectThread();
			verifyLoginCompleted();
		}
		else if (oldSipState == STATE_WAITING_LOGOUT_RESULT || oldSipState == STATE_CANCELED)
		{
			for (CallConnectionListener listener : this.callConnectionListeners)
			{
				listener.onSipLogoutCompleted();
			}
			
			// The full logout also discards the stored configuration, so a later login must go
			// through initSIP(String).
			deinitSip();
		}
		else if (oldSipState == STATE_CONNECTED)
		{
			startReconnectThread();
			CallController.getInstance().getSipCallManager().onSipConnectionLost();

			for (CallConnectionListener listener : this.callConnectionListeners)
			{
				listener.onCallFunctionalityUnavailable();
			}
		}
		else if (oldSipState == STATE_SINGLE_DISCONNECTING)
		{
			CallController.getInstance().getSipCallManager().onSipConnectionLost();
			for (CallConnectionListener listener : this.callConnectionListeners)
			{
				listener.onCallFunctionalityUnavailable();
			}
		}

		this.isQuickLogin = false;
	}

	@Override
	public void cancelLogin()
	{
		// A pending login cannot be stopped directly. Marking it canceled makes onConnected
		// disconnect it and makes reconnectSip ignore it.
		if (sipState == STATE_WAITING_LOGIN_RESULT)
			sipState = STATE_CANCELED;
		else if (sipState == STATE_CONNECTED)
		{
			sipState = STATE_WAITING_LOGOUT_RESULT;
			CallController.getInstance().getVoipManager().disconnectSip();
		}
	}

	/**
	 * Synchronized, because it can be reached from the connect thread, callbacks and the caller's
	 * thread. Listeners are notified after every call, whether the login worked or not. Push setup
	 * only happens when SIP is connected and push is enabled.
	 */
	private synchronized void verifyLoginCompleted()
	{
		if (this.sipState == STATE_CONNECTED)
		{
			boolean arePNEnabled = CallController.getInstance().getUCConfiguration().arePushNotificationsEnabled();
			if (arePNEnabled)
			{
				if (!TextUtils.isEmpty(InternalCallSharedPreferences.getToken()))
				{
					try
					{
						CallController.getInstance().getXsiManager();
					}
					catch (Exception e)
					{
					}
				}

				CallController.getInstance().storeRestoreInfo(this.configurationXml);
				// Any state other than STATE_DISCONNECTED keeps checkConnectivityState from
				// starting a second push refresh while this one is pending.
				this.pnState = STATE_WAITING_LOGIN_RESULT;

				CallController.getInstance().refreshPushToken();

				CallController.getInstance().checkVoiceMail();
			}
		}

		for (CallConnectionListener listener : this.callConnectionListeners)
		{
			listener.onSipLoginCompleted();
		}

	}

	@Override
	public boolean isLoggingIn()
	{
		return sipState == STATE_WAITING_LOGIN_RESULT;
	}

	@Override
	public boolean isLogoutCompleted()
	{
		return sipState == STATE_DISCONNECTED;
	}

	public boolean isSipConnected()
	{
		return sipState == STATE_CONNECTED;
	}

	public boolean isCellularNetwork()
	{
		return isCellularNetwork;
	}

	@Override
	public void initXsi()
	{
		// XSI requests go over the network, so they are moved off the UI thread. Callers already
		// on a background thread run them inline.
		if (SipUtils.isOnUIThread())
		{
			new Thread("InitXSIThread")
			{
				@Override
				public void run()
				{
					initXsiInBackground();
				}
			}.start();
		}
		else
		{
			initXsiInBackground();
		}
	}

	private void initXsiInBackground()
	{
		CallController controller = CallController.getInstance();
		// The cached settings are used first. A fetch is made only when nothing is cached. A
		// failed fetch leaves the data null, so the service setup is skipped.
		CallSettingsData callSettingsData = controller.getCachedCallSettingsData();

		if (callSettingsData == null)
		{
			try
			{
				callSettingsData = controller.getCallSettingsData();
			}
			catch (XsiException e)
			{
			}
		}

		if (callSettingsData != null)
		{
			XsiRequestManager xsiRequestManager = controller.getXsiRequestManager();
			CallSettings.getInstance().setServiceInfo(
					xsiRequestManager.getBroadWorksEnabledServicesRequest(callSettingsData, CallSettings.getInstance().isBroadWorksVersionAbove20()));
			if (callSettingsData.isFeatureSupported(219))
			{
				try
				{
					CallRecordingManager.getInstance().setMode(xsiRequestManager.getCallRecordingModeServiceRequest());
				}
				catch (XsiException e)
				{
				}
			}
		}
	}

	/**
	 * Called from each ReconnectThread pass. SIP counts as down only when the voip manager says so
	 * and VoIP mode is not switched off by the user. Push counts as down only when enabled and
	 * pnState is STATE_DISCONNECTED.
	 */
	private void checkConnectivityState()
	{
		Log.d(TAG, "[reconnectSip] checkConnectivityState");
		if (this.hasNetworkConnectivity())
		{
			boolean isSipDisconnected = !CallController.getInstance().getVoipManager().isSipConnected()
					&& (!CallController.getInstance().getUCConfiguration().isVoipModeEnabled() || CallSharedPreferences.isVoipModeActive());
			boolean arePNDisconnected = CallController.getInstance().getUCConfiguration().arePushNotificationsEnabled()
					&& this.pnState == STATE_DISCONNECTED;
			Log.d(TAG, "[reconnectSip] checkConnectivityState isSipDisconnected " + isSipDisconnected + " arePNDisconnected " + arePNDisconnected);
			if (isSipDisconnected || arePNDisconnected)
			{
				if (isSipDisconnected)
				{
					this.reconnectSip();
				}

				if (arePNDisconnected)
				{
					this.reconnectPN();
				}
			}
			else
			{
				// Both links are up, so the loop ends. Because this runs on the reconnect thread
				// itself, the stop flag set here is caught by the check right after this call
				// returns.
				this.stopReconnectThread();
			}
		}
		else
		{
			// Offline and no handover under way: calls are dropped and the loop stops. The next
			// updateNetworkState that sees a change starts a new loop.
			if (!CallController.getInstance().getVoipManager().isCallHandoverInProgress())
			{
				CallController.getInstance().getSipCallManager().onSipConnectionLost();
				for (CallConnectionListener listener : this.callConnectionListeners)
				{
					listener.onCallFunctionalityUnavailable();
				}

				this.stopReconnectThread();
			}
		}
	}

	public boolean hasNetworkConnectivity()
	{
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean hasNetwork = ni != null && ni.isConnected();

		Log.v(TAG, "[reconnectSip] hasNetwork " + hasNetwork);
		return hasNetwork;
	}

	/**
	 * Does nothing if a loop is already running, so repeated failures keep the current backoff
	 * instead of resetting it to 5 seconds.
	 */
	private synchronized void startReconnectThread()
	{
		Log.v(TAG, "[reconnectSip] startReconnectThread");
		if (this.reconnectThread == null)
		{
			this.reconnectThread = new ReconnectThread();
			this.reconnectThread.start();
		}
	}

	private synchronized void stopReconnectThread()
	{
		Log.v(TAG, "[reconnectSip] stopReconnectThread");
		if (this.reconnectThread != null)
		{
			this.reconnectThread.stopReconnectThread();
			this.reconnectThread = null;
		}
	}

	/**
	 * The push state goes to STATE_RECONNECTING so later loop passes do not refresh again.
	 * onPNRegisterSuccesfull or onPNRegisterFailed then settles it.
	 */
	private void reconnectPN()
	{
		Log.d(TAG, "[reconnectSip] reconnectPN");
		this.pnState = STATE_RECONNECTING;
		CallController.getInstance().refreshPushToken();
	}

	public void onPNRegisterSuccesfull()
	{
		this.pnState = STATE_CONNECTED;
		for (CallConnectionListener listener : this.callConnectionListeners)
		{
			listener.onCallFunctionalityAvailable();
		}
	}

	public void onPNRegisterFailed()
	{
		this.pnState = STATE_DISCONNECTED;
		// Restarts the loop so that checkConnectivityState retries the push registration with
		// backoff.
		this.startReconnectThread();
		for (CallConnectionListener listener : this.callConnectionListeners)
		{
			listener.onCallFunctionalityUnavailable();
		}
	}

	@Override
	public boolean arePNConnected()
	{
		return this.pnState == STATE_CONNECTED;
	}

	@Override
	public boolean arePNDisconnected()
	{
		return this.pnState == STATE_DISCONNECTED;
	}

	public void loginSipOnly()
	{
		// The single-connect state makes onConnected report onCallFunctionalityAvailable instead
		// of a login completion.
		this.sipState = STATE_SINGLE_CONNECTING;

		if (CallController.getInstance().getUCConfiguration().arePushNotificationsEnabled())
		{
			CallController.getInstance().refreshPushToken();
		}
		
		connectSip();
	}

	public void logoutSipOnly()
	{
		// Must be set before logout reads sipState. It keeps the push registration and restore
		// info, and keeps onDisconnected from unloading SIP.
		this.sipState = STATE_SINGLE_DISCONNECTING;
		logout();
	}

	@Override
	public void logoutSIP()
	{
		this.sipState = STATE_WAITING_LOGOUT_RESULT;
		logout();
	}
	
	/**
	 * Stops the loop first so it cannot reconnect while logging out. A full logout clears the
	 * restore info and push registration. Without push, the XSI manager is cleared.
	 */
	private void logout()
	{
		this.stopReconnectThread();

		if (CallController.getInstance().getUCConfiguration().arePushNotificationsEnabled())
		{
			if (this.sipState == STATE_SINGLE_DISCONNECTING)
				CallController.getInstance().refreshPushToken();
			else
			{
				CallController.getInstance().clearRestoreInfo();
				CallController.getInstance().unregisterPushToken();
				this.pnState = STATE_DISCONNECTED;
			}
		}
		else
		{
			try
			{
				CallController.getInstance().clearXsiManager();
			}
			catch (Exception e)
			{
			}
		}

		new Thread("logoutSIPThread")
		{
			@Override
			public void run()
			{
				Log.d(TAG, "[reconnectSip] logoutSIP");
				if (CallController.getInstance().getVoipManager().isSipConnected())
				{
					CallController.getInstance().getVoipManager().disconnectSip();
					CallController.getInstance().getSipCallManager().onSipConnectionLost();
				}
				else
				{
					// If SIP is already down, no callback will arrive, so the disconnect is
					// handled here to finish the logout state.
					onDisconnected();
				}
			}
		}.start();
	}

	public void forceUpdateNetworkState()
	{
		// Locks on the class object, which is not the lock used by the synchronized start and stop
		// methods.
		synchronized (SipConnectionManager.class)
		{
			// Do not execute updateNetworkState if reconnectThread is not null! 
			if (reconnectThread == null)
			{
				// Only execute updateNetworkState if audio is enabled and sip
				// is not connected
				if (CallController.getInstance().isAudioEnabled() && !this.isSipConnected())
				{
					updateNetworkState();
				}
			}
			
			CallController.getInstance().getVoipManager().forceUpdateNetworkState();
		}
	}

	/**
	 * updates network state
	 */
	public void updateNetworkState()
	{
		Log.v(TAG, "[reconnectSip] onNetwork State change Receive");

		// Compares the network against the last seen one. For example, moving from "WIFI:x"
		// connected to "MOBILE:y" connected counts as a change. The same ID and state seen twice
		// is ignored.
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		String networkID = getNetworkID();

		/**
		 * Do not react if State and ID is not changed
		 * 
		 */
		boolean isNetworkChanged = !networkID.equals(this.previousNetworkID) || isConnected != this.previousNetworkConnectedState;
		Log.v(TAG, "[reconnectSip] updateNetworkState -> isConnected: " + isConnected + ", previousNetworkConnectedState: " + this.previousNetworkConnectedState
				+ ", networkID: " + networkID + ", previousNetworkID: " + this.previousNetworkID);

		if (isNetworkChanged)
		{
			Log.v(TAG, "[reconnectSip] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));

			// The XSI layers are always told that the network is unavailable first, then told
			// again when it is available. A switch between two live networks therefore acts as a
			// reset.
			if (CallController.getInstance().hasXSIRequestManager())
			{
				CallController.getInstance().getXsiCallManager().internetUnavailable();
				CallController.getInstance().getXsiRequestManager().internetUnavailable();
			}

			if (isConnected)
			{
				if (CallController.getInstance().hasXSIRequestManager())
				{
					CallController.getInstance().getXsiCallManager().internetAvailable();
					CallController.getInstance().getXsiRequestManager().internetAvailable();
				}

				// Only updated while connected, so offline it keeps the last type.
				this.isCellularNetwork = activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
			}

			// Any change starts the loop unless a full logout is pending. The loop then decides
			// whether to reconnect or stop.
			if (this.sipState != STATE_WAITING_LOGOUT_RESULT)
				this.startReconnectThread();

			this.previousNetworkID = networkID;
			this.previousNetworkConnectedState = isConnected;
		}
	}

	private String getNetworkID()
	{
		String networkID = "";

		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
		{
			// Builds "type:extra", for example "WIFI:" followed by the extra info. Null extra info
			// is appended as the text "null". Offline gives "".
			networkID = new StringBuilder().append(activeNetworkInfo.getTypeName()).append(':').append(activeNetworkInfo.getExtraInfo()).toString();
		}

		return networkID;
	}

	private class ReconnectThread extends Thread
	{
		/**
		 * Backoff in milliseconds: passes run after 5, 10, 20, 40 seconds, then 60 seconds each,
		 * because 80 is capped to 60.
		 */
		private final static int START_RECONNECT_INTERVAL = 5 * 1000;
		private final static int MAX_RECONNECT_INTERVAL = 60 * 1000;

		private int reconnectInterval = START_RECONNECT_INTERVAL;
		private boolean shouldStop = false;

		public void stopReconnectThread()
		{
			Log.v(TAG, "[reconnectSip] stopReconnectThread");
			shouldStop = true;
			// The interrupt wakes the loop from its sleep so it can see the flag at once instead
			// of waiting up to a minute.
			this.interrupt();
		}

		@Override
		public void run()
		{
			while (!shouldStop)
			{
				Log.v(TAG, "[reconnectSip] runReconnectThread loop");

				try
				{
					// Sleeps before the first check, so the first connectivity check runs 5
					// seconds after start.
					Thread.sleep(reconnectInterval);
				}
				catch (InterruptedException e)
				{
				}

				// Checked again after sleeping and after the check, because an interrupt, or a
				// stop made inside checkConnectivityState, ends the loop without another pass.
				if (shouldStop)
					break;

				checkConnectivityState();

				if (shouldStop)
					break;

				if (reconnectInterval < MAX_RECONNECT_INTERVAL)
				{
					Log.d(TAG, "[reconnectSip] ReconnectThread - increment timeout");
					reconnectInterval = reconnectInterval * 2;
					if (reconnectInterval > MAX_RECONNECT_INTERVAL)
						reconnectInterval = MAX_RECONNECT_INTERVAL;

				}
			}
		}
	};
}
