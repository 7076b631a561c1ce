/*
 * Wraps a native VoIP engine reached through JNI, whose libraries the static initializer loads
 * once per class load. `initEnvironment` must succeed once per process before any client is
 * constructed: it fills the shared static state, starts the native event loop on its own thread
 * and feeds it the system CA certificates. Each instance then creates its native client, reports
 * the current network, and on `signIn` asks the system for a cellular network that
 * `lockCellularNetwork` can bind the process to. The inner `BroadcastHandler` turns connectivity
 * broadcasts and two self-scheduled alarms into native calls and delegate notifications. Video
 * renderer views are created and placed in their call's layout on the shared handler's thread.
 */
package com.belrito.voipclient;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belrito.bmeintegration.renderer.BMEIntegration;
import com.belrito.bmeintegration.renderer.SurfaceViewRenderer;
import com.belrito.core.Logger;
import com.belrito.core.UCTimer;
import com.belrito.dns.DnsUtils;
import com.belrito.xsicore.XsiManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Most public operations below are native methods; the Java side keeps the Android-facing state:
 * the network listener, the broadcast receiver and alarms, the wake lock and the video views.
 */
class BSVoIPClient implements IVoIPClient {

    private static final String TAG = "BSVoIPClient";
    /**
     * Assigned once by the static initializer; it is true only when every library load and init
     * step finished, and `initEnvironment` throws while it is false.
     */
    private static final boolean LIBS_LOADED;

    static {
        // Stays false unless the last step of the try block is reached, so an exception at any
        // step leaves `LIBS_LOADED` false.
        boolean isSuccess = false;
        try {
            Logger.d(TAG, "Load OpenSSL wrapper");
            // The loads and the initialize calls between them run in this fixed order; an
            // exception from any of them skips every later step.
            System.loadLibrary("opensslwrapper");

            Logger.d(TAG, "Load TP2");
            System.loadLibrary("tp2");

            Logger.d(TAG, "Load UCLoggerCore");
            System.loadLibrary("UCLoggerCore");

            UCTimer.initialize();

            Logger.d(TAG, "Load UCUtilsCore");
            System.loadLibrary("UCUtilsCore");

            // to init ucutils
            DnsUtils.initialize();
            XsiManager.debugHelper();

            Logger.d(TAG, "Load BMEIntegration");
            System.loadLibrary("BMEIntegration");

            Logger.d(TAG, "Load uc-common-core");
            System.loadLibrary("uc-common-core");

            Logger.d(TAG, "Load TP2-JNI");
            System.loadLibrary("BSVoIPClient");

            // Runs only after all libraries are in place; the renderer views later handed over by
            // `setVideoViewNative` are `SurfaceViewRenderer` instances created in
            // `refreshRenderers`.
            BMEIntegration.initializeWithExternalRenderers(true);

            isSuccess = true;
        }
        catch (Throwable e) {
            // The catch takes `Throwable` so that an `UnsatisfiedLinkError`, which is an `Error`
            // and not an `Exception`, is caught too; class initialization then still completes,
            // and the failure surfaces when `initEnvironment` checks `LIBS_LOADED`.
            Logger.e("JniManager", "Failed to load library", e);
        }

        LIBS_LOADED = isSuccess;
    }

    private BSVoIPDelegate m_delegate;
    private IExternalStorage m_externalStorage;
    private BSVoIPConfig m_config;
    private long m_handle;
    /**
     * Only stored and returned on the Java side; it starts as true.
     */
    private boolean m_videoEnabled = true;
    private BroadcastHandler m_broadcastHandler;
    private PowerManager.WakeLock m_wakeLock;
    private NetworkListener m_networkListener;
    /**
     * Last cellular network reported by `NetworkListener.onAvailable`, and null after that network
     * is losing or lost; `lockCellularNetwork` can only bind while it is set.
     */
    private Network m_cellularNetwork;
    /**
     * Network the process is currently bound to; non-null means the cellular lock is held on API
     * 21 and later, and it is set only after a bind call reports success.
     */
    private Network m_boundNetwork;

    /**
     * Created lazily by `refreshRenderers` and reused across calls; each is handed to native once
     * on creation and detached with null in `release`.
     */
    private SurfaceView localView;
    private SurfaceView remoteView;
    /**
     * Calls whose view holders receive the local and remote views; set by `setLastActiveCall` and
     * read by `refreshRenderers`.
     */
    private BSVoIPCall lastActiveCallLocal;
    private BSVoIPCall lastActiveCallRemote;

    /**
     * Static state filled by `initEnvironment` and shared by all instances; a non-null
     * `ms_context` is the marker that the environment is initialized.
     */
    private static Context ms_context;
    private static Handler ms_handler;
    private static boolean ms_hasCamera;
    private static ConnectivityManager ms_connectivityManager;
    private static TelephonyManager ms_telephonyManager;

    /**
     * Each string serves both as the action of an alarm's intent and as an entry in the receiver's
     * filter, so both uses must keep the same value.
     */
    private static final String SIP_REFRESH_REGISTER_ACTION = "SipRefreshRegister";
    private static final String SIP_FAILBACK_ACTION = "SipFailback";

    public BSVoIPClient(BSVoIPConfig config, boolean pushNotificationsEnabled,
                        IVoIPDelegate delegate, IExternalStorage storage) throws Exception {

        // Precondition: `initEnvironment` must have run, because the native client and the
        // broadcast handler both depend on the static context.
        if (ms_context == null) {
            throw new Exception(
                    "VoIP environment is not initialized. Please call BSVoIPClient.initEnvironment() first");
        }

        if (config == null) {
            throw new Exception("There is no configuration passed");
        }

        if (storage == null) {
            throw new Exception("The external storage interface is not specified");
        }

        this.m_externalStorage = storage;
        // The interface argument must really be a `BSVoIPDelegate`; any other implementation fails
        // here with a `ClassCastException`, while null passes the cast.
        this.m_delegate = (BSVoIPDelegate) delegate;
        // The native client is created before `m_config` and the broadcast handler are set; if it
        // fails, the constructor throws and no receiver or alarm has been created.
        if (!nativeInit(ms_context, config, pushNotificationsEnabled, this.m_delegate)) {
            throw new Exception("Failed to initialize VoIP client");
        }
        this.m_config = config;
        // The handler must exist before `updateNetworkState`, which does nothing without it; it is
        // only created here, and the receiver is registered later in `onSignedIn`.
        this.m_broadcastHandler = new BroadcastHandler();
        // Passing true forces the first report, so native and the delegate learn the current
        // connectivity even when no change is detected.
        updateNetworkState(true);
    }

    @Override
    public boolean updateConfig(BSVoIPConfig config) {
        // A null config returns false without reaching native, and `m_config` is replaced only
        // when native accepts the new one.
        boolean isSuccess = false;
        if (config != null) {
            isSuccess = nativeUpdateConfig(config);
            if (isSuccess) {
                this.m_config = config;
            }
        }
        return isSuccess;
    }

    @Override
    public void release() {
        // Makes sure we cleared the reference.
        this.m_config = null;
        m_delegate = null;

        // Passing null detaches the local (true) and remote (false) renderer views from the native
        // side.
        setVideoViewNative(true, null);
        setVideoViewNative(false, null);

        if (m_networkListener != null) {
            try {
                ms_connectivityManager.unregisterNetworkCallback(m_networkListener);
            }
            catch (Exception e) {
                Logger.e(TAG, "Failed to unregister network listener!", e);
            }
            m_networkListener = null;
        }
        if (m_broadcastHandler != null) {
            // An expiration of 0 cancels each pending alarm without scheduling a new one, so no
            // alarm broadcast arrives after release.
            updateSipRefreshRegister(0);
            updateSipFailback(0);
            m_broadcastHandler.unregisterReceiver();
        }

        nativeRelease();
    }

    @Override
    public boolean isVideoEnabled() {
        return m_videoEnabled;
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        m_videoEnabled = enabled;
    }

    @Override
    @TargetApi(21)
    public boolean signIn() {
        // A non-null listener means a cellular request is already active, so repeated sign-ins
        // don't stack requests; below API 21 nothing is registered and the listener stays null.
        if (m_networkListener == null) {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    NetworkRequest.Builder req = new NetworkRequest.Builder();
                    // Asks the system to bring up a cellular network with internet capability even
                    // while another network is the default; the callbacks go to `NetworkListener`,
                    // which supplies the network used by `lockCellularNetwork`.
                    req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    req.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                    m_networkListener = new NetworkListener();
                    ms_connectivityManager.requestNetwork(req.build(), m_networkListener);
                }
            }
            catch (Exception e) {
                Logger.e(TAG, "Failed to register for network events!", e);
                // Resetting to null lets the next `signIn` try again; the native sign-in still
                // runs even when registration failed.
                m_networkListener = null;
            }
        }
        return nativeSignIn();
    }

    @Override
    @TargetApi(21)
    public boolean signOut() {
        // Unregistering ends the cellular request made in `signIn`, and clearing the field lets
        // the next `signIn` register a new one.
        if (m_networkListener != null) {
            try {
                ms_connectivityManager.unregisterNetworkCallback(m_networkListener);
            }
            catch (Exception e) {
                Logger.e(TAG, "Failed to unregister network listener!", e);
            }
            m_networkListener = null;
        }

        return nativeSignOut();
    }

    /**
     * Fits a view with aspect ratio `viewRatio` (width over height) inside the holder, centred,
     * touching either the holder's width or its height; the view must already be a child of the
     * holder for `updateViewLayout`.
     */
    private static void repositionView(RelativeLayout viewHolder, SurfaceView view, float viewRatio) {
        final int parentWidth = viewHolder.getWidth();
        final int parentHeight = viewHolder.getHeight();
        final float screenRatio = (float)parentWidth / (float)parentHeight;

        // A view wider than the holder fills the width and is centred vertically; for example, in
        // a 1080x1920 holder (ratio 0.5625) a 16:9 view gets 1080x607 with topMargin 960 - 303 =
        // 657.
        if (viewRatio > screenRatio) {
            final RelativeLayout.LayoutParams lpView =
                    new RelativeLayout.LayoutParams(
                            parentWidth, (int) (parentWidth / viewRatio));
            lpView.leftMargin = 0;
            lpView.topMargin = parentHeight / 2 - lpView.height / 2;
            viewHolder.updateViewLayout(view, lpView);
        }
        else {
            // Otherwise the view fills the height and is centred horizontally; for example, a
            // ratio of 0.5 in the same 1080x1920 holder gives 960x1920 with leftMargin 540 - 480 =
            // 60.
            final RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(
                    (int) (parentHeight * viewRatio), parentHeight);
            lpView.leftMargin = parentWidth / 2 - lpView.width / 2;
            lpView.topMargin = 0;
            viewHolder.updateViewLayout(view, lpView);
        }
    }

    @Override
    public void refreshRenderers() {
        // All view work is posted to `ms_handler`, which belongs to the looper of the thread that
        // called `initEnvironment`, so views are only touched on that thread.
        ms_handler.post(new Runnable() {
            @Override
            public void run() {
                // The renderer is created once and registered with native right away; later
                // refreshes only move it or resize it.
                if (localView == null) {
                    localView = new SurfaceViewRenderer(ms_context);
                    setVideoViewNative(true, localView);
                }

                if (lastActiveCallLocal != null && lastActiveCallLocal.getLocalViewHolder() != null) {
                    // A view can have only one parent, so it is removed from its previous holder
                    // before being added to the new one; the cast assumes that previous parent is
                    // a `RelativeLayout`.
                    if (localView.getParent() != lastActiveCallLocal.getLocalViewHolder()) {
                        if (localView.getParent() != null) {
                            ((RelativeLayout)localView.getParent()).removeView(localView);
                        }

                        lastActiveCallLocal.getLocalViewHolder().addView(localView);
                    }

                    // Repositioning runs on every refresh, even when the parent is unchanged, so a
                    // new ratio or a resized holder takes effect.
                    repositionView(lastActiveCallLocal.getLocalViewHolder(),
                            localView,
                            lastActiveCallLocal.getLocalRatio());
                }

                if (remoteView == null) {
                    remoteView = new SurfaceViewRenderer(ms_context);
                    setVideoViewNative(false, remoteView);
                }

                if (lastActiveCallRemote != null && lastActiveCallRemote.getRemoteViewHolder() != null) {

                    if (remoteView.getParent() != lastActiveCallRemote.getRemoteViewHolder()) {
                        if (remoteView.getParent() != null) {
                            ((RelativeLayout)remoteView.getParent()).removeView(remoteView);
                        }

                        lastActiveCallRemote.getRemoteViewHolder().addView(remoteView);
                    }

                    repositionView(lastActiveCallRemote.getRemoteViewHolder(),
                            remoteView,
                            lastActiveCallRemote.getRemoteRatio());
                }
            }
        });
    }

    /**
     * Records which call hosts the local or remote view and stores the ratio on that call for
     * `refreshRenderers` to read; a null call clears the slot, and nothing is redrawn until
     * `refreshRenderers` runs.
     */
    private void setLastActiveCall(final BSVoIPCall call, final boolean local, float ratio) {
        if (local) {
            lastActiveCallLocal = call;
            if (call != null) {
                call.setLocalRatio(ratio);
            }
        }
        else {
            lastActiveCallRemote = call;
            if (call != null) {
                call.setRemoteRatio(ratio);
            }
        }
    }

    @Override
    public boolean handlePushNotification(HashMap<String, String> data) {
        Logger.d(TAG, "PUSH: Received PN ->" + data.toString());
        // Flattens the map into alternating key and value entries, in HashMap iteration order; for
        // example, {a=1, b=2} becomes ["a","1","b","2"], and null values stay as null entries for
        // the native overload.
        String[] strings = new String[data.keySet().size() * 2];
        int index = 0;
        for (String key : data.keySet()) {
            Object value = data.get(key);
            strings[index++] = key;
            strings[index++] = (value == null) ? null : value.toString();
        }

        return handlePushNotification(strings);
    }

    @TargetApi(23)
    boolean lockCellularNetwork() {
        Logger.d(TAG, "[network_lock] lockCellularNetwork");
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                // An existing binding counts as success without rebinding; with no cellular
                // network reported yet (for example before `signIn`'s request is answered), the
                // result is false.
                if (m_boundNetwork == null) {
                    if (m_cellularNetwork != null) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            result = ms_connectivityManager.bindProcessToNetwork(m_cellularNetwork);
                        } else if (Build.VERSION.SDK_INT >= 21) {
                            result = ConnectivityManager.setProcessDefaultNetwork(m_cellularNetwork);
                        }

                        // Recording the network only on success keeps `hasCellularLock` in line
                        // with the actual binding.
                        if (result)
                            m_boundNetwork = m_cellularNetwork;
                        Logger.d(TAG, "[network_lock] lockCellularNetwork, success = " + result);
                    } else {
                        Logger.d(TAG, "[network_lock] No cellular network available");
                    }
                } else {
                    Logger.d(TAG, "[network_lock] Already bound to network " + m_boundNetwork);
                    result = true;
                }
            } else {
                ms_connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
                result = true;
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "[network_lock] lockCellularNetwork", e);
        }
        return result;
    }

    @TargetApi(23)
    boolean unlockCellularNetwork() {
        Logger.d(TAG, "[network_lock] unlockCellularNetwork");
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                if (m_boundNetwork != null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        result = ms_connectivityManager.bindProcessToNetwork(null);
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        result = ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                    m_boundNetwork = null;
                    Logger.d(TAG, "[network_lock] unlockCellularNetwork, success = " + result);
                }
            } else {
                // Below API 21 the lock is only a preference, and unlocking sets it back to Wi-Fi.
                ms_connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                result = true;
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "[network_lock] unlockCellularNetwork", e);
        }

        return result;
    }

    @TargetApi(21)
    boolean hasCellularLock() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 21) {
            result = (m_boundNetwork != null);
        } else {
            if (ms_connectivityManager.getNetworkPreference() == ConnectivityManager.TYPE_MOBILE) {
                result = true;
            }
        }
        return result;
    }

    /*
     * JNI level
     */

    private native boolean nativeInit(Context context, BSVoIPConfig config,
                                      boolean pushNotificationsEnabled, BSVoIPDelegate delegate);

    private native boolean nativeSignIn();

    private native boolean nativeSignOut();

    private native void nativeRelease();

    /**
     * Storage goes to the interface given to the constructor, which rejects null, so these calls
     * always have a target.
     */
    protected boolean storeData(String key, byte[] data) {
        return m_externalStorage.storeData(key, data);
    }

    protected byte[] restoreData(String key) {
        return m_externalStorage.restoreData(key);
    }

    private native boolean nativeUpdateConfig(BSVoIPConfig newConfig);

    private native boolean setVideoViewNative(boolean local, Object surfaceView);

    /**
     * Null arrays report no connectivity; otherwise each array holds one entry, the network type
     * code and the network ID built by `BroadcastHandler`.
     */
    private native void internetAvailabilityChanged(int[] networkTypes, String[] networkIDs);

    private native boolean handlePushNotification(String[] data);

    public static native String getVersion();

    private native void refreshConnection();

    private native void performFailBack();

    private native void cellularLockLost();

    public static native boolean enableFIPS(boolean enable);

    /**
     * Receives the partial wake lock created in `initEnvironment`.
     */
    private static native boolean initNativeEnvironment(PowerManager.WakeLock wakeLock);

    private static native void uninitNativeEnvironment();

    /**
     * Called once per CA certificate by `loadCertificates`, with its DER encoding.
     */
    private static native boolean addCertificate(byte[] certificateBytes);

    private static native void runEventLoop();

    /*
     * Package local
     */

    static Handler getHandler() {
        // Null until `initEnvironment` has run.
        return ms_handler;
    }

    /**
     * Receives callbacks only for the cellular request made in `signIn`; `onAvailable` only
     * remembers the network, and binding happens later in `lockCellularNetwork`.
     */
    private class NetworkListener extends ConnectivityManager.NetworkCallback {

        @Override
        public void onAvailable(Network network) {
            m_cellularNetwork = network;
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            Logger.d(TAG, "[network_lock] Losign cellular network");
            // The lock state must be captured before `unlockCellularNetwork` clears
            // `m_boundNetwork`; native is told the lock was lost only if it was actually held.
            boolean wasLocked = m_boundNetwork != null;
            unlockCellularNetwork();
            m_cellularNetwork = null;
            if (wasLocked) {
                cellularLockLost();
            }
        }

        @Override
        public void onLost(Network network) {
            Logger.d(TAG, "[network_lock] Cellular network lost");
            // Same handling as `onLosing`; both paths unbind and forget the network, so a later
            // `lockCellularNetwork` fails until a new network becomes available.
            boolean wasLocked = m_boundNetwork != null;
            unlockCellularNetwork();
            m_cellularNetwork = null;
            if (wasLocked) {
                cellularLockLost();
            }
        }
    }

    /**
     * Listens for connectivity changes and for the two alarm actions, remembers the last reported
     * network so that duplicate reports are dropped, and owns the pending alarm intents.
     */
    private class BroadcastHandler extends BroadcastReceiver {

        private static final String TAG = "NetworkReciever";

        private String m_previousNetworkID = null;
        private boolean m_previousNetworkConnectedState = false;
        private AlarmManager m_alarmManager = null;
        private PendingIntent m_refreshRegisterIntent = null;
        private PendingIntent m_failbackIntent = null;
        private boolean m_registered = false;

        public BroadcastHandler() {
            m_alarmManager = (AlarmManager)ms_context.getSystemService(Context.ALARM_SERVICE);
        }

        @TargetApi(33)
        public void registerReceiver() {
            // The flag keeps the receiver from being registered twice, and `unregisterReceiver`
            // from unregistering a receiver that isn't registered, which Android rejects with an
            // `IllegalArgumentException`.
            if (!m_registered) {
                m_registered = true;

                // The initial network state is queried directly rather than taken
                // from a sticky connectivity broadcast.
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(SIP_REFRESH_REGISTER_ACTION);
                filter.addAction(SIP_FAILBACK_ACTION);
                // From API 33 the exported flag can be passed; `RECEIVER_NOT_EXPORTED` limits
                // delivery to this app, which still gets the alarms because their intents are
                // addressed to its own package.
                if (Build.VERSION.SDK_INT >= 33) {
                    ms_context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ms_context.registerReceiver(this, filter);
                }
            }
        }

        public void unregisterReceiver() {
            if (m_registered) {
                m_registered = false;
                ms_context.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Connectivity changes are posted to `ms_handler` rather than handled inline, and they
            // never force a report; alarm actions run inline.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ms_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkState(false);
                    }
                });
            } else if (SIP_REFRESH_REGISTER_ACTION.equals(action)) {
                Logger.d(TAG, "SIP refresh register alarm fired");
                // Holding the wake lock around the native call keeps the CPU awake while the
                // alarm-triggered work runs.
                acquireWakeLock();
                refreshConnection();
                releaseWakeLock();
            } else if (SIP_FAILBACK_ACTION.equals(action)) {
                Logger.d(TAG, "SIP fail-back alarm fired");
                acquireWakeLock();
                performFailBack();
                releaseWakeLock();
            }
        }

        /**
         * Reports the network to native and the delegate only when the network ID or the connected
         * state differs from the last report, or when forced; calls that send no report leave the
         * stored previous values untouched.
         */
        void updateNetworkState(boolean forceUpdate) {

            boolean networkChanged = false;

            // Diagnostic only: on a separate thread, logs the local IP addresses and any IPv6
            // addresses returned for a fixed host name, without affecting the result.
            new Thread() {
                public void run() {
                    DnsUtils.printIPAddresses(DnsUtils.getIPAddresses());
                    try {
                        InetAddress[] addrs = InetAddress.getAllByName("ipv4only.arpa.net.");
                        for (InetAddress addr : addrs) {
                            if (addr instanceof Inet6Address) {
                                Logger.v(TAG, "CONN_MGR Local address DNS64: " + addr.getHostAddress());
                            }
                        }
                    } catch (Exception e) {
                        Logger.v(TAG, "CONN_MGR Local address DNS64 fail: " + e.getMessage());
                    }
                }
            }.start();

            // Locks the outer client, the same monitor that the outer synchronized methods use, so
            // network updates don't interleave with alarm updates; the lock is reentrant when
            // entered through the outer `updateNetworkState`.
            synchronized (BSVoIPClient.this) {
                Logger.v(TAG, "[reconnect] onNetwork State change Receive");

                final NetworkInfo activeNetwork = ms_connectivityManager.getActiveNetworkInfo();
                final boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
                final String currentNetworkID = getNetworkID();

                // For example, moving from Wi-Fi to mobile changes the ID from "WIFI:..." to
                // "MOBILE:..." and triggers a report; going offline changes both the ID (to "")
                // and the connected state.
                if (!currentNetworkID.equals(m_previousNetworkID) ||
                        (isConnected != m_previousNetworkConnectedState)) {
                    networkChanged = true;
                }

                Logger.v(TAG, "[reconnect] updateNetworkState -> isConnected: " + isConnected +
                        ", previousNetworkConnectedState: " + m_previousNetworkConnectedState +
                        ", networkID: " + currentNetworkID + ", previousNetworkID: " + m_previousNetworkID);
                if (networkChanged || forceUpdate) {
                    Logger.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
                    int[] networkTypes = null;
                    String[] networkIDs = null;
                    if (isConnected) {
                        final int netType;
                        final String currentNetworkType = activeNetwork.getTypeName();
                        // Type names map to codes: "WIFI" gives 0, "MOBILE" gives 1, and any other
                        // type gives 2; a disconnected state leaves both arrays null.
                        if (currentNetworkType.equals("WIFI")) {
                            netType = 0;
                        } else if (currentNetworkType.equals("MOBILE")) {
                            netType = 1;
                        } else {
                            netType = 2;
                        }

                        networkTypes = new int[] {netType};
                        networkIDs = new String[] {currentNetworkID};
                    }

                    Logger.v(TAG, "[reconnect] onNetwork State change Receive: send net " +
                            ((isConnected) ? "available" : "unavailable"));
                    internetAvailabilityChanged(networkTypes, networkIDs);
                    if (m_delegate != null) {
                        m_delegate.notifyNetworkAvailabilityChanged(networkTypes, networkIDs);
                    }

                    // The previous values are updated only after native and the delegate have been
                    // told, so the next comparison is made against what was last reported.
                    m_previousNetworkConnectedState = isConnected;
                    m_previousNetworkID = currentNetworkID;
                }
            }
        }

        /**
         * The ID is the type name, a colon and the network's extra info, so two networks of the
         * same type with different extra info count as different; a null extra info is appended as
         * "null", and the ID is "" when no network is connected.
         */
        private String getNetworkID() {
            final String NET_DELIMITER = ":";
            String networkID = "";
            final NetworkInfo activeNetwork = ms_connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                final StringBuilder result = new StringBuilder();

                result.append(activeNetwork.getTypeName())
                        .append(NET_DELIMITER)
                        .append(activeNetwork.getExtraInfo());

                networkID = result.toString();
            }
            return networkID;
        }

        void updateSipRefreshRegister(int expiration) {
            m_refreshRegisterIntent = updateAlarm(m_refreshRegisterIntent, SIP_REFRESH_REGISTER_ACTION, expiration);
        }

        void updateSipFailback(int expiration) {
            m_failbackIntent = updateAlarm(m_failbackIntent, SIP_FAILBACK_ACTION, expiration);
        }

        /**
         * Cancels any pending alarm of this kind, then, for a non-zero expiration (in seconds),
         * schedules a one-shot alarm at half the expiration; the returned intent, or null, must be
         * stored by the caller so the next update can cancel it.
         */
        private PendingIntent updateAlarm(PendingIntent alarmIntent, String action, int expiration) {
            // Cancel old alarm
            if (alarmIntent != null) {
                m_alarmManager.cancel(alarmIntent);
                alarmIntent = null;
            }
            // Schedule new alarm if appropriate
            if (expiration != 0) {
                // For example, 3600 seconds gives 1,800,000 ms, so the alarm fires 30 minutes
                // later on the elapsed-time clock; the int multiplication overflows above
                // 2,147,483 seconds.
                int intervalMs = (expiration * 1000) / 2;
                Intent intent = new Intent(action);
                intent.setPackage(ms_context.getPackageName());
                // Both alarms use request code 0 but different actions, so they are distinct
                // pending intents; addressing the package makes the intent reach the non-exported
                // receiver, and `FLAG_IMMUTABLE` exists only from API 23.
                alarmIntent = PendingIntent.getBroadcast(ms_context, 0, intent,
                        Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
                // API 23+ uses `setExactAndAllowWhileIdle` so the alarm also fires in Doze, API
                // 19-22 uses `setExact` because `set` became inexact in API 19, and older systems
                // use `set`.
                if (Build.VERSION.SDK_INT >= 23) {
                    m_alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, alarmIntent);
                } else if (Build.VERSION.SDK_INT >= 19) {
                    m_alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, alarmIntent);
                } else {
                    m_alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, alarmIntent);
                }
            }
            return alarmIntent;
        }
    }

    /**
     * Must run once per process on a thread with a Looper, because `new Handler()` binds to the
     * calling thread's looper; later calls only log, and a null context throws an
     * `AssertionError`, not the declared `Exception`.
     */
    public static void initEnvironment(Context context) throws Exception {
        if (context == null) {
            throw new AssertionError("The context cannot be null");
        }

        if (!LIBS_LOADED) {
            throw new Exception("Failed to load native libraries");
        }

        if (ms_context == null) {
            final PowerManager pman = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // This partial wake lock is handed to native and kept separate from the one
            // `acquireWakeLock` creates per client.
            PowerManager.WakeLock wman = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TPWakeLock");

            ms_context = context;
            ms_connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ms_handler = new Handler();
            ms_hasCamera = context.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            ms_telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            // The native environment is initialized before certificates are added and before the
            // event loop starts, so both find it ready.
            initNativeEnvironment(wman);

            loadCertificates();

            // The event loop runs on its own thread named "TP::EventLoop", so the caller returns
            // without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runEventLoop();
                }
            }, "TP::EventLoop").start();

        } else {
            Logger.d(TAG, "Environment is already initialized");
        }
    }

    public static void uninitEnvironment() {
        // Clearing the context first makes later constructors fail the environment check; the
        // other static fields keep their values.
        if (ms_context != null) {
            ms_context = null;
            uninitNativeEnvironment();
        } else {
            Logger.d(TAG, "Environment is not initialized");
        }
    }

    @Override
    public void forceUpdateNetworkState() {
        // Re-reads the network state without forcing, so native and the delegate hear only about a
        // real change since the last report.
        updateNetworkState(false);
    }

    private static void loadCertificates() {
        Logger.d(TAG, "Start certificate loading");
        try {
            // "AndroidCAStore" lists the system CA certificates together with user-installed ones;
            // `load(null)` is required before aliases can be read, and each certificate goes to
            // native in DER form.
            KeyStore keystore = KeyStore.getInstance("AndroidCAStore");
            if (keystore != null) {
                keystore.load(null);
                for (Enumeration<String> e = keystore.aliases(); e.hasMoreElements(); ) {
                    final String alias = e.nextElement();
                    final X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
                    addCertificate(cert.getEncoded());
                }
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "Loading certificates exception", e);
        }
        Logger.d(TAG, "Finished certificate loading");
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native client when the object is garbage collected, in addition to the
        // release done in `release`.
        nativeRelease();
        super.finalize();
    }

    int getCurrentOrientationAngle() {
        final WindowManager windowManager =
                (WindowManager) ms_context.getSystemService(Context.WINDOW_SERVICE);
        final int orientation = windowManager.getDefaultDisplay().getRotation();
        // Converts the display rotation constant into degrees; an unknown value falls into the
        // default case, which shares the `ROTATION_0` branch and returns 0.
        switch (orientation) {
            default:
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
    }

    /**
     * The wake lock is created once per client and reused; Android wake locks count references by
     * default, so each acquire must be paired with one `releaseWakeLock`.
     */
    synchronized void acquireWakeLock() {
        Logger.d(TAG, "[wakelock] aquireWakelock()");
        if (m_wakeLock == null) {
            final PowerManager powerManager =
                    (PowerManager) ms_context.getSystemService(Context.POWER_SERVICE);
            m_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BSVoIPClient");
        }

        if (m_wakeLock != null) {
            m_wakeLock.acquire();
            Logger.d(TAG, "[wakelock] " + m_wakeLock.toString());
        }
    }

    synchronized void releaseWakeLock() {
        Logger.d(TAG, "[wakelock] releaseWakeLock()");
        // Releasing a counted lock more times than it was acquired throws a `RuntimeException`, so
        // calls must stay paired with `acquireWakeLock`.
        if (m_wakeLock != null) {
            m_wakeLock.release();
            Logger.d(TAG, "[wakelock] " + m_wakeLock.toString());
        }
    }

    boolean hasCamera() {
        return ms_hasCamera;
    }

    boolean isNativeCallInProgress() {
        // Any state other than idle, whether ringing or off-hook, counts as a phone call in
        // progress.
        final int callState = ms_telephonyManager.getCallState();
        return (callState != TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Outer entry points into the broadcast handler take the client's monitor and do nothing when
     * the handler hasn't been created.
     */
    synchronized void updateNetworkState(boolean forceUpdate) {
        // Allow modification of NetworkReceiver context in synchronized context
        if (m_broadcastHandler != null) {
            m_broadcastHandler.updateNetworkState(forceUpdate);
        }
    }

    synchronized void updateSipRefreshRegister(int expiration) {
        if (m_broadcastHandler != null) {
            m_broadcastHandler.updateSipRefreshRegister(expiration);
        }
    }

    synchronized void updateSipFailback(int expiration) {
        if (m_broadcastHandler != null) {
            m_broadcastHandler.updateSipFailback(expiration);
        }
    }

    void onSignedIn() {
        // Registration is posted to `ms_handler`, so it runs on that thread in posting order; a
        // sign-in followed by a sign-out therefore leaves the receiver unregistered.
        ms_handler.post(new Runnable() {
            @Override
            public void run() {
                m_broadcastHandler.registerReceiver();
            }
        });
    }

    void onSignedOut() {
        ms_handler.post(new Runnable() {
            @Override
            public void run() {
                m_broadcastHandler.unregisterReceiver();
            }
        });
    }

    /**
     * Same alternating key and value layout as `handlePushNotification`, taken from the entry set;
     * a null map gives null instead of an empty array.
     */
    private String[] convertMap(Map<String, String> data) {
        String[] result = null;
        if (data != null) {
            result = new String[data.size() * 2];
            int index = 0;
            for (Map.Entry<String, String> entry : data.entrySet()) {
                result[index++] = entry.getKey();
                result[index++] = entry.getValue();
            }
        }
        return result;
    }

    /**
     * Methods from here on have no Java body; their results come straight from the native library.
     */
    public native boolean isVoIPEnabled();

    public native void setVoIPEnabled(boolean enabled);

    public native boolean callsAvailable();

    public native boolean nextCallIsEcho();

    public native void setNextCallIsEcho(boolean nextCallIsEcho);

    public native boolean isStartVideoCallMuted();

    public native void setStartVideoCallMuted(boolean startVideoCallMuted);

    public native boolean useVoIPPush();

    public native boolean getCallsOnWiFiOnly();

    public native void setCallsOnWiFiOnly(boolean callsOnWiFiOnly);

    public native int getConnectionState();

    public native boolean isCallRecordingEnabled();

    public native int getCallRecordingMode();

    public native IVoIPCall getCall(int uid);

    public native IVoIPCall[] getCalls();

    // calls

    public native IVoIPCall startCallWithUri(String number, int callType);

    public native IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall initialCall,
                                                                  URI[] uris, boolean videoEnabled);

    public native IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall initialCall,
                                                                   IVoIPCall[] calls, boolean videoEnabled);

    public native IVoIPCall callRetrieve();

    public native IVoIPCall callPark();

    public native IVoIPCall callPull();

    // certificate

    public native void setServerCertificate(byte[] serverCertificate);

    public native void setServerCertificatePassword(String password);

    // FACs

    public native String getFACNumber(String faccode);

    // SCAs

    public native boolean isSecurityClassificationEnabled();

    public native String getSecurityClassificationLevel();

    public native String getSecurityClassificationAssignedLevel();

    public native String[] getSecurityClassificationAllowedLevels();

    public native void changeSecurityClassificationLevel(String level);

    public native String getSecurityClassificationLowestLevel();

    public native void setLMAuthToken(String LMAuthToken);
}
