/*
 * Coordinates the app's SIP calls from one shared instance. It receives call events from
 * SipCallManager and speaker changes from AudioController, keeps a coarse call state, and drives
 * the call timer, ringtones, vibration, wake locks and proximity locking. It forwards updates to
 * one CallEventsListener, one CommunicationEventsListener and a list of
 * ActiveCallsUpdateListeners. init creates the instance once, and configure or
 * configureLiveMeeting must run before any call handling, because only they build voipManager,
 * sipCallManager, audioController and notificationManager. Requests for a new call, transfer or
 * conference store a ChooserMode and ask the host for a number; onNumberChosen then branches on
 * that stored mode.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrito.android.common.activity.CallItem;
import com.belrito.android.common.activity.DialogListAdapter;
import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.configuration.PreferenceManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.connection.CallConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.ICallInfoLoader;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.notification.CallNotificationManager;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.push.CallPushNotificationsManager;
import com.belrito.android.common.push.UCOneCallRegistrationIntentService;
import com.belrito.android.common.push.VMPushNotification;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.receiver.ScreenReceiver;
import com.belrito.android.receiver.ScreenStateListener;
import com.belrito.android.util.ColorProvider;
import com.belrito.android.util.ProgressDialogUtils;
import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.util.SipUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.backtrace.NativeCrashHandler;
import com.belrito.call911.Call911;
import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.android.calling.R;

/**
 * Serves two roles: configure registers it as both event listener and UI listener on
 * SipCallManager, and the host UI also calls into it. AudioController reports speakerphone changes
 * back through onSpeakerPhoneSwitched, which re-evaluates proximity.
 */
public class CallController implements SipEventsListener, AudioController.SpeakerphoneListener, ICallController, ILiveMeetingCallController {

    private static final String TAG = Log.getTagClient(CallController.class);
    /**
     * Prefixed to most log messages so call-logic entries can be filtered out of the shared tag.
     */
    private static final String SUB_TAG = "[call-business-logic] ";

    /**
     * Command ids for the transfer-type dialog rows; the dialog's click listener switches on these
     * exact values, so they must stay distinct.
     */
    private static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
    private static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;

    /**
     * Coarse call state values stored in callState. switchCallState only records them and notifies
     * nobody; startCall reads them later to choose which status to replay to a freshly attached
     * UI.
     */
    private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;
    public static final int CALLSTATUS_INCALL = 2;
    public static final int CALLSTATUS_ONHOLD = 3;
    public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;
    private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;

    /**
     * callState starts here and keeps this value until the first switchCallState, so getCallState
     * returns -1 before any call event.
     */
    private static final int CALLSTATUS_ISNT_INITIALIZED = -1;

    public static final int IN_CALL_FLAGS = 2654208;

    /**
     * Set once by init and never cleared in this class, so getInstance returns null only before
     * the first init.
     */
    private static CallController instance;

    private Context ctx;
    private boolean hasCallSecurity;
    private ScreenReceiver receiver;
    private BluetoothAdapter bluetoothAdapter;
    private ThemedAlertDialog transferDialog;

    private ICallCallbacks callCallbacks;

    private PreferenceManager preferenceManager;

    private AudioManager audioManager;
    private Vibration vibration;
    private WakeLockManager wakeLockManager;
    /**
     * Cleared by configureLiveMeeting; onCallTerminated checks it before showing the "call
     * terminated" toast on a normal hangup.
     */
    private boolean showCallTerminatedToast = true;

    private CallPushNotificationsManager pushNotificationsManager;

    private CallNotificationManager notificationManager;

    private MediaPlayer ringtoneMediaPlayer;

    /**
     * Held across the whole of startRingtoneAndVibration and stopRingtone, so the shared
     * MediaPlayer is not stopped and released while another thread is preparing or starting it.
     */
    private ReentrantLock ringtoneLock = new ReentrantLock();

    private PhoneCallStateHandler phoneCallStateHandler;

    private CallIntentHelper callIntentHelper;

    /**
     * Voicemail count last shown in a notification; written by notifyVoiceMailMessageCountChanged
     * and reset to 0 by deinit.
     */
    private int vmCount;

    /**
     * Incremented once per notifyNewMissedCall and zeroed by notifyNewMissedCallsResolved; nothing
     * else changes it.
     */
    private int newMissedCallsCount = 0;
    private AudioController audioController;

    /**
     * The ringing incoming SIP call that has not yet been answered or declined. It is set in
     * onNewIncomingCall and cleared on accept or decline; a non-null value makes the Bluetooth
     * button answer or decline instead of ending the call or toggling hold.
     */
    private Call incomingCall;

    /**
     * Keyed by call id. Entries are dropped when a call closes, when a video invite is declined,
     * and when the current call is downgraded to audio.
     */
    private SparseArray<Call> videoSessions;

    /**
     * Created with Handler's no-argument constructor, so its messages, including the incoming-call
     * timeout, run on the looper of the thread that built the controller.
     */
    private final VideoActivityHandler mHandler = new VideoActivityHandler();

    private boolean isVideoLicensed;
    private boolean isUvsVideoLicensed;
    private boolean isAudioLicensed;
    private boolean isUvsAudioLicensed;
    /**
     * True from addVideo until onVideoInviteAnswered or onClearVideoInvite; while set, canAddVideo
     * returns false so a second upgrade cannot start.
     */
    private boolean isAddingVideo = false;
    /**
     * These four feature flags are copied from the parsed configuration in updateConfiguration.
     * They are only refreshed when a configuration exists, so an empty or unparseable XML leaves
     * their previous values.
     */
    private boolean isTransferEnabled;
    private boolean isCircuitSwitchEnabled;
    private boolean isConferenceEnabled;
    private boolean isTestCallsAddRemoveVideoEnabled;
    /**
     * Set by mergeCalls when video must be removed from the current call before it can join an
     * audio conference. onVideoInviteAnswered with accepted false then completes the merge, and
     * closeCalling clears the flag.
     */
    private boolean isWaitingForMerge;
    private boolean isTablet;

    private XsiRequestManager xsiRequestManager;

    /**
     * The pending number request. The request* methods set it before asking the host for a number,
     * and each onNumberChosen* handler resets it once the number has been used.
     */
    private ChooserMode mode = new ChooserMode();
    private boolean isDebuggable;

    private ColorProvider colorProvider;

    /**
     * Foreground flag used by handleProximity; it is set through handleProximity(boolean) and
     * cleared by notifyApplicationOnBackground.
     */
    private boolean isOnForeground = false;
    /**
     * At most one delayed proximity check is kept; a new one cancels the previous one before it
     * starts.
     */
    private ProximityThread proximityThread = null;

    private VoIPManager voipManager;
    private SecurityClassificationManager securityClassificationManager;
    private boolean ignoreRemoteOffice;
    private SipCallManager sipCallManager;
    private SipConnectionManager sipConnectionManager;
    private XsiCallManager xsiCallManager;
    /**
     * True between onStartHandover and onHandoverCompleted. It blocks canAddVideo and is passed
     * negated to onCallStatusIncall in onCallEstablished.
     */
    private boolean isHandover = false;

    private boolean useExternalDialpadImpementationForPhone;

    /**
     * Routes native log messages into Log by numeric level: 2 verbose, 3 debug, 4 info, 6 error.
     * Any other level, including 5, is logged as debug. setLoggingInfo adds or removes this
     * adapter.
     */
    private Logger.LogAdapter nativeLogger = new Logger.LogAdapter() {

        @Override
        public void onLog(int logLevel, String tag, String msg) {

            String log = tag + " " + msg;
            switch (logLevel) {
            case 2: // verbose
                Log.v("native", log);
                break;
            case 3: // debug
                Log.d("native", log);
                break;
            case 4: // info
                Log.i("native", log);
                break;
            case 6: // error
                Log.e("native", log);
                break;
            default:
                Log.d("native", log);
            }

        }
    };

    /**
     * Builds only the parts that do not depend on configuration and registers the screen and
     * phone-state receivers on ctx. phoneCallStateHandler is built before xsiCallManager because
     * the XSI manager takes it as an argument.
     */
    private CallController(Context ctx, ICallCallbacks callCallbacks) {
        this.ctx = ctx;
        this.callCallbacks = callCallbacks;
        // True when the FLAG_DEBUGGABLE bit is set in the application flags, that is, for
        // debuggable builds.
        isDebuggable = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        receiver = ScreenReceiver.getInstance();
        receiver.register(ctx);
        preferenceManager = new PreferenceManager(ctx);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        wakeLockManager = new WakeLockManager(ctx);

        callTonePlayer = new CallTonePlayer(ctx);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        vibration = new Vibration(ctx);
        securityClassificationManager = new SecurityClassificationManager();
        pushNotificationsManager = new CallPushNotificationsManager();

        phoneCallStateHandler = new PhoneCallStateHandler(ctx);
        // Subscribes phoneCallStateHandler to system phone-state broadcasts, so native cellular
        // calls can be detected through isNativeCallInProgress.
        ctx.registerReceiver(phoneCallStateHandler, new IntentFilter(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);

        videoSessions = new SparseArray<Call>();
    }

    /**
     * Lazy singleton: only the first call's ctx and callbacks are used, and later calls return the
     * existing instance unchanged.
     */
    static CallController init(Context ctx, ICallCallbacks callCallbacks){
        if (instance == null) {
            instance = new CallController(ctx, callCallbacks);
        }
        return instance;
    }

    /**
     * Order matters here. Logging is set up first, and FIPS mode is enabled before anything native
     * starts. If FIPS is required but cannot be enabled, the method records the failure and
     * returns before voipManager, sipCallManager, audioController and the notification manager
     * exist, so call methods that use them cannot be called afterwards.
     */
    @Override
    public void configure(String configXml, boolean isVideoLicensed, boolean isUvsVideoLicensed, boolean isAudioLicensed, boolean isUvsAudioLicensed, boolean useExternalDialpadImpementationForPhone,
                          boolean ignoreRemoteOffice, ICallInfoLoader callInfoLoader, XsiRequestManager xsiRequestManager, Class<?> activity) {

        handleLogging(null);

        boolean needFips = callCallbacks.isFipsEnabled();
        boolean result = VoIPFactory.enableFIPS(needFips);

        if (needFips && !result){
            CallingModule.setFipsLoaded(false);
            return;
        }
        CallingModule.setFipsLoaded(true);

        // A failed native environment setup is only logged; configuration continues with the
        // remaining steps.
        try {
            VoIPFactory.initEnvironment(ctx);
        } catch (Exception e) {
            Log.e(TAG, "Failed to init voip enviroment", e);
        }


        voipManager = new VoIPManager();
        XsiManager.debugHelper();
        Call911.debugHelper();

        // Loads the SQLCipher native libraries before any encrypted database is opened.
        net.sqlcipher.database.SQLiteDatabase.loadLibs(ctx);

        // Parses the configuration XML and license flags first, because the feature checks used
        // later read config and these flags.
        updateConfiguration(configXml, isVideoLicensed, isUvsVideoLicensed, isAudioLicensed, isUvsAudioLicensed);
        this.useExternalDialpadImpementationForPhone = useExternalDialpadImpementationForPhone;
        this.ignoreRemoteOffice = ignoreRemoteOffice;

        Configuration config = ctx.getResources().getConfiguration();
        String formFactor = callCallbacks.getFormFactor();
        // The host's form factor ("phone" or "tablet", case-insensitive) overrides detection. Any
        // other value falls back to the screen size class, where LARGE or XLARGE means tablet; for
        // example, a NORMAL-size screen with no override counts as a phone.
        if("phone".equalsIgnoreCase(formFactor)){
            isTablet = false;
        }
        else if("tablet".equalsIgnoreCase(formFactor)){
            isTablet = true;
        }
        else {
            isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        if (isTablet) {
            Log.d(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            Log.d(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }

        this.xsiRequestManager = xsiRequestManager;
        // The construction order follows the dependencies: SipCallManager needs voipManager and
        // phoneCallStateHandler, and AudioController needs the SipCallManager built just before
        // it.
        sipConnectionManager = new SipConnectionManager(ctx, configXml);
        notificationManager = new CallNotificationManager(ctx, this, activity);
        callIntentHelper = new CallIntentHelper(ctx, activity);
        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setUIListener(this);
        audioController = new AudioController(ctx, sipCallManager, audioManager, this);
    }

    /**
     * Live-meeting variant of configure. It uses the same FIPS and native setup but parses no
     * configuration XML, so config and the license flags keep whatever values they had. The form
     * factor comes only from the screen size, the custom name goes into the log header, and the
     * "call terminated" toast is switched off.
     */
    @Override
    public void configureLiveMeeting(ICallInfoLoader callInfoLoader, Class<?> activity, String customApplicationName) {

        handleLogging(customApplicationName);

        boolean needFips = callCallbacks.isFipsEnabled();
        boolean result = VoIPFactory.enableFIPS(needFips);

        if (needFips && !result){
            CallingModule.setFipsLoaded(false);
            return;
        }
        CallingModule.setFipsLoaded(true);

        try {
            VoIPFactory.initEnvironment(ctx);
        } catch (Exception e) {
            Log.e(TAG, "Failed to init voip enviroment", e);
        }

        voipManager = new VoIPManager();
        XsiManager.debugHelper();
        Call911.debugHelper();

        net.sqlcipher.database.SQLiteDatabase.loadLibs(ctx);

        Configuration config = ctx.getResources().getConfiguration();
        isTablet = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            Log.d(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            Log.d(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }

        // Passes a null configuration; in this mode startVoIPCall later supplies the XML through
        // initSIP.
        sipConnectionManager = new SipConnectionManager(ctx, null);
        notificationManager = new CallNotificationManager(ctx, this, activity);
        callIntentHelper = new CallIntentHelper(ctx, activity);
        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setUIListener(this);
        audioController = new AudioController(ctx, sipCallManager, audioManager, this);
        showCallTerminatedToast = false;
    }

    /**
     * Resets per-session data. Afterwards getUCConfiguration returns a default configuration and
     * xsiCallManager is null, so setCommunicationEventsListener, hasBackgroundXsiCalls and
     * startRingtoneAndVibration need recreateXsiManagers first or they throw a
     * NullPointerException.
     */
    @Override
    public void deinit() {
        vmCount = 0;
        if (null != xsiCallManager) {
            xsiCallManager.clearXsiCallLogic();
            xsiCallManager = null;
        }
        callSettingsData = null;
        config = null;
    }

    /**
     * Copies the raw sip_tls_cert resource into memory in 10 KB chunks until read reports no more
     * bytes. certBytes is only assigned after the whole stream is read, so any exception makes the
     * method return null.
     */
    public byte[] getServerCertificate() {
        byte[] certBytes = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = ctx.getResources().openRawResource(R.raw.sip_tls_cert);
            byte[] buff = new byte[10240];
            int i = Integer.MAX_VALUE;

            while ((i = is.read(buff, 0, buff.length)) > 0) {
                baos.write(buff, 0, i);
            }
            is.close();

            certBytes = baos.toByteArray();
            baos.close();
            return certBytes;
        } catch (Exception e) {
            Log.e(TAG, "Server Certificate could not be loaded", e);
            return certBytes;
        }
    }

    /**
     * Normalizes a missing host password to an empty string so callers never receive null.
     */
    public String getServerCertificatePassword(){
        String password = callCallbacks.getServerCertificatePassword();
        return (password == null) ? "" : password;
    }

    /**
     * Asks the registration intent service to register the call push token. unregisterPushToken
     * below sends the same service the unregister action instead.
     */
    @Override
    public void refreshPushToken() {
        Intent intentCall = new Intent(ctx, UCOneCallRegistrationIntentService.class);
        intentCall.setAction("action_register_call");
        ctx.startService(intentCall);
    }

    @Override
    public void unregisterPushToken() {
        Intent unregisterIntent = new Intent(ctx, UCOneCallRegistrationIntentService.class);
        unregisterIntent.setAction("action_unregister_call");
        ctx.startService(unregisterIntent);
    }

    public static CallController getInstance() {
        return instance;
    }

    /**
     * If the host disables logs, all five logging preferences are forced off before they are read,
     * so the check below always takes the disabled branch. If the package lookup fails,
     * versionName stays empty, the application name is not set, and the native logging and crash
     * handler are still initialized.
     */
    private void handleLogging(@Nullable String customName) {

        if (callCallbacks.areLogsDisabled()) {
            CallSharedPreferences.setLoggingEnabled(false);
            CallSharedPreferences.setPacketLoggingEnabled(false);
            CallSharedPreferences.setLogWritingEnabled(false);
            CallSharedPreferences.setCrashReportingEnabled(false);
            CallSharedPreferences.setCallQualityInfoEnabled(false);
        }

        String versionName = "";

        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // With no custom name, the application's label resource is used as the name written to
            // the log header.
            Log.setApplicationName(customName == null ? ctx.getString(ctx.getApplicationInfo().labelRes) : customName, versionName, VoIPFactory.getVersion());
        } catch (PackageManager.NameNotFoundException e) {

        }

        initNativeLogging();

        final boolean isEnabled = CallSharedPreferences.isLoggingEnabled();

        if (isEnabled) {
            // The logs directory and version are passed to the crash handler only when logging is
            // on; otherwise empty strings are passed.
            setLoggingInfo(true, CallSharedPreferences.isLogWritingEnabled(), Log.getLogsDirectory().getAbsolutePath(), versionName);
        } else {
            setLoggingInfo(false, false, "", "");
        }
    }

    /**
     * The core logger is initialized before the backtrace handlers are installed.
     */
    private void initNativeLogging() {
        Logger.initLogging();
        com.belrito.core.BacktraceV4.Init();
        com.belrito.core.BacktraceV5Plus.Init();
    }

    @Override
    public void setLoggingInfo(boolean isLoggingEnabled, boolean isWritingEnabled, String logsDirectory, String versionName) {

        if (isLoggingEnabled) {
            Log.enableLogging();
            com.belrito.core.Logger.addAdapter(nativeLogger);
        } else {
            com.belrito.core.Logger.removeAdapter(nativeLogger);
            Log.disableLogging();
        }

        if (isWritingEnabled) {
            Log.enableWriteToFile();
        } else {
            Log.disableWriteToFile();
        }

        NativeCrashHandler.initCrashHandler(isLoggingEnabled, isWritingEnabled, logsDirectory, versionName);
    }

    public Context getContext() {
        return ctx;
    }

    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    /**
     * Parsed configuration. It is null until updateConfiguration parses a non-empty XML, and goes
     * back to null on a parse failure or deinit.
     */
    private UCConfiguration config;

    /**
     * Never returns null. When nothing is parsed it builds a new default UCConfiguration on each
     * call and does not cache it, so settings written to that default are lost.
     */
    public UCConfiguration getUCConfiguration() {
        if (null == config) {
            return new UCConfiguration();
        }
        return config;
    }

    public SecurityClassificationManager getSecurityClassificationManager() {
        return securityClassificationManager;
    }

    @Override
    public boolean onNewPushNotification(HashMap<String, String> data) {
        return pushNotificationsManager.onNewPushNotification(data);
    }

    private XsiManager xsiManager;

    /**
     * Creates the XSI manager lazily with double-checked locking on the class object. If the
     * constructor throws, the exception reaches the caller and the field stays null, so the next
     * call tries again.
     */
    public XsiManager getXsiManager() throws Exception{

        if(null == xsiManager) {
            synchronized(CallController.class) {
                if (null == xsiManager) {
                    xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
                }
            }
        }

        return xsiManager;
    }

    /**
     * Detaches the manager under the lock first, so a concurrent getXsiManager builds a new one.
     * The old instance is logged out, and release happens only inside the logout callback,
     * whatever status the logout returns.
     */
    public void clearXsiManager() {

        synchronized(CallController.class) {
            if ( null != xsiManager) {

                final XsiManager xsiManagerVar = xsiManager;
                xsiManager = null;

                xsiManagerVar.jLogout(new IResultCallback() {

                    @Override
                    public void onRequestFinished(final int i_status, final Variant i_result, final int i_httpStatusCode, final Map<String, String> i_httpResponseHeaders) {
                        xsiManagerVar.release();
                    }
                });
            }
        }
    }

    /**
     * Any exception from creating the new manager is swallowed; xsiManager then stays null until a
     * later getXsiManager succeeds.
     */
    public void recreateXsiManager() {
        clearXsiManager();

        try{
            getXsiManager();
        } catch (Exception e) {

        }
    }

    public PhoneCallStateHandler getPhoneCallStateHandler() {
        return phoneCallStateHandler;
    }

    public void notifyNewMissedCall() {
        newMissedCallsCount++;
    }

    public void notifyNewMissedCallsResolved() {
        newMissedCallsCount = 0;
    }

    @Override
    public int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    @Override
    public int getVMCount() {
        return vmCount;
    }

    /**
     * A positive count is shown only when a voicemail center number is configured, and the
     * notification is reposted only when the count changes: 3 followed by 3 does nothing the
     * second time. A zero count or a missing number resets the count to 0 and cancels the
     * notification.
     */
    public void notifyVoiceMailMessageCountChanged(int vmMessages) {
        if (vmMessages > 0 && !TextUtils.isEmpty(getUCConfiguration().getVoicemailCenterNumber())) {
            if (vmCount != vmMessages) {
                vmCount = vmMessages;
                notificationManager.showVoicemailNotification(vmMessages);
            }
        } else {
            vmCount = 0;
            notificationManager.cancelVoicemailNotification();
        }
    }

    @Override
    public CallNotificationManager getAppNotificationManager() {
        return notificationManager;
    }

    @Override
    public SipConnectionManager getSipConnectionManager() {
        return sipConnectionManager;
    }

    public void onPNRegisterFailed() {
        sipConnectionManager.onPNRegisterFailed();
    }

    public void onPNRegisterSuccesfull() {
        sipConnectionManager.onPNRegisterSuccesfull();
    }

    /**
     * Last call-settings response. getCallSettingsData fills it, checkVoiceMail needs it for the
     * voicemail license check, and storeRestoreInfo saves it with the configuration.
     */
    private CallSettingsData callSettingsData = null;

    @Override
    public CallSettingsData getCallSettingsData() throws XsiException {
        callSettingsData = xsiRequestManager.getCallSettingsSupportedServicesRequest();
        callCallbacks.storeCallSettings(callSettingsData);
        return callSettingsData;
    }

    @Override
    public CallSettingsData getCachedCallSettingsData() {
        return callSettingsData;
    }

    /**
     * Both conditions are needed: push notifications enabled in the configuration, and the
     * connection manager reporting a push connection.
     */
    public boolean arePNConnected() {
        return getUCConfiguration().arePushNotificationsEnabled() && sipConnectionManager.arePNConnected();
    }

    public XsiRequestManager getXsiRequestManager() {
        return xsiRequestManager;
    }

    @Override
    public boolean isNativeCallInProgress() {
        return phoneCallStateHandler.isPhoneCallInProgress();
    }

    @Override
    public void addNativeCallListener(TelephonyStateListener listener) {
        phoneCallStateHandler.addListener(listener);
    }

    @Override
    public void setRejectOnNativeCallAnswered() {
        sipCallManager.setRejectOnNativeCallAnswered();
    }

    public boolean canCallEmergencyNumbers() {
        return phoneCallStateHandler.canCallEmergencyNumbers();
    }

    public void removePhoneStateListener(TelephonyStateListener listener) {
        phoneCallStateHandler.removeListener(listener);
    }

    public CallIntentHelper getCallIntentHelper() {
        return callIntentHelper;
    }

    public XsiCallManager getXsiCallManager() {
        return xsiCallManager;
    }

    /**
     * Swaps in the new request manager, then replaces the XSI call manager under the
     * XsiCallManager class lock after clearing the old one's logic. The XsiManager held by
     * getXsiManager is a separate object and is not touched here.
     */
    @Override
    public void recreateXsiManagers(@NonNull XsiRequestManager xsiRequestManager) {

        this.xsiRequestManager = xsiRequestManager;

        synchronized(XsiCallManager.class) {
            if (null != xsiCallManager) {
                xsiCallManager.clearXsiCallLogic();
            }

            xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
        }
    }

    public String getFacPNRetrieve() {
        return voipManager.getFacPNRetrieve();
    }

    public String getFacCallPull() {
        return voipManager.getFacCallPull();
    }

    public String getFacCallPark() {
        return voipManager.getFacCallPark();
    }

    public String getFacCallRetrieve() {
        return voipManager.getFacCallRetrieve();
    }

    public String getCurrentUsername() {
        return xsiRequestManager.getUsername();
    }

    public String getCurrentPassword() {
        return xsiRequestManager.getPassword();
    }

    public boolean isUsingToken() {
        return xsiRequestManager.isUsingToken();
    }

    public String getCurrentDomain() {
        return xsiRequestManager.getDomain();
    }

    public String getCurrentActionsPath() {
        return xsiRequestManager.getActionsPath();
    }

    public boolean useExternalDialpadImpementationForPhone() {
        return useExternalDialpadImpementationForPhone;
    }

    public boolean ignoreRemoteOffice() {
        return ignoreRemoteOffice;
    }

    @Override
    public boolean isTablet() {
        return isTablet;
    }

    /**
     * Three conditions must hold: audio is enabled; VoIP mode is either not configured or
     * activated by the user; and on cellular, VoIP over cellular is neither "always-off" nor
     * "user-control" with the user's toggle off. For example, with "user-control" and the toggle
     * off, SIP is active on Wi-Fi but not on cellular.
     */
    @Override
    public boolean isSipActive() {
        UCConfiguration ucConfig = getUCConfiguration();
        boolean voipModeActive = !ucConfig.isVoipModeEnabled() || CallSharedPreferences.isVoipModeActive();
        boolean voipOverCellularUserDisabled = "user-control".equals(ucConfig.getVoipOverCellularState()) && !CallSharedPreferences.isVoipOverCellularEnabled();
        boolean voipOverCelluarConfigDisabled = "always-off".equals(ucConfig.getVoipOverCellularState());
        boolean b = isAudioEnabled() && voipModeActive && ((sipConnectionManager.isCellularNetwork() && (voipOverCelluarConfigDisabled || voipOverCellularUserDisabled)) ? false : true);
        return b;
    }

    /**
     * Warns only on a cellular network when the configuration asks for "always-on-warn"; the other
     * cellular states never warn.
     */
    public boolean shouldShowVoipCallWarning() {
        return sipConnectionManager.isCellularNetwork() && "always-on-warn".equals(getUCConfiguration().getVoipOverCellularState());
    }

    /**
     * Requires both the licensed, configured audio feature and a live SIP connection in
     * voipManager.
     */
    @Override
    public boolean isSipConnected() {
        return isAudioEnabled() && voipManager.isSipConnected();
    }


    public VoIPManager getVoipManager() {
        return voipManager;
    }

    /**
     * Video needs a license, camera and audio permissions, the configuration flag, SIP credentials
     * and at least one camera. Camera.getNumberOfCameras returns 0 on devices without a camera.
     */
    @Override
    public boolean isVideoEnabled() {
        final UCConfiguration config = getUCConfiguration();
        return isVideoLicensed && PermissionManager.hasVideoCallPermissions() && config != null && config.isVideoEnabled() && config.hasSipCredentials()
                && Camera.getNumberOfCameras() > 0;
    }

    /**
     * Adds a "UVS" room type (case-insensitive) and a separate UVS video license on top of the
     * basic video check.
     */
    @Override
    public boolean isUvsVideoEnabled() {
        final UCConfiguration config = getUCConfiguration();
        return isVideoEnabled() && config != null && "UVS".equalsIgnoreCase(config.getMyRoomType()) && isUvsVideoLicensed;
    }

    /**
     * Audio needs the configuration flag, SIP credentials and an audio license; isUvsAudioEnabled
     * below adds the UVS room type and UVS audio license in the same way.
     */
    @Override
    public boolean isAudioEnabled() {
        UCConfiguration config = getUCConfiguration();
        return config != null && config.isAudioEnabled() && config.hasSipCredentials() && isAudioLicensed;
    }

    @Override
    public boolean isUvsAudioEnabled() {
        final UCConfiguration config = getUCConfiguration();
        return isAudioEnabled() && config != null && "UVS".equalsIgnoreCase(config.getMyRoomType()) && isUvsAudioLicensed;
    }

    @Override
    public void addScreenstateListener(ScreenStateListener listener) {
        receiver.addScreenStateListener(listener);
    }

    @Override
    public void removeScreenstateListener(ScreenStateListener listener) {
        receiver.removeScreenstateListener(listener);
    }

    @Override
    public boolean isScreenOff() {
        return receiver.isScreenOff();
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth, so a null
     * adapter means no hardware.
     */
    public boolean hasBluetoothHardware() {
        return bluetoothAdapter != null;

    }

    /**
     * Only one call-events listener is kept; setting a new one replaces the previous one.
     */
    @Override
    public void setCallEventsListener(CallEventsListener callEventsListener) {
        Log.d(TAG, SUB_TAG + "setCallEventsListener: " + callEventsListener);
        this.callEventsListener = callEventsListener;
        if (this.callEventsListener != null) {

        }

    }

    @Override
    public void removeCallEventsListener(CallEventsListener callEventsListener) {
        Log.d(TAG, SUB_TAG + "removeCallEventsListener: " + callEventsListener);

        // Clears the field only when the same instance is passed, so a late remove from an old
        // screen does not drop a listener that a newer screen has registered.
        if (this.callEventsListener != null && this.callEventsListener == callEventsListener) {
            this.callEventsListener = null;
        }

    }

    /**
     * Duplicates are ignored. Because the list is copy-on-write, listeners may add or remove
     * themselves while a notification loop is running, without a ConcurrentModificationException.
     */
    public void addActiveCallsUpdateListener(ActiveCallsUpdateListener activeCallsUpdateListener) {
        Log.d(TAG, SUB_TAG + "setActiveCallsUpdateListener: " + activeCallsUpdateListener);
        if (!activeCallsUpdateListeners.contains(activeCallsUpdateListener)) {
            activeCallsUpdateListeners.add(activeCallsUpdateListener);
        }
    }

    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener activeCallsUpdateListener) {
        Log.d(TAG, SUB_TAG + "removeActiveCallsUpdateListener: " + activeCallsUpdateListener);
        activeCallsUpdateListeners.remove(activeCallsUpdateListener);
    }

    private CallEventsListener callEventsListener;

    private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners = new CopyOnWriteArrayList<ActiveCallsUpdateListener>();

    private void notifyUpdateCurrentCalls() {
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }

    private CommunicationEventsListener communicationEventsListener;

    /**
     * Also forwards the listener to xsiCallManager, so this must not be called after deinit until
     * recreateXsiManagers has run.
     */
    @Override
    public void setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        Log.d(TAG, SUB_TAG + "setCommunicationEventsListener: " + communicationEventsListener);
        this.communicationEventsListener = communicationEventsListener;
        xsiCallManager.setCommunicationEventsListener(communicationEventsListener);
    }

    @Override
    public void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        Log.d(TAG, SUB_TAG + "removeCommunicationEventsListener: " + communicationEventsListener);
        if (this.communicationEventsListener != null && this.communicationEventsListener == communicationEventsListener) {
            this.communicationEventsListener = null;
        }
        xsiCallManager.removeCommunicationEventsListener(communicationEventsListener);
    }

    /**
     * An empty or unparseable XML leaves config null, but the four license flags are stored either
     * way. The feature flags are refreshed only when a configuration was parsed.
     */
    @Override
    public void updateConfiguration(String configXml, boolean isVideoLicensed, boolean isUvsVideoLicensed, boolean isAudioLicensed, boolean isUvsAudioLicensed) {
        Log.d(TAG, SUB_TAG + "updateConfiguration()");

        if (TextUtils.isEmpty(configXml)) {
            config = null;
        } else {
            try {
                config = UCConfigurationParser.loadConfigFromString(configXml);
            } catch (IOException e) {
                Log.e(TAG, "config can't be parsed", e);
                config = null;
            }
        }

        this.isAudioLicensed = isAudioLicensed;
        this.isVideoLicensed = isVideoLicensed;
        this.isUvsVideoLicensed = isUvsVideoLicensed;
        this.isUvsAudioLicensed = isUvsAudioLicensed;

        if (hasUCConfiguration()) {
            isConferenceEnabled = config.isConferenceEnabled();
            isTransferEnabled = config.isTransferEnabled();
            isCircuitSwitchEnabled = config.isTransferToCircuitSwitchEnabled();
            isTestCallsAddRemoveVideoEnabled = config.isTestCallsAddRemoveVideoEnabled();
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so cancelCallTimer drops it and
     * initCallTimer creates a new one when needed.
     */
    private Timer callTimer = new Timer();

    private CallTimerTask callTimerTask;
    /**
     * Called on every timer tick. It forwards the formatted duration both to the UI listener and
     * to the host for the current call.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {

        @Override
        public void onTimeChanged(String timeStr) {
            if (callEventsListener != null) {
                callEventsListener.onTimeChanged(timeStr);
            }

            Call pCall = getCurrentCall();
            if (pCall != null && callCallbacks != null) {
                callCallbacks.onCurrentCallDurationChanged(pCall, timeStr);
            }

        }
    };

    /**
     * The first call schedules the tick task every 1000 ms, starting immediately, from the task's
     * own initial count. Later calls, for example after a swap, resynchronize the counter with the
     * call's start time: a call that started 65,000 ms ago gets a count of 65.
     */
    private void initCallTimer(Call call) {
        if (callTimer == null) {
            callTimer = new Timer();
        }
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimer.schedule(callTimerTask, 0, 1000);
        } else {
            Date now = new Date();
            Date callStartTime = call.getStartTime();
            if (callStartTime != null) {
                int newCount = (int) (now.getTime() - callStartTime.getTime()) / 1000;
                callTimerTask.resetCurrentCount(newCount);
            }
        }
    }

    /**
     * Cancels both objects and sets them to null so the next initCallTimer starts fresh.
     * Exceptions from cancel are ignored.
     */
    private void cancelCallTimer() {
        if (callTimer != null) {
            try {
                callTimer.cancel();
                callTimer = null;
            } catch (Exception e) {

            }
        }

        if (callTimerTask != null) {
            try {
                callTimerTask.cancel();
                callTimerTask = null;
            } catch (Exception e) {

            }
        }
    }

    /**
     * Holds a partial wake lock while any SIP call exists and releases all wake locks otherwise.
     */
    private void handleWakeLock() {
        if (sipCallManager.isCurrentlyCalling()) {
            wakeLockManager.requestPartialWakeLock();
        } else {
            wakeLockManager.releaseWakeLocks();
        }

    }

    /**
     * Marks the app as backgrounded and schedules a proximity re-check one second later on a
     * ProximityThread, replacing any check that is still pending.
     */
    @Override
    public void notifyApplicationOnBackground() {
        isOnForeground = false;
        cancelProximityThread();
        proximityThread = new ProximityThread();
        proximityThread.start();
    }

    private void cancelProximityThread() {
        if (proximityThread != null) {
            proximityThread.cancel();
            proximityThread = null;
        }
    }

    /**
     * Records the foreground state and applies it at once.
     */
    public void handleProximity(boolean isOnForeground) {
        this.isOnForeground = isOnForeground;
        handleProximity();
    }

    /**
     * Does nothing while the screen is off, leaving the current proximity lock as it is. Otherwise
     * it cancels any pending delayed check and holds the proximity lock only for an active call on
     * a phone in the foreground with audio on the earpiece, meaning no speaker, Bluetooth or wired
     * headset. In every other case the lock is released.
     */
    private void handleProximity() {
        if (!isScreenOff()) {
            cancelProximityThread();
            boolean isOnHandset = !getSpeakerOn() && !isAudioThroughBluetooth() && !audioManager.isWiredHeadsetOn();

            if (
            /* a call has to be running */
            sipCallManager.isCurrentlyCalling() &&
            /* application should be on the screen */
            isOnForeground &&
            /* only mobiles */
                    !isTablet() &&
                    /*
                     * audio sink is the handset and not the speaker or bluetooth or headset
                     */
                    isOnHandset) {
                wakeLockManager.acquireProximityWakeLock();
            } else {
                wakeLockManager.releaseProximityWakeLock();
            }
        }

    }

    /**
     * Recording operates on the current call's id; with no current call this method and the three
     * that follow do nothing.
     */
    public void startCallRecording() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.startCallRecording(call.getId());
        }
    }

    public void stopCallRecording() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.stopCallRecording(call.getId());
        }
    }

    public void pauseCallRecording() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.pauseCallRecording(call.getId());
        }
    }

    public void resumeCallRecording() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.resumeCallRecording(call.getId());
        }
    }

    public void notifyRingSplash() {
        notificationManager.showRingSplashNotification();
    }

    @Override
    public boolean isCurrentCall(int callId) {
        Call currentCall = getCurrentCall();
        // Compares call objects by reference, so an id that does not resolve to the current call
        // object returns false.
        return currentCall != null && getCall(callId) == currentCall;
    }

    @Override
    public boolean isCurrentlyCalling() {
        return sipCallManager.isCurrentlyCalling();
    }

    @Override
    public boolean isTestCall(String number) {
        return sipCallManager.isTestCall(number);
    }

    public boolean hasTransferTalkFirstCalls() {
        return sipCallManager.hasTransferTalkFirstCalls();
    }

    @Override
    public boolean hasBackgroundCalls() {
        return sipCallManager.hasBackgroundCalls();
    }

    @Override
    public boolean hasBackgroundXsiCalls() {
        return xsiCallManager.hasBackgroundCall();
    }

    /**
     * Returns the first background SIP call, or null when there is none.
     */
    public Call getBackgroundCall() {
		/*
		 * Has to be from sip
		 */
        return sipCallManager.hasBackgroundCalls() ? sipCallManager.getBackgroundCalls().get(0) : null;
    }

    @Override
    public Call getCurrentCall() {
        return sipCallManager.getCurrentCall();
    }

    @Override
    public Call getCall(int id) {
        return sipCallManager.getCall(id);
    }

    @Override
    public void sendDTMF(char character) {
        sipCallManager.sendDTMF(character);
    }

    @Override
    public boolean hasNetworkConnectivity() {
        return getSipConnectionManager().hasNetworkConnectivity();
    }

    /**
     * Forces all license flags on and loads the given configuration. Failed checks show a toast
     * and stop: permissions, then SIP active. If SIP is not connected, it registers a listener
     * that sets the token and video mute and places the call after login completes, and then
     * starts SIP. Otherwise it places the call at once. The call is always placed on a separate
     * thread.
     */
    @Override
    public void startVoIPCall(String configXml, final String sipUri, final String token, final boolean muteVideo) {
        updateConfiguration(configXml, true, true, true, true);

        if (!PermissionManager.hasVideoCallPermissions()) {
            final String modules = ctx.getString(R.string.permission_group_camera) + ", " + ctx.getString(R.string.permission_group_audio);
            BackgroundToast.show(ctx, String.format(ctx.getString(R.string.permission_error), modules));
        } else if (!isSipActive()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.voip_over_celluar_disabled));

        } else if (!isSipConnected()) {

            sipConnectionManager.addCallConnectionListener(new CallConnectionListener() {

                @Override
                public void onSipLoginCompleted() {
                    voipManager.setLMAuthToken(token);
                    voipManager.setInitialMuteVideo(muteVideo);
                    // Checks the connection again after login, because login can complete without
                    // a usable connection; in that case a "connection lost" toast is shown
                    // instead.
                    if (isSipConnected()) {
                        new Thread("VoIPLiveMeetingCallThread") {
                            @Override
                            public void run() {
                                // Places an outgoing video call and uses the target URI as its
                                // display value as well.
                                getSipCallManager().onOutgoingCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
                            }
                        }.start();
                    } else {
                        BackgroundToast.show(ctx, ctx.getString(R.string.connectionlost));
                    }

                }

                @Override
                public void onSipQuickLoginCompleted() {

                }

                @Override
                public void onSipLogoutCompleted() {

                }

                @Override
                public void onCallFunctionalityAvailable() {

                }

                @Override
                public void onCallFunctionalityUnavailable() {

                }
            });
            sipConnectionManager.initSIP(configXml);
        } else {
            new Thread("VoIPLiveMeetingCallThread") {
                @Override
                public void run() {
                    voipManager.setLMAuthToken(token);
                    voipManager.setInitialMuteVideo(muteVideo);
                    getSipCallManager().onOutgoingCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
                }
            }.start();
        }

    }

    @Override
    public void muteVideo(boolean state) {
        Call pCurrentCall = getCurrentCall();
        if (pCurrentCall != null) {
            voipManager.muteVideo(pCurrentCall.getId(), state);
        }
    }

    /**
     * Stops vibration and, if a call is ringing, answers it with audio only. The 120-second
     * timeout is removed so the handler cannot decline the call later, and incomingCall is
     * cleared. With no ringing call only the vibration is stopped; acceptIncomingVideoCall below
     * works the same way with video.
     */
    public void acceptIncomingAudioCall() {
        Log.d(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
        vibration.cancelVibrate();
        if (incomingCall != null) {
            sipCallManager.acceptIncomingAudioCall(incomingCall.getId());
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
            incomingCall = null;
        }
    }

    public void acceptIncomingVideoCall() {
        Log.d(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
        vibration.cancelVibrate();
        if (incomingCall != null) {
            sipCallManager.acceptIncomingVideoCall(incomingCall.getId());
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
            incomingCall = null;
        }

    }

    /**
     * Unlike the incoming-call accept methods, this one does not check incomingCall; it acts on
     * the given background call id and always clears the pending incoming call and its timeout.
     */
    public void acceptWaitingCall(boolean isVideo, int backgroundCallId) {
        Log.d(TAG, SUB_TAG + "acceptWaitingCall() " + backgroundCallId);
        vibration.cancelVibrate();
        sipCallManager.acceptWaitingCall(isVideo, backgroundCallId);
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        incomingCall = null;
    }

    /**
     * Runs when the user declines and also from the 120-second timeout handler. It rejects the
     * call, stops vibration, removes the timeout, closes the call as type 1 (rejected) and tells
     * every active-calls listener about it. With no pending incoming call it does nothing.
     */
    public void declineIncomingCall() {
        Log.d(TAG, SUB_TAG + "declineIncomingCall()");
        if (incomingCall != null) {
            sipCallManager.rejectCall(incomingCall.getId());
            vibration.cancelVibrate();
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
            // type 1: rejected
            closeCalling(incomingCall.getId(), 1);
            incomingCall = null;

            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onIncomingCallTerminated();
                activeCallsUpdateListener.updateCurrentCalls();
            }
        }
    }

    /**
     * Runs on a worker thread: adds the given calls to the existing conference, then swaps to the
     * conference so it becomes the current call. Without a conference call nothing happens.
     */
    private void startAddParticipantWithCallsOnBackground(final int[] callIds) {
        Log.d(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");
        final Call confCall = sipCallManager.getConfCall();
        if (confCall != null) {
            new Thread() {
                @Override
                public void run() {
                    sipCallManager.addConfParticipantWithCalls(callIds);
                    sipCallManager.swapCall(confCall);
                }
            }.start();
        }
    }

    /**
     * Normalizes the number into a contact identity and creates a new conference with it on a
     * worker thread, using the UVS audio setting.
     */
    private void startConferenceOnBackground(final String number) {
        new Thread() {
            @Override
            public void run() {
                ContactInfo part = new ContactInfo();
                part.setNumber(SipUtils.getContactIndenty(number));
                sipCallManager.createConference(part, isUvsAudioEnabled());
            }
        }.start();
    }

    /**
     * Shows the conferencing spinner, then either creates a conference when none exists or adds
     * the participant to the existing one. In the second case the participant is first recorded on
     * the conference call and then requested from the SIP manager.
     */
    private void startAddParticipantOnBackground(Activity activity, final String number) {
        showBlockingSpinner(activity, R.string.conferencing);
        final Call confCall = sipCallManager.getConfCall();
        if (confCall == null) {
            startConferenceOnBackground(number);
        } else {
            new Thread() {
                @Override
                public void run() {
                    ContactInfo part = new ContactInfo();
                    part.setNumber(SipUtils.getContactIndenty(number));
                    confCall.addRemoteContactInfo(part);
                    sipCallManager.addConfParticipant(part);
                }
            }.start();
        }
    }

    /**
     * Starts a talk-first transfer: a new outgoing call to the number, linked to the current
     * call's id and using the same media type. The video layout is removed first for video calls.
     * Without a current call only the spinner is dismissed.
     */
    private void startTransferTalkFirstOnBackground(final String number) {
        Log.d(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");
        final Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();

        } else {
            if (currentCall.isVideo()) {
                if (callEventsListener != null) {
                    callEventsListener.removeVideoLayout();
                }
            }
            new Thread() {
                @Override
                public void run() {
                    String sipUri = SipUtils.createSipUriWithDefaultDomain(number);
                    sipCallManager.onOutgoingCall(currentCall.isVideo(), sipUri, currentCall.getId(), false, null, false, number);
                }
            }.start();
        }
    }

    /**
     * Swaps with the first background call; without background calls nothing happens.
     */
    public void swapCalls() {
        if (hasBackgroundCalls()) {
            swapCalls(getBackgroundCall());
        }
    }

    /**
     * Needs a current call; otherwise it only dismisses the spinner. The swap itself runs on a
     * worker thread, and the result arrives through onSwapSuccess or onSwapFailed.
     */
    public void swapCalls(final Call call) {
        Log.d(TAG, SUB_TAG + "swapCalls() ");
        final Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            new Thread("swapCallThread") {
                @Override
                public void run() {
                    sipCallManager.swapCall(call);
                }
            }.start();
        }
    }

    @Override
    public void swapCamera() {
        Log.d(TAG, SUB_TAG + "swapCamera() ");
        final Call currentCall = sipCallManager.getCurrentCall();
        // getCurrentCall may return null here; any exception, including one from the null call, is
        // logged and ignored.
        try {
            voipManager.swapCamera(currentCall.getId());
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "Exception in swapCamera: " + e.getMessage());
        }

    }

    /**
     * Replays the call state to a newly attached UI on a worker thread, so listener callbacks run
     * on that thread. It prefers the current call and falls back to the given id. An accepted call
     * gets timer, UI and status updates based on callState; an unaccepted outgoing call restarts
     * the calling status; an unaccepted video call still gets callEstablished so its layout
     * appears. Background calls are rebuilt in every case.
     */
    public void startCall(final int callId) {
        Log.d(TAG, SUB_TAG + "startCall()");
        new Thread() {
            @Override
            public void run() {
                Call call = sipCallManager.getCurrentCall();
                if (call == null) {
                    call = sipCallManager.getCall(callId);
                }

                if (call == null) {
                    dismissBlockingSpinner();
                } else {
                    if (call.isAccepted()) {
                        updateCurrentCallInfo(call);
                        if (callEventsListener != null) {
                            callEventsListener.callEstablished(call, hasBackgroundCalls());
                            // Maps the stored state back to a UI status: INCALL means in call,
                            // ONHOLD means local hold (false), and ACCEPT_ONHOLD_COMMAND means the
                            // remote side put the call on hold (true).
                            if (callState == CALLSTATUS_INCALL) {
                                callEventsListener.onCallStatusIncall(call.isFAC(), false);
                            } else if (callState == CALLSTATUS_ONHOLD) {
                                notifyHoldStatus(false);
                            } else if (callState == CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
                                notifyHoldStatus(true);
                            }
                        }
                        if (call.isVideo()) {
                            playVideo();
                        }
                    } else if (call.isOutgoing()) {
                        startOutgoingCall(call);
                    } else if (call.isVideo() && callEventsListener != null) {
                        callEventsListener.callEstablished(call, hasBackgroundCalls());
                    }

                    Call backgroundCall = getBackgroundCall();
                    if (backgroundCall != null && callEventsListener != null) {
                        callEventsListener.rebuildBackgroundCalls(backgroundCall);
                    }
                }
            }
        }.start();
    }

    @Override
    public void onNumberChosen(Activity activity, String choosenNumber, String name) {

        // An empty number shows a toast and leaves the pending mode untouched, so the same request
        // is still active when another number is chosen.
        if (TextUtils.isEmpty(choosenNumber)) {
            BackgroundToast.show(activity, activity.getString(R.string.selection_text));
        } else {
            // request type: 1 new call, 2 transfer, 3 conference; call type: 2 SIP, 1 XSI
            switch (mode.getRequestType()) {
            case 1:
                if (isVideoLicensed) {
                    showNewCallDialog(activity, choosenNumber);
                } else {
                    onNumberChosenNewVoiceCall(activity, choosenNumber);
                }
                break;

            case 2:

                // Background calls are counted from the SIP manager for SIP requests and from the
                // XSI manager for XSI requests; any other call type counts as none.
                boolean hasBackgroundCalls = false;
                if (mode.getCallType() == 2) {
                    hasBackgroundCalls = hasBackgroundCalls();
                } else if (mode.getCallType() == 1) {
                    hasBackgroundCalls = getXsiCallManager().hasBackgroundCall();
                }

                final UCConfiguration ucConfiguration = getUCConfiguration();
                final boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
                final boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

                // Transfers directly when blind transfer is allowed and either a background call
                // exists or talk-first is not allowed. For example, with both types enabled and a
                // background call present, no dialog appears.
                if ((hasBackgroundCalls && isBlindTransferEnabled) || (isBlindTransferEnabled && !isTalkFirstTransferEnabled)) {
                    onNumberChosenTransferDirect(activity, choosenNumber);
                } else if (!isBlindTransferEnabled && isTalkFirstTransferEnabled) {

                    if (!hasBackgroundCalls) {
                        onNumberChosenTransferTalkFirst(activity, choosenNumber);
                    } else {
                        Log.d(TAG, "should not be here");
                    }
                } else {
                    // Reached with both transfer types enabled and no background call, or with
                    // blind transfer disabled and a background call present; the dialog decides
                    // which options to offer.
                    showTransferTypeDialog(activity, choosenNumber, name, hasBackgroundCalls);
                }
                break;
            case 3:
                onNumberChosenConference(activity, choosenNumber);
                break;
            }
        }
    }

    /**
     * With a background call, only the unattended option is offered, and the dialog is not shown
     * at all if blind transfer is disabled. Without one, each enabled transfer type gets a row.
     * The row labels include the contact name, and if formatting with the name throws, the
     * unformatted string is used.
     */
    private void showTransferTypeDialog(final Activity activity, final String choosenNumber, String name, final boolean hasBackgroundCalls) {
        final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

        final UCConfiguration ucConfiguration = getUCConfiguration();
        final boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
        final boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

        String unatendedTransferText;
        try {
            unatendedTransferText = activity.getString(R.string.transfer_to_user, name);
        } catch (Exception e) {
            unatendedTransferText = activity.getString(R.string.transfer_to_user);
        }

        String transferTalkFirstText;
        try {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first, name);
        } catch (Exception e) {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first);
        }

        if (hasBackgroundCalls) {
            if (!isBlindTransferEnabled) {
                return;
            }

            items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));

        } else {
            if (isTalkFirstTransferEnabled) {
                items.add(new DialogListItem(transferTalkFirstText, CALLOPTION_ITEM_TRANSFER_ATTENDED));
            }

            if (isBlindTransferEnabled) {
                items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);

        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(R.string.transfer).setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        // Kept in a field so handleLastCallTerminated can dismiss it when the call ends while the
        // dialog is open.
        transferDialog = builder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int action = adapter.getItem(position).getCommand();
                switch (action) {
                case CALLOPTION_ITEM_TRANSFER_ATTENDED:
                    onNumberChosenTransferTalkFirst(activity, choosenNumber);
                    break;
                case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
                    onNumberChosenTransferDirect(activity, choosenNumber);
                    break;
                }
                dismissTransferDialog();
            }
        });

        transferDialog.show();
    }

    private void dismissTransferDialog() {
        if (transferDialog != null) {
            transferDialog.dismiss();
            transferDialog = null;
        }
    }

    /**
     * SIP requests add the number to the SIP conference; XSI requests place an XSI call to it. The
     * mode is reset in both cases.
     */
    @Override
    public void onNumberChosenConference(Activity activity, String choosenNumber) {
        if (mode.getCallType() == 2) {
            startAddParticipantOnBackground(activity, choosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, choosenNumber);
        }
        mode.resetModeChooser();
    }

    @Override
    public void onNumberChosenTransferDirect(Activity activity, String choosenNumber) {
        if (mode.getCallType() == 2) {
            startDirectTransfer(activity, choosenNumber);
        } else if (mode.getCallType() == 1) {
            // For XSI, SIP URI parts and phone separators are stripped before the direct transfer
            // is requested.
            String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(choosenNumber));
            getXsiCallManager().startDirectTransfer(activity, cleanNumber);
        }
        mode.resetModeChooser();
    }

    /**
     * Same SIP/XSI split as the other handlers. After resetting the mode it also performs a back
     * action on the given activity.
     */
    @Override
    public void onNumberChosenTransferTalkFirst(Activity activity, String choosenNumber) {
        if (mode.getCallType() == 2) {
            startTransferTalkFirstOnBackground(choosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, choosenNumber);
        }
        mode.resetModeChooser();
        activity.onBackPressed();
    }

    /**
     * Chooses by deployment type in this order: an SCA deployment places a mobile call with the
     * raw number; XSI call control starts an XSI call with the cleaned number; an SCF deployment
     * places a mobile call; otherwise a voice call is offered through makeVoiceCallAsk.
     */
    private void makeXsiCall(Activity activity, String choosenNumber) {

        String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(choosenNumber));

        if (getUCConfiguration().isExtendedCallcontrolDeploymentSCA()) {
            CallHelper mCallHelper = new CallHelper(activity);
            mCallHelper.makeMobileCall(choosenNumber);
        } else if (getXsiCallManager().isCallControlEnabled()) {
            getXsiCallManager().startNewCall(activity, cleanNumber);
        } else if (getUCConfiguration().isExtendedCallcontrolDeploymentSCF()) {
            CallHelper callHelper = new CallHelper(activity);
            callHelper.makeMobileCall(choosenNumber);

        } else {
            CallHelper mCallHelper = new CallHelper(activity);
            mCallHelper.makeVoiceCallAsk(choosenNumber);
        }
    }

    /**
     * Offers voice (command 1000) and, when licensed, video (command 1012). The dialog is always
     * dismissed after a row is tapped.
     */
    private void showNewCallDialog(final Activity activity, final String choosenNumber) {
        final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        // 1000: voice call, 1012: video call
        items.add(new DialogListItem(activity.getString(R.string.contextmenu_voicecall), 1000));
        if (isVideoLicensed) {
            items.add(new DialogListItem(activity.getString(R.string.contextmenu_videocall), 1012, true));
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);

        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        final ThemedAlertDialog dialog = builder.build();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int action = adapter.getItem(position).getCommand();
                switch (action) {
                case 1000:
                    onNumberChosenNewVoiceCall(activity, choosenNumber);
                    break;
                case 1012:
                    onNumberChosenNewVideoCall(activity, choosenNumber);
                    break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A new SIP voice call is placed only when there are no background calls; XSI requests place
     * nothing. The mode is reset in every case, and onNumberChosenNewVideoCall below follows the
     * same rules for video.
     */
    @Override
    public void onNumberChosenNewVoiceCall(Activity activity, String choosenNumber) {
        if (mode.getCallType() == 2) {

            if (!hasBackgroundCalls())
            {
                CallHelper mCallHelper = new CallHelper(activity);
                mCallHelper.makeVoiceCall(choosenNumber);
            }
        } else if (mode.getCallType() == 1) {

        }

        mode.resetModeChooser();
    }

    @Override
    public void onNumberChosenNewVideoCall(Activity activity, String choosenNumber) {
        if (mode.getCallType() == 2) {

            if (!hasBackgroundCalls())
            {
                CallHelper mCallHelper = new CallHelper(activity);
                mCallHelper.makeVideoCall(choosenNumber);
            }
        } else if (mode.getCallType() == 1) {
            // not supported
            Log.d(TAG, "New Video Call is not supported for XSI call");

        }
        mode.resetModeChooser();
    }

    private CallTonePlayer callTonePlayer;

    /**
     * Prepares audio for video before reporting the calling state. The true argument marks the
     * status as coming from the outgoing-call path; onCallRinging passes false.
     */
    private void startOutgoingCall(Call outgoingCall) {
        Log.d(TAG, SUB_TAG + "startOutgoingCall() " + outgoingCall.getId());
        if (outgoingCall.isVideo()) {
            audioController.tuneAudioForVideoCall();
        }

        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

        if (callEventsListener != null) {
            callEventsListener.onCallStatusCallingOrRinging(true, outgoingCall);
        }

    }

    private int callState = CALLSTATUS_ISNT_INITIALIZED;

    public int getCallState() {
        return callState;
    }

    private void switchCallState(int callStatus) {
        Log.d(TAG, SUB_TAG + "switchCallState() callstatus=" + callStatus);
        callState = callStatus;
    }

    private void notifyHoldStatus(boolean isRemoteOnHold) {
        if (callEventsListener != null) {
            callEventsListener.onCallStatusHold(isRemoteOnHold);
        }
    }

    /**
     * Message 0 drives the blocking spinner. While the current call is a pending conference it
     * checks again every 10 seconds; otherwise it hides the spinner. It is bound to the
     * constructing thread's looper, so worker threads can post to it.
     */
    private Handler callOperationSpinnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "callOperationSpinnerHandler Message arrived.");
            Call confCall = getConfCall();
            Call currentCall = getCurrentCall();
            if (confCall != null && currentCall != null && currentCall.isPendingConference()) {
                // conference still pending, check again later
                callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000);
            } else {
                hideBlockingSpinner();
            }
        }
    };

    public boolean isTransferEnabled() {
        return isTransferEnabled;
    }

    public boolean isConferenceEnabled() {
        return isConferenceEnabled;
    }

    public boolean isCircuitSwitchEnabled() {
        return isCircuitSwitchEnabled;
    }

    /**
     * Reads config directly, so it needs a parsed configuration. Call park also needs both the
     * park and the retrieve feature access codes to be non-empty; isCallPullEnabled below needs
     * the pull code.
     */
    @Override
    public boolean isCallParkEnabled() {
        return config.isCallParkEnabled() && !TextUtils.isEmpty(getFacCallPark()) && !TextUtils.isEmpty(getFacCallRetrieve());
    }

    @Override
    public boolean isCallPullEnabled() {
        return config.isCallPullEnabled() && !TextUtils.isEmpty(getFacCallPull());
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    private boolean isCallQualityInfoEnabled() {
        return CallSharedPreferences.isCallQualityInfoEnabled();
    }

    public boolean hasCallSecurity() {
        return hasCallSecurity;
    }

    /**
     * Ignored on tablets, so there hasCallSecurity keeps its initial false.
     */
    public void updateCallSecurity(boolean hasCallSecurity) {
        if (!isTablet()) {
            this.hasCallSecurity = hasCallSecurity;
        }
    }

    /**
     * Each request stores the call type (2 SIP, 1 XSI), the request type (1 new call, 2 transfer,
     * 3 conference) and an optional call id, then asks the host for a number with the same request
     * type.
     */
    public void requestNewSipCall() {
        mode.setModeChooser(2, 1);
        callCallbacks.requestNumber(1);
    }

    public void requestSipTransfer(int backgroundCallId) {
        mode.setModeChooser(2, 2, backgroundCallId);
        callCallbacks.requestNumber(2);
    }

    public void requestSipConference(int callID) {
        mode.setModeChooser(2, 3, callID);
        callCallbacks.requestNumber(3);
    }

    public void requestXsiTransfer() {
        mode.setModeChooser(1, 2);
        callCallbacks.requestNumber(2);
    }

    public void requestXsiConference() {
        mode.setModeChooser(1, 3);
        callCallbacks.requestNumber(3);
    }

    public void onNewCallPushNotification() {
        callCallbacks.onNewCallPushNotification();
    }

    /**
     * Runs on a worker thread. Voicemail is fetched over XSI only when push is enabled or audio is
     * disabled, MWI is enabled, and cached call settings include a voicemail license, so
     * getCallSettingsData must have run earlier. XSI errors are only logged.
     */
    public void checkVoiceMail() {
        new Thread() {
            @Override
            public void run() {
                if ((getUCConfiguration().arePushNotificationsEnabled() || !isAudioEnabled()) && getUCConfiguration().areMWIEnabled() && callSettingsData != null
                        && callSettingsData.hasVoiceMailLicense()) {
                    try {
                        HashMap<String, String> vmMessagesBundle = getXsiRequestManager().getPendingVoiceMessagesRequest();
                        VMPushNotification pn = new VMPushNotification();
                        pn.extractInfo(vmMessagesBundle);
                        notifyVoiceMailMessageCountChanged(pn.getNewVM());
                    } catch (XsiException e) {
                        Log.e(TAG, "Error while fetching VMs via XSI", e);
                    }
                }
            }
        }.start();
    }

    /*
     * Enter Audio Controller shell
     */

    @Override
    public boolean isBluetoothDeviceAvailable() {
        return audioController.isBluetoothDeviceAvailable();
    }

    @Override
    public boolean isWaitingForAudioRouteChange() {
        return audioController.isWaitingForAudioRouteChange();
    }

    @Override
    public boolean isAudioThroughBluetooth() {
        return audioController.isAudioThroughBluetooth();
    }

    @Override
    public boolean getSpeakerOn() {
        return audioController.getSpeakerOn();
    }

    @Override
    public void audioThroughSpeaker() {
        Log.d(TAG, SUB_TAG + "audioThroughSpeaker()");
        audioController.audioThroughSpeaker();
    }

    @Override
    public void audioThroughHandset() {
        Log.d(TAG, SUB_TAG + "audioThroughHandset()");
        audioController.audioThroughHandset();
    }

    @Override
    public void audioThroughBluetooth() {
        Log.d(TAG, SUB_TAG + "audioThroughBluetooth()");
        audioController.audioThroughBluetooth();
    }

    public void switchSpeakerphone(boolean isOn) {
        Log.d(TAG, SUB_TAG + "switchSpeakerphone()");
        audioController.switchSpeakerphone(isOn);
    }

    /**
     * A route change can switch between earpiece and speaker, so proximity is evaluated again. The
     * listener is copied to a local first, so a concurrent remove cannot null it between the check
     * and the calls.
     */
    @Override
    public void onSpeakerPhoneSwitched(boolean isOn) {
        Log.d(TAG, "[proximity] CallController::onSpeakerPhoneSwitched::handleProximity()");
        handleProximity();
        CallEventsListener listener = callEventsListener;
        if (listener != null) {
            listener.onSpeakerPhoneSwitched(isOn);
            listener.updateAudioSourceUI();
        }
    }

    /*
     * End Audio Controller shell
     */

    public boolean handleVolumeUpDownButtons() {
        if (sipCallManager.hasRingingCall()) {

            stopRingtone();
            vibration.cancelVibrate();
            return true;
        }
        return false;
    }

    public void showDialpadTab() {
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.showDialpadTab();
        }
    }

    public void hideDialpadTab() {
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.hideDialpadTab();
        }
    }

    public void showChatTab() {
        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.showChatTab();
        }
    }

    /**
     * Orders call items by ascending call id.
     */
    private class SortByCallID implements Comparator<CallItem> {
        @Override
        public int compare(CallItem t1, CallItem t2) {
            return ((Integer) t1.getCallId()).compareTo(((Integer) t2.getCallId()));
        }
    }

    /**
     * Returns an empty list when there is no current call. Otherwise it lists every SIP call,
     * preferring the host's room name over the call's display name, and sorts by id because
     * HashMap iteration order is not defined.
     */
    public ArrayList<CallItem> getCurrentCalls() {
        ArrayList<CallItem> callList = new ArrayList<CallItem>();
        Call pCurrentCall = sipCallManager.getCurrentCall();
        if (pCurrentCall != null) {
            HashMap<Integer, Call> calls = sipCallManager.getCalls();
            boolean hasActiveFAC = false;

            for (Integer callId : calls.keySet()) {
                Call currentCall = calls.get(callId);
                String displayName = getRoomCallName(currentCall);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = currentCall.getDisplayName();
                }

                CallItem callItem = new CallItem(currentCall.getId(), !hasActiveFAC);
                callItem.setCurrentNameAndNumber(displayName, currentCall.getDisplayNumber());
                callList.add(callItem);
            }

            /*
             * Sort list by natural order
             */
            Collections.sort(callList, new SortByCallID());
        }

        return callList;
    }

    @Override
    public ArrayList<Call> getAllCalls() {
        return sipCallManager.getAllCalls();
    }

    /**
     * Runs when no SIP call remains. Type values: 0 normal hangup, 1 rejected locally, 2 rejected
     * by the other side (busy), 3 missed or completed elsewhere. Only type 2 plays the busy tone.
     * UI, dialogs, spinner, notification and host are updated before audio, vibration and wake
     * locks are released at the end.
     */
    private void handleLastCallTerminated(int type) {
        Log.d(TAG, SUB_TAG + "handleLastCallTerminated() type=" + type);

        if (callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
        }

        cancelCallTimer();
        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);

        // type 2: busy
        boolean isBusyType = (2 == type);
        if (isBusyType) {
            if (callTonePlayer == null) {
                callTonePlayer = new CallTonePlayer(ctx);
            }
            callTonePlayer.playBusyTone();
        }

        if (callEventsListener != null) {
            callEventsListener.onLastCallTerminated(isBusyType);
        }

        dismissTransferDialog();
        notifyUpdateCurrentCalls();

        dismissBlockingSpinner();

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallEnded();
        }

        getAppNotificationManager().cancelCallingNotification();

        notifyNoCall();
        releaseResources();
    }

    private void releaseResources() {
        audioController.release();
        vibration.cancelVibrate();
        wakeLockManager.releaseWakeLocks();
    }

    /**
     * Runs while other calls remain. With no current call it only removes the video layout and the
     * spinner. A current call in state 4 (waiting) is presented again as a new incoming call.
     * Otherwise the UI, video, timer, hold state and calling notification are rebuilt for the call
     * that is now current.
     */
    private void handleCallTerminated(int callId) {
        if (callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
        }
        Call newCurrentCall = getCurrentCall();
        if (newCurrentCall == null) {
            if (callEventsListener != null) {
                callEventsListener.removeVideoLayout();
            }
            dismissBlockingSpinner();
        } else {
            if (newCurrentCall.getState() == 4) { // if its waiting call, we have to show
                // incoming
                for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                    activeCallsUpdateListener.onWaitingCallTerminated();
                }

                if (callEventsListener != null) {
                    callEventsListener.removeVideoLayout();
                }
                onNewIncomingCall(newCurrentCall);
            } else {
                if (newCurrentCall.isTransferTalkFirst()) {
                    // the terminated call was this call's talk first peer
                    if (newCurrentCall.getTransferTalkFirstId() == callId) {
                        newCurrentCall.transformToNormalCall();
                    }
                }

                if (callEventsListener != null) {
                    callEventsListener.rebuildBackgroundCalls(getBackgroundCall());

                    callEventsListener.updateMuteUIControls(newCurrentCall.isMuted());
                    callEventsListener.refreshCallFunctions();
                    callEventsListener.updateVideoLayout(newCurrentCall);
                }

                if (newCurrentCall.isVideo()) {
                    playVideo();
                }
                updateCurrentCallInfo(newCurrentCall);
                if (newCurrentCall.isOnHold()) {
                    switchCallState(CALLSTATUS_ONHOLD);

                    notifyHoldStatus(false);
                } else {
                    switchCallState(CALLSTATUS_INCALL);
                }
                if (callEventsListener != null) {
                    callEventsListener.updateCallHoldAndVideoButtons(newCurrentCall);
                }

                if (communicationEventsListener != null) {
                    communicationEventsListener.onCallEnded();
                }

                notificationManager.startCallingNotificationService(newCurrentCall);
            }
        }

    }

    /**
     * Chooses the path by whether SIP still reports any active call after this one ended; the
     * video session entry and merge wait are cleared in both cases.
     */
    private void closeCalling(int callId, int type) {
        Log.d(TAG, SUB_TAG + "closeCalling() callId= " + callId + " type=" + type);
        videoSessions.remove(callId);
        isWaitingForMerge = false;
        if (sipCallManager.isCurrentlyCalling()) {
            handleCallTerminated(callId);
        } else {
            handleLastCallTerminated(type);
        }
    }

    private void updateCurrentCallInfo(Call call) {
        if (call != null) {
            Log.d(TAG, SUB_TAG + "updateCurrentCallInfo() callId= " + call.getId() + " isConference=" + call.isConference());

            // The timer starts only once the call has a start time, so calls that are not yet
            // answered show no duration.
            if (call.getStartTime() != null) {// ensure start time
                initCallTimer(call);
            }
            if (callEventsListener != null) {
                callEventsListener.updateMuteUIControls(call.isMuted());
                callEventsListener.updateCallsUI(call, false);
                callEventsListener.refreshCallFunctions();
            }
        }
    }

    /**
     * Needs a current call with no handover or video upgrade in progress. An outgoing UVS
     * conference, or an outgoing call to the user's own room number, also needs a UVS video
     * license. Test calls additionally need the configuration flag. For example, calling one's own
     * room with video enabled but no UVS video license returns false.
     */
    public boolean canAddVideo() {
        boolean canAddVideo = true;

        final RoomBridgeData data = getMyRoomInfoData();
        final String roomNumber = data.getConferenceNumber();

        Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {
            canAddVideo = false;
        } else {

        	final boolean isHandoverOrAddingVideo = isHandover || isAddingVideo;

            final boolean isUVSConference = currentCall.isOutgoing() && currentCall.isConference() && isUvsAudioEnabled();
            final boolean isOwnMyRoom = currentCall.isOutgoing() && currentCall.getOriginalDialedNumber().equals(roomNumber);
            final boolean isVideoAvailable = isVideoEnabled() && (!(isUVSConference || isOwnMyRoom) || isUvsVideoEnabled());

            if (currentCall.isTestCall()) {
                canAddVideo = isVideoAvailable && !isHandoverOrAddingVideo && isTestCallsAddRemoveVideoEnabled;
            } else {
                canAddVideo = isVideoAvailable && !isHandoverOrAddingVideo;
            }
        }

        return canAddVideo;
    }

    public boolean isAddingVideo() {
        return isAddingVideo;
    }

    /**
     * Records the end-requested state before hanging up, so a UI that reads getCallState during
     * the hangup already sees the call as ending.
     */
    @Override
    public void endCall() {
        Log.d(TAG, SUB_TAG + "endCall()");
        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);

        sipCallManager.hangupCall();

        if (callEventsListener != null) {
            callEventsListener.onCallStatusEndRequested();
        }
    }

    /**
     * For the current call, the full endCall path runs, including the UI notification; any other
     * call is hung up directly without it.
     */
    @Override
    public void endCall(int callId) {
        Log.d(TAG, SUB_TAG + "endCall() " + callId);
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall != null && currentCall.getId() == callId) {
            endCall();
        } else {
            sipCallManager.hangupCall(callId);
        }
    }

    public void toggleHold() {
        Log.d(TAG, SUB_TAG + "toggleHold()");
        sipCallManager.toggleHold();
    }

    /**
     * The flag blocks canAddVideo until the invite is answered or cleared.
     */
    public void addVideo() {
        Log.d(TAG, SUB_TAG + "addVideo()");
        isAddingVideo = true;
        sipCallManager.addVideo();
        notifyUpdateCurrentCalls();
    }

    public Call getConfCall() {
        return sipCallManager.getConfCall();
    }

    /**
     * Only posts message 0, so it can be called from worker threads. The handler still keeps the
     * spinner while a conference is pending.
     */
    private void dismissBlockingSpinner() {
        callOperationSpinnerHandler.sendEmptyMessage(0);
    }

    /**
     * Schedules message 0 after 30 seconds as the longest time the spinner can stay if no event
     * dismisses it earlier.
     */
    public void showBlockingSpinner(Activity activity, int msgId) {
        ProgressDialogUtils.showProgressDialog(activity, msgId, false);
        callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000);
    }

    /**
     * Removes pending spinner checks before hiding, so a delayed message cannot re-trigger the
     * conference re-check loop.
     */
    public void hideBlockingSpinner() {
        Log.d(TAG, "dismissCallOperationSpinner()");
        callOperationSpinnerHandler.removeMessages(0);
        ProgressDialogUtils.hideProgressDialog();
    }

    /**
     * Shows the transferring spinner and starts a blind transfer of the current call on a worker
     * thread. Failure arrives through onTransferFailed; success arrives through call termination
     * events. The next two methods follow the same pattern.
     */
    public void startDirectTransfer(Activity activity, final String number) {
        showBlockingSpinner(activity, R.string.transferring);
        new Thread() {
            @Override
            public void run() {
                String sipUri = SipUtils.createSipUriWithDefaultDomain(number);
                Log.d(TAG, SUB_TAG + "startDirectTransfer() to " + sipUri);
                sipCallManager.transferCurrentCall(sipUri);
            }
        }.start();
    }

    public void startTransferToBackgroundCall(Activity activity) {
        Log.d(TAG, SUB_TAG + "startTransferToBackgroundCall()");
        showBlockingSpinner(activity, R.string.transferring);

        new Thread() {
            @Override
            public void run() {
                sipCallManager.transferToBackgroundCall();
            }
        }.start();
    }

    public void finalizeTransferTalkFirst(Activity activity) {
        Log.d(TAG, SUB_TAG + "finalizeTransferTalkFirst()");
        showBlockingSpinner(activity, R.string.transferring);

        new Thread() {
            @Override
            public void run() {
                sipCallManager.finalizeTransferTalkFirst();
            }
        }.start();
    }

    /**
     * If a background conference exists, the current call joins it. When the current call has
     * video and the conference does not, video is removed first, and onVideoInviteAnswered
     * completes the merge. Otherwise, with conferencing enabled, a conference is created from the
     * background calls. If neither applies, the spinner stays until its 30-second timeout.
     */
    public void mergeCalls(Activity activity) {
        Log.d(TAG, SUB_TAG + "mergeCalls()");
        showBlockingSpinner(activity, R.string.dialing);
        final Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {
            dismissBlockingSpinner();

        } else {
            new Thread() {
                @Override
                public void run() {
                    if (sipCallManager.hasBackgroundConference()) {
                        ContactInfo info = currentCall.getCallContactInfo();
                        Call conference = sipCallManager.getConfCall();
                        conference.addRemoteContactInfo(info);
                        if (currentCall.isVideo() && !conference.isVideo()) {
                            isWaitingForMerge = true;
                            executeRemoveVideo();
                        } else {
                            isWaitingForMerge = false;
                            startAddParticipantWithCallsOnBackground(new int[]{currentCall.getId()});
                        }
                    } else if (isConferenceEnabled) {
                        sipCallManager.createConferenceWithBackgroundCalls(isUvsAudioEnabled());
                    }
                }
            }.start();
        }
    }

    /**
     * Toggles mute on the current call, then pushes the call's new mute state to the UI.
     */
    @Override
    public void executeMute() {
        Log.d(TAG, SUB_TAG + "executeMute()");
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            if (currentCall.isMuted()) {
                sipCallManager.unmuteCall();
            } else {
                sipCallManager.muteCall();
            }

            if (callEventsListener != null) {
                callEventsListener.updateMuteUIControls(currentCall.isMuted());
            }
            notifyUpdateCurrentCalls();
        }
    }

    /**
     * Starts video handling for an upgraded call and tells the communication listener that calls
     * changed.
     */
    public void acceptVideoUpgrade() {
        playVideo();
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    /**
     * Needs a current call; otherwise only the spinner is dismissed. The UI is told about the
     * removal right after the request.
     */
    public void executeRemoveVideo() {
        Log.d(TAG, SUB_TAG + "executeRemoveVideo()");
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            sipCallManager.removeVideo();
            if (callEventsListener != null) {
                callEventsListener.onVideoRemoved(currentCall);
            }
        }
    }

    /**
     * Only tunes audio for video and tells the UI while a SIP call is active; with no current call
     * the spinner is dismissed instead.
     */
    private void playVideo() {
        Log.d(TAG, SUB_TAG + "playVideo()");
        Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {
            dismissBlockingSpinner();

        } else {
            if (sipCallManager.isCurrentlyCalling()) {
                audioController.tuneAudioForVideoCall();
                if (callEventsListener != null) {
                    callEventsListener.videoStarted();
                }
            }
        }

    }

    private void sendCallIntent(int callId) {
        callIntentHelper.sendCallIntent(callId);
    }

    /**
     * Prepares audio routing, remembers the call and sets the ringing state. It then schedules a
     * 120,000 ms timeout after which the handler declines the call, stops any tone, takes the wake
     * lock and sends the call intent.
     */
    @Override
    public void onNewIncomingCall(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + call.getId());
        prepareAudioControllerForCall();
        incomingCall = call;
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

        mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 120000);
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(CallTonePlayer.NO_TONE);
        }
        handleWakeLock();
        sendCallIntent(call.getId());
    }

    /**
     * Turns the speaker off, because startRingtoneAndVibration turned it on for the ringtone. It
     * then stops and releases the player and stops the waiting, outgoing and busy tones even when
     * no ringtone was playing. Errors during the stop are only logged.
     */
    public void stopRingtone() {
        Log.d(TAG, "[videocall] stopRingtone");
        ringtoneLock.lock();
        if (isRingtonePlaying()) {

            try {
                Log.d(TAG, SUB_TAG + "[ringtone] stopRingtone() speaker state " + audioController.getSpeakerOn() + " set to false");
                switchSpeakerphone(false);
                ringtoneMediaPlayer.stop();
                ringtoneMediaPlayer.release();
                ringtoneMediaPlayer = null;
                audioController.notifyBluetoothRingtoneStopped();
            } catch (Exception ex) {
                Log.e(TAG, "Exception in ringtone stop - should not cause harm", ex);
            }
        }

        if (callTonePlayer != null) {
            callTonePlayer.stopTone(CallTonePlayer.WAITING);
            callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
            callTonePlayer.stopTone(CallTonePlayer.BUSY);
        }
        ringtoneLock.unlock();
    }

    /**
     * Any exception from isPlaying, for example on a released player, counts as not playing.
     */
    private boolean isRingtonePlaying() {
        try {
            return ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying();
        } catch (Exception ex) {
            Log.e(TAG, "Exception when checking ringtone state isPlaying()", ex);
        }
        return false;
    }

    /**
     * Does nothing during a native cellular call or an XSI call. After starting Bluetooth it waits
     * 200 ms. A waiting call gets the waiting tone; a ringing call gets a new ringtone player,
     * played on the voice-call stream when audio goes to Bluetooth, or on the ring stream through
     * the speaker only when the ringer mode is normal. Vibration starts even when the ringer mode
     * suppresses sound.
     */
    public void startRingtoneAndVibration() {
        if (isNativeCallInProgress() || xsiCallManager.hasCall()) {
            return;
        }

        ringtoneLock.lock();
        audioController.initBluetooth();
        try {
            // added for bluetooth
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        Log.d(TAG, "[bluetoothDevice] startRingtone");
        if (sipCallManager.hasWaitingCall()) {
            if (callTonePlayer == null) {
                callTonePlayer = new CallTonePlayer(ctx);
            }
            callTonePlayer.playWaitingTone();
            vibration.initVibration();
        } else if (sipCallManager.hasRingingCall() && !isRingtonePlaying()) {

            ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(ctx);

            final int ringerMode = audioManager.getRingerMode();

            final boolean isAudioOnBluetooth = isAudioThroughBluetooth() || isWaitingForAudioRouteChange();
            final boolean isRingerToneNormal = ringerMode == AudioManager.RINGER_MODE_NORMAL;

            if (isAudioOnBluetooth) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                try {
                    ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    ringtoneMediaPlayer.prepare();
                    ringtoneMediaPlayer.start();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot play ringtone", e);
                }

            } else if (isRingerToneNormal) {
                Log.d(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");
                try {
                    audioController.notifyBluetoothRingtoneStarted();
                    ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    ringtoneMediaPlayer.prepare();

                    Log.d(TAG, SUB_TAG + "[ringtone] startRingtoneAndVibration() speaker state " + audioController.getSpeakerOn() + " set to true");
                    switchSpeakerphone(true);
                    ringtoneMediaPlayer.start();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot play ringtone", e);
                }
            }
            vibration.initVibration();

        }

        ringtoneLock.unlock();
    }

    /**
     * Both ring-back methods create the tone player if it is missing, so stopping works even
     * before any tone was started.
     */
    public void startRingBack() {
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playOutgoingTone();
    }

    public void stopRingBack() {
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.stopTone(CallTonePlayer.OUTGOING);
    }

    /**
     * Prepares audio routing, stops any tone, takes the wake lock and sends the call intent for
     * the new outgoing call.
     */
    @Override
    public void onNewOutgoingCall(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + call.getId());
        prepareAudioControllerForCall();
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(CallTonePlayer.NO_TONE);
        }

        handleWakeLock();
        sendCallIntent(call.getId());
    }

    /**
     * Bluetooth is started before its listener is attached, and audio focus and the headset-plug
     * receiver are set up before the call's media begins.
     */
    private void prepareAudioControllerForCall() {
        audioController.initBluetooth();
        audioController.setBluetoothListener(new BluetoothUiListener());
        audioController.requestAudioFocus();
        audioController.registerHeadsetPlugReceiver();
    }

    /**
     * The in-call status is sent only for accepted calls; its second argument is false during
     * handover. Video playback and callEstablished also fire for early media, before the call is
     * answered.
     */
    @Override
    public void onCallEstablished(Call call) {

        Log.d(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());

        switchCallState(CALLSTATUS_INCALL);

        Log.d(TAG, "[proximity] CallController::onCallEstablished::handleProximity()");
        handleProximity();

        if (callEventsListener != null) {
            if (call.isAccepted()) {
                callEventsListener.onCallStatusIncall(call.isFAC(), !isHandover);
            }
        }

        refreshChatInfoForCall(call);
        updateCurrentCallInfo(call);

        if (call.isVideo()) {
            if (call.isAcceptedOrEarlyMedia()) {
                playVideo();
            }
        }

        if (callEventsListener != null) {
            if (call.isAcceptedOrEarlyMedia()) {
                callEventsListener.callEstablished(call, hasBackgroundCalls());
            }
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        notificationManager.startCallingNotificationService(call);
        notifyUpdateCurrentCalls();
    }

    /**
     * Clears the pending-upgrade flag. An accepted upgrade refreshes tablet or phone call
     * functions and starts video. A declined upgrade drops the call's video session, and if a
     * merge was waiting for video removal, the current call is now added to the conference.
     */
    @Override
    public void onVideoInviteAnswered(Call call, boolean accepted) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + call.getId() + " " + accepted);
        isAddingVideo = false;

        if (callEventsListener != null) {
            callEventsListener.updateVideoLayout(call);
        }

        if (accepted) {
            if (isTablet()) {
                CallFunctionManager.getInstance().updateTabletCallControlFunctions(call, hasBackgroundCalls());
            } else {
                CallFunctionManager.getInstance().updateVideoFunctions(call, hasBackgroundCalls());
            }
            playVideo();

            if (callEventsListener != null) {
                callEventsListener.refreshCallFunctions();
                callEventsListener.updateAudioSourceUI();
            }
            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }

        } else {
            videoSessions.remove(call.getId());
        }

        notifyUpdateCurrentCalls();

        /*
         * The call did not receive video capabilities, we have to merge the calls
         */
        if (!accepted && isWaitingForMerge) {
            isWaitingForMerge = false;
            Call currentCall = sipCallManager.getCurrentCall();
            Call confCall = sipCallManager.getConfCall();

            if (confCall != null && currentCall != null && confCall.getId() != currentCall.getId()) {
                startAddParticipantWithCallsOnBackground(new int[]{currentCall.getId()});
            }
        }
    }

    /**
     * Classifies the end: an incoming call never accepted and not completed elsewhere counts as
     * missed and is notified, with type 3; completed elsewhere is also type 3; rejected is type 2
     * (busy tone); anything else is type 0 with a toast, unless a conference is pending or
     * live-meeting mode is on. Afterwards, a remaining call on local (not remote) hold is resumed,
     * unless the ended call was a completed transfer.
     */
    @Override
    public void onCallTerminated(boolean isRejected, Call terminatedCall) {

        Log.d(TAG, SUB_TAG + "[SipEvent] onCallTerminated() " + terminatedCall.getId() + " isRejected: " + isRejected);

        // state 2: incoming, state 4: waiting
        if (terminatedCall.getState() == 2) {
            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onIncomingCallTerminated();
            }
        } else if (terminatedCall.getState() == 4) {
            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onWaitingCallTerminated();
            }
            vibration.cancelVibrate();
        }

        dismissBlockingSpinner();

        final boolean isCompletedElsewhere = terminatedCall.isCompletedElsewhere();
        final boolean isMissed = !isCompletedElsewhere && !terminatedCall.isOutgoing() && !terminatedCall.isAccepted();
        final boolean isPendingConferenceParticipant = terminatedCall.isPendingConference() || terminatedCall.isPendingParticipant();

        if (isCompletedElsewhere) {
            for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                activeCallsUpdateListener.onWaitingCallTerminated();
                activeCallsUpdateListener.onIncomingCallTerminated();
            }
            vibration.cancelVibrate();
        }

        if (isCompletedElsewhere || isMissed) {
            if (isMissed) {
                notificationManager.showMissedCallsNotification(terminatedCall.getDisplayName());
            }

            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
            closeCalling(terminatedCall.getId(), 3);
        } else {
            if (isRejected) {
                closeCalling(terminatedCall.getId(), 2);
            } else {

                if (!isPendingConferenceParticipant && showCallTerminatedToast) {
                    BackgroundToast.show(ctx, ctx.getString(R.string.call_terminated));
                }
                closeCalling(terminatedCall.getId(), 0);
            }
        }

        notifyUpdateCurrentCalls();

        Call currentCall = getCurrentCall();
        handleWakeLock();

        if (currentCall != null) {
            if (currentCall.isOnHold() && !currentCall.isRemoteHold() && !terminatedCall.isTransferCompleted()) {
                toggleHold();
            }
        }
    }

    /**
     * Reports early media only when the event is for the current call object.
     */
    @Override
    public void onEarlyMediaReceived(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() " + call.getId());
        if (getCurrentCall() == call) {
            if (callEventsListener != null) {
                callEventsListener.onCallStatusEarlyMedia(call);
            }
        }
    }

    /**
     * Refreshes the hold and video buttons, then re-evaluates proximity, because an update may
     * change audio routing or call state.
     */
    @Override
    public void onCallUpdated(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " + call.getId());

        if (callEventsListener != null) {
            callEventsListener.updateCallHoldAndVideoButtons(call);
        }

        Log.d(TAG, "[proximity] CallController::onCallUpdated::handleProximity()");
        handleProximity();
    }

    /**
     * A hold issued from this side: the state becomes ONHOLD and the status is reported with
     * false.
     */
    @Override
    public void onExecuteCurrentCallHold() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
        switchCallState(CALLSTATUS_ONHOLD);

        notifyHoldStatus(false);
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onExecuteCurrentCallResume() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");

        switchCallState(CALLSTATUS_INCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume();
        }
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onCallRinging() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallRinging()");

        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        Call pCurrentCall = getCurrentCall();
        if (callEventsListener != null && pCurrentCall != null) {
            callEventsListener.onCallStatusCallingOrRinging(false, pCurrentCall);
        }
    }

    @Override
    public void askForVideoUpgrade(Call call, VideoUpgradeListener videoUpgradeListener) {
        Log.d(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());
        if (callEventsListener != null) {
            callEventsListener.createVideoAcceptDialog(call, videoUpgradeListener);
        }

    }

    /**
     * Reads the current call's id without a null check, so it expects a current call to exist when
     * the downgrade arrives.
     */
    @Override
    public void onDowngradedToAudio() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
        videoSessions.remove(getCurrentCall().getId());
        if (callEventsListener != null) {
            callEventsListener.downgradedToAudio();
        }
    }

    /**
     * The other side put the call on hold: the state becomes ACCEPT_ONHOLD_COMMAND and the status
     * is reported with true.
     */
    @Override
    public void onRemoteHold() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
        switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
        notifyHoldStatus(true);
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onRemoteResume() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
        switchCallState(CALLSTATUS_INCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume();
        }
        notifyUpdateCurrentCalls();

    }

    /**
     * Refreshes chat info, the UI row for the call (marked as background when it is one), the
     * calling notification and every active-calls listener.
     */
    @Override
    public void onCallInfoGathered(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());
        refreshChatInfoForCall(call);
        if (getCurrentCall() != null) {
            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }
        }

        if (callEventsListener != null) {
            callEventsListener.updateCallsUI(call, sipCallManager.isBackgroundCall(call.getId()));
        }

        notificationManager.startCallingNotificationService(call);

        for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
            activeCallsUpdateListener.onCallInfoUpdated(call);
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }

    @Override
    public void onAcceptWaitingCallSuccess(Call backgroundCall, Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " + call.getId());

        if (callEventsListener != null) {
            callEventsListener.updateBackgroundView(backgroundCall, call);
        }
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    @Override
    public void onAcceptWaitingCallFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
    }

    @Override
    public void onMobileCallEnded() {
        audioController.onMobileCallEnded();
    }

    /**
     * Sends a call intent for the newly added foreground call, then updates both views.
     */
    @Override
    public void onCallAdded(Call backgroundCall, Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " + call.getId());
        sendCallIntent(call.getId());
        if (callEventsListener != null) {

            callEventsListener.updateBackgroundView(backgroundCall, call);
            callEventsListener.updateCallsUI(call, false);
        }
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    @Override
    public void onSwapFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
    }

    /**
     * The new foreground call gets timer, notification and hold state. The background view is
     * rebuilt only if the previous call still exists, since it may have ended during the swap.
     */
    @Override
    public void onSwapSuccess(Call backgroundCall, Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " + call.getId());

        updateCurrentCallInfo(call);
        notificationManager.startCallingNotificationService(call);

        if (call.isRemoteHold()) {
            switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CALLSTATUS_INCALL);
            if (callEventsListener != null) {
                callEventsListener.onCallStatusResume();
            }
        }

        if (callEventsListener != null) {
            if (getCall(backgroundCall.getId()) != null) {
                callEventsListener.rebuildBackgroundCalls(backgroundCall);
                callEventsListener.updateVideoLayout(call);
            }
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
        notifyUpdateCurrentCalls();
    }

    /**
     * Hides the transfer spinner and shows a generic "operation failed" toast; the calls are left
     * as they are.
     */
    @Override
    public void onTransferFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
        dismissBlockingSpinner();
        BackgroundToast.show(ctx, ctx.getString(R.string.operation_failed));
    }

    @Override
    public void onVideoCallChangeDebugText(String txt) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() " + txt);
        // Debug text is forwarded only when call quality info is enabled in the preferences.
        if (isCallQualityInfoEnabled()) {
            if (callEventsListener != null) {
                callEventsListener.updateDebugText(txt);
            }
        }
    }

    /**
     * Treats the conference as the new current call: it rebuilds the UI, starts video if present,
     * restarts the timer and hold state, hides the spinner and refreshes the notification. With no
     * current call only the spinner is dismissed.
     */
    @Override
    public void onCreateConferenceSuccess() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");
        Call currentCall = getCurrentCall();

        if (currentCall == null) {
            dismissBlockingSpinner();
        } else {
            if (callEventsListener != null) {
                callEventsListener.dismissCallDialogs();

                callEventsListener.rebuildBackgroundCalls(getBackgroundCall());

                callEventsListener.updateVideoLayout(currentCall);
            }

            if (currentCall.isVideo()) {
                playVideo();
            }

            refreshChatInfoForCall(currentCall);
            updateCurrentCallInfo(currentCall);
            if (currentCall.isRemoteHold()) {
                switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);

                notifyHoldStatus(true);
            } else {
                switchCallState(CALLSTATUS_INCALL);
                if (callEventsListener != null) {
                    callEventsListener.onCallStatusResume();
                }
            }

            dismissBlockingSpinner();

            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }

            notifyUpdateCurrentCalls();

            if (callEventsListener != null) {
                callEventsListener.updateCallHoldAndVideoButtons(currentCall);
            }

            notificationManager.startCallingNotificationService(currentCall);
        }

    }

    @Override
    public void onCreateConferenceFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");

        BackgroundToast.show(ctx, ctx.getString(R.string.cannot_connect_to_conference_bridge));

        dismissBlockingSpinner();
    }

    @Override
    public void onAddConferenceParticipantSuccess() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
        dismissBlockingSpinner();
        notifyUpdateCurrentCalls();

    }

    @Override
    public void onAddConferenceParticipantFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");
        BackgroundToast.show(ctx, ctx.getString(R.string.cannot_add_participant_to_the_conference));
        dismissBlockingSpinner();
    }

    /**
     * Needs a current call; the quality level is forwarded together with whether that call has
     * video.
     */
    @Override
    public void onCallQualityChanged(int qualityLevel) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + qualityLevel);
        Call call = sipCallManager.getCurrentCall();
        if (call == null) {
            dismissBlockingSpinner();

        } else {
            if (callEventsListener != null) {
                callEventsListener.updateCallQuality(qualityLevel, call.isVideo());
            }
        }
    }

    @Override
    public void onClearVideoInvite() {
        isAddingVideo = false;
    }

    /**
     * Plays the handover tone until onHandoverCompleted stops it. The flag meanwhile blocks adding
     * video.
     */
    @Override
    public void onStartHandover() {
        isHandover = true;

        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playHandoverTone();

        if (callEventsListener != null) {
            callEventsListener.onCallStatusHandover();
        }
    }

    @Override
    public void onHandoverCompleted() {
        isHandover = false;
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(CallTonePlayer.HANDOVER);
        }
    }

    /**
     * Delayed proximity re-check: it sleeps one second, then calls handleProximity unless it was
     * cancelled first. An interrupt only shortens the wait.
     */
    private class ProximityThread extends Thread {

        private boolean isCanceled = false;

        @Override
        public void run() {
            try {
                sleep(1000);
            } catch (InterruptedException e) {

            }

            if (!isCanceled) {

                handleProximity();
            }
        }

        public void cancel() {
            isCanceled = true;
        }
    }

    /**
     * The natural orientation is landscape when the configuration reports landscape at rotation 0
     * or 180, or portrait at 90 or 270. For example, a tablet held landscape at rotation 0 returns
     * true.
     */
    public boolean isDefaultOrientationLandscape() {

        final Configuration config = ctx.getResources().getConfiguration();

        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);

        final int rotation = windowManager.getDefaultDisplay().getRotation();

        return (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || (
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT));
    }

    public boolean isInHandover() {
        return isHandover;
    }

    @Override
    public boolean hasUCConfiguration() {
        return config != null;
    }

    @Override
    public void setMediaListener(VideoViewsAspectRatioListener mediaListener) {
        sipCallManager.setWebRtcMediaListener(mediaListener);
    }

    @Override
    public ICallRequestMode getChooserMode() {
        // Returns a copy, so callers cannot change the pending request through it.
        return new ChooserMode(mode);
    }

    // host application controller

    public String getApplicationName() {
        return callCallbacks.getApplicationName();
    }

    public void displayProfileImage(String name, String number, ImageView imageView) {
        callCallbacks.displayProfileImage(name, number, imageView);
    }

    public void displayImage(String name, String number, ImageView imageView) {
        callCallbacks.displayImage(name, number, imageView);
    }

    public Bitmap getCallNotificationDisplayImage(Call call) {
        return callCallbacks.getCallNotificationDisplayImage(call);
    }

    public void notifyInCall() {
        callCallbacks.notifyInCall();
    }

    public void notifyNoCall() {
        callCallbacks.notifyNoCall();
    }

    public RoomBridgeData getConferenceData(String cleanNumber, String accessCode, String securityKey) {
        return callCallbacks.getConferenceData(cleanNumber, accessCode, securityKey);
    }

    public String getRoomCallName(Call call) {
        return callCallbacks.getRoomCallName(call);
    }

    public int getMessageCount() {
        return callCallbacks.getMessageCount();
    }

    public RoomBridgeData getMyRoomInfoData() {
        return callCallbacks.getMyRoomInfoData();
    }

    public void onForceLogout() {
        callCallbacks.onForceLogout();
    }

    public void onPNForceLogout() {
        callCallbacks.onPNForceLogout();
    }

    private void refreshChatInfoForCall(Call call) {
        callCallbacks.refreshChatInfoForCall(call);
    }

    public boolean isOldLoginProcedure() {
        return callCallbacks.isOldLoginProcedure();
    }

    public boolean hasFunctionChat() {
        return callCallbacks.hasFunctionChat();
    }

    public String getCallPushToken() {
        return callCallbacks.getCallPushToken();
    }

    public String getBusinessPhoneNumber() {
        return callCallbacks.getBusinessPhoneNumber();
    }

    public boolean hasXSIRequestManager() {
        return xsiRequestManager != null;
    }

    public boolean areAllHTTPCertificatesAllowed() {
        return callCallbacks.areAllHTTPCertificatesAllowed();
    }

    public boolean toShowNumberOnLogin() {
        return callCallbacks.toShowNumberOnLogin();
    }

    public void clearRestoreInfo() {
        callCallbacks.clearRestoreInfo();
    }

    public void storeRestoreInfo(String configXml) {
        // Saves the configuration together with the cached call settings, which are null if
        // getCallSettingsData has not run.
        callCallbacks.storeRestoreInfo(configXml, getCachedCallSettingsData());
    }

    public String getScaIncomingLinePort() {
        return callCallbacks.getScaIncomingLinePort();
    }

    public String getScaOutgoingLinePort() {
        return callCallbacks.getScaOutgoingLinePort();
    }

    public String getOwnLinePort() {
        return callCallbacks.getOwnLinePort();
    }

    public String getShortNameOrder() {
        return callCallbacks.getShortNameOrder();
    }

    public String getNameDisplayOrder() {
        return callCallbacks.getNameDisplayOrder();
    }

    public boolean isUsingTokenForXsiAuthentication() {
        return callCallbacks.isUsingTokenForXsiAuthentication();
    }

    public void onVideoStarted() {
        if(callEventsListener != null) {
            callEventsListener.onVideoStarted();
        }
    }

    public void onVideoStopped() {
        if(callEventsListener != null) {
            callEventsListener.onVideoStopped();
        }
    }

    /**
     * Lazily creates a default ColorProvider if the host has not set one.
     */
    public ColorProvider getColorProvider() {
        if (colorProvider == null) {
            colorProvider = new ColorProvider();
        }
        return colorProvider;
    }

    @Override
    public void setColorProvider(ColorProvider colorProvider) {
        this.colorProvider = colorProvider;
    }

    /**
     * Maps headset call-button presses. A short press answers a ringing call through the UI
     * listeners, otherwise it ends the call; a long press declines a ringing call, otherwise it
     * toggles hold. Exceptions are only logged.
     */
    private class BluetoothUiListener implements BluetoothEventsListener {
        @Override
        public void onBluetoothCallButtonPressed() {

            try {
                if (incomingCall != null) {
                    // SIP call not established yet, let the UI answer it
                    mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
                    for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                        activeCallsUpdateListener.onAnswerCallViaBluetooth();
                    }
                } else {
                    // end current call
                    endCall();
                }
            } catch (Exception e) {
                Log.e(TAG, "[call-business-logic] BT", e);
            }

        }

        @Override
        public void onBluetoothCallButtonLongPressed() {
            try {
                if (incomingCall != null) {
                    // SIP call not established yet, let the UI decline it
                    for (ActiveCallsUpdateListener activeCallsUpdateListener : activeCallsUpdateListeners) {
                        activeCallsUpdateListener.onDeclineCallViaBluetooth();
                    }
                } else {
                    // toggle hold
                    toggleHold();
                }
            } catch (Exception e) {
                Log.e(TAG, "[call-business-logic] BT", e);
            }

        }

        @Override
        public void onBluetoothHeadsetConnected() {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        /**
         * When the headset disconnects during a video call, audio moves to the speaker; the
         * audio-source UI is refreshed in either case.
         */
        @Override
        public void onBluetoothHeadsetDisconnected() {
            Call currentCall = getCurrentCall();
            if (currentCall != null) {
                if (currentCall.isVideo()) {
                    switchSpeakerphone(true);
                }
            }
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        @Override
        public void onAudioStateChanged(int state) {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }
    }

    /**
     * Handles only MSG_INCOMINGCALL_TIMEOUT, which declines the still-ringing call. Messages run
     * on the looper of the thread that created the controller.
     */
    final class VideoActivityHandler extends Handler {
        static final int MSG_INCOMINGCALL_TIMEOUT = 9;

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "[call-business-logic] Message arrived: " + msg);

            switch (msg.what) {

            case MSG_INCOMINGCALL_TIMEOUT: {
                declineIncomingCall();
            }
                break;
            default:
                break;
            }
        }
    }

}
