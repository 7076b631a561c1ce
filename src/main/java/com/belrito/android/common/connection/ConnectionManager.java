/*
 * Runs login and logout across three channels: an XSI request step on a background thread, a SIP
 * connection manager and a chat (XMPP) connection manager. Login downloads a configuration
 * document, checks the license and picks an access device. It may pause for permissions or an
 * emergency confirmation through listener callbacks, then initLogin starts SIP, XMPP and XSI
 * setup, and each finishing channel calls verifyLoginCompleted, which decides the result once none
 * is still logging in. Logout waits in verifyLogoutCompleted for both SIP and chat to report
 * completion. xsiState, isCancel, configurationXml and the two listener lists are shared by all
 * these threads, and a connectivity receiver registered on successful login reports network
 * changes.
 */
package com.belrito.android.common.connection;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.OnNetworkStateChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.common.utils.DeviceUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContextUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.xbill.DNS.ResolverConfig;

/**
 * Implements both connection listener interfaces so that the SIP and chat managers call back into
 * verifyLoginCompleted and verifyLogoutCompleted when their own login or logout finishes.
 */
public class ConnectionManager implements CallConnectionListener, ChatConnectionListener {

    private static final String TAG = Log.getTagClient(ConnectionManager.class);
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * This list and loginListeners are the same instances handed to ChatConnectionManager, so
     * listeners added here also receive the chat manager's events.
     */
    private ArrayList<ConnectionEventListener> connectionEventListeners = new ArrayList<ConnectionEventListener>();
    private CopyOnWriteArrayList<LoginEventsListener> loginListeners = new CopyOnWriteArrayList<LoginEventsListener>();
    /**
     * Makes sure a loss of call functionality is reported only once; onCallFunctionalityAvailable
     * and logout reset it.
     */
    private boolean isConnectionLostNotified;
    /**
     * Set by cancelLogin(listener); verifyLoginCompleted and verifyLogoutCompleted turn their
     * outcome into a cancellation when it is set, then reset it.
     */
    private boolean isCancel;
    private ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * 16 * 1024 = 16384 chars read per call in getString.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private NetworkReceiver networkReceiver = new NetworkReceiver();

    /**
     * Holds the downloaded configuration text from downloadConfiguration until login finishes;
     * initLogin passes it to initSIP and a successful login may store it as restore info before
     * clearing it.
     */
    private String configurationXml;
    /**
     * xsiState goes to WAITING in login(), to CONNECTED in the initXSI thread, and to DISCONNECTED
     * on failure, cancelLogin() or logout.
     */
    private static final int STATE_WAITING_LOGIN_RESULT = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTED = 3;

    /**
     * volatile because the login, initXSI and logout threads write it while other threads read it
     * through isLoggingIn.
     */
    private volatile int xsiState = STATE_DISCONNECTED;
    private ISipConnectionManager sipConnectionManager;
    private ChatConnectionManager chatConnectionManager;

    public ConnectionManager() {
        sipConnectionManager = app.getCallControllerBusinessLogic().getSipConnectionManager();
        chatConnectionManager = new ChatConnectionManager(connectionEventListeners, loginListeners);
    }

    /**
     * Duplicates, as judged by equals, are ignored, so a listener added twice is notified once.
     */
    public void addConnectionEventListener(ConnectionEventListener connectionEventListener) {
        if (!connectionEventListeners.contains(connectionEventListener)) {
            connectionEventListeners.add(connectionEventListener);
        }
    }

    public void removeConnectionEventListener(ConnectionEventListener connectionEventListener) {
        if (connectionEventListeners.contains(connectionEventListener)) {
            connectionEventListeners.remove(connectionEventListener);
        }
    }

    /**
     * Resets state and stops SIP and chat without setting isCancel, so no cancellation message is
     * produced; clearing configurationXml forces a fresh download on the next login.
     */
    public void cancelLogin() {
        xsiState = STATE_DISCONNECTED;
        sipConnectionManager.cancelLogin();
        chatConnectionManager.cancelLogin();
        configurationXml = null;
    }

    /**
     * Resumes the flow that handleConfiguration paused with onPermissionsRequired;
     * handleShowEmergencyDialog may call initLogin, which then runs on this caller's thread.
     */
    public void onPermissionsHandled() {
        handleShowEmergencyDialog();
    }

    /**
     * Called after the user accepts the confirmation: records the one-time acceptance read by
     * shouldShowEmergencyDialog, then runs initLogin on a new thread because it makes a blocking
     * XSI request.
     */
    public void continueLogin() {
        UCSharedPreference.acceptOneTimeEmergencyDialog();
        new Thread() {
            @Override
            public void run() {
                initLogin();
            }
        }.start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void loginFromUi(LoginEventsListener loginListener) {
        addLoginListener(loginListener);
        if (!isLoggingIn()) {
            configurationXml = null;
            ClientCommonApplication.getInstance().setUCConfiguration(null);
            login();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void login() {
        if (!isLoggingIn()) {
            // Setting WAITING before the thread starts makes isLoggingIn true at once, and
            // verifyLoginCompleted keeps returning early until initXSI sets CONNECTED.
            xsiState = STATE_WAITING_LOGIN_RESULT;
            isCancel = false;
            chatConnectionManager.prepareForLogin();

            new Thread("loginThread") {
                @Override
                public void run() {
                    xsiLogin();
                }

                // Main path: fetch call settings, check the license, choose an access device,
                // download its configuration. Credential errors fail the login; any other
                // XsiException switches to dmLogin.
                private void xsiLogin() {
                    app.setIsOldLoginType(false);

                    app.recreateXsiManagers();

                    XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                    CallSettingsData callSettingsSummary = null;

                    try {
                        // Login with a new method
                        callSettingsSummary = ClientCommonApplication.getInstance()
                                .getCallControllerBusinessLogic().getCallSettingsData();

                    } catch (MissingCredentialsException e) {
                        // After a credential failure callSettingsSummary stays null, so the
                        // license block below is skipped and the thread ends.
                        onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
                    } catch (UnauthorizedXsiException e) {
                        onLoginFailed(R.string.login_failed_wrong_username_and_or_password);
                    } catch (XsiException e) {
                        dmLogin();
                        return;
                    }

                    // Proceed to check if the license is fine
                    if (callSettingsSummary != null) {
                        String license;
                        String configFile;

                        // The license field and default configuration file follow the form factor;
                        // for example a phone reads the mobile license and requests
                        // "mobile-config.xml".
                        if (app.isTablet()) {
                            license = callSettingsSummary.getBusinessCommunicatorTabletLicense();
                            configFile = "tablet-config.xml";
                        } else {
                            license = callSettingsSummary.getBusinessCommunicatorMobileLicense();
                            configFile = "mobile-config.xml";
                        }

                        // Only null counts as a missing license; any other value continues.
                        if (license == null) {
                            onLoginFailed(R.string.login_failed_invalid_license);
                        } else {
                            //Check if device lock is set
                            if (UCBuildTimeProperties.DEVICE_LOCK) {
                                // With DEVICE_LOCK the file name becomes the value from
                                // DeviceUtils.getBWMACNumber plus ".xml", replacing the
                                // form-factor default.
                                String macAddress = DeviceUtils.getBWMACNumber(app);
                                configFile = macAddress + ".xml";
                            }

                            LicenseManager.getInstance().setLicense(license);
                            LicenseManager.getInstance().populateLicenses(callSettingsSummary);
                            // The version is fetched now but applied at 234, after
                            // recreateXsiManagers has replaced the request manager.
                            BroadWorksVersion bwVersion = fetchBroadWorksVersion(xsiRequestManager);

                            ArrayList<AccessDevice> accessDeviceList = null;
                            try {
                                // A failed request leaves the list null, which ends in the "no
                                // device assigned" failure at 245.
                                accessDeviceList = xsiRequestManager.getAccessDevices();
                            } catch (XsiException e) {
                            }

                            if (accessDeviceList != null && !accessDeviceList.isEmpty()) {
                                AccessDevice selectedDevice = null;

                                // Try to get platform specific access device
                                for (AccessDevice accessDevice : accessDeviceList) {

                                    // The first pass only considers devices with an empty endpoint
                                    // type or one for which isEndpointTypeSCA is true; the pass at
                                    // 205 drops that filter. Example on a phone: devices A (other
                                    // endpoint type, mobile) and B (empty type, mobile) give B;
                                    // with only A the first pass finds nothing and the second
                                    // picks A.
                                    if (TextUtils.isEmpty(accessDevice.getEndpointType())
                                            || accessDevice.isEndpointTypeSCA()) {
                                        if (app.isTablet()) {
                                            if (accessDevice.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET)) {
                                                selectedDevice = accessDevice;
                                                break;
                                            }
                                        } else {
                                            if (accessDevice.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
                                                selectedDevice = accessDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Try to get any given access device as a failover
                                if (selectedDevice == null) {
                                    for (AccessDevice accessDevice : accessDeviceList) {
                                        if (app.isTablet()) {
                                            if (accessDevice.isDeviceTablet(UCBuildTimeProperties.DEVICE_TYPE_TABLET)) {
                                                selectedDevice = accessDevice;
                                                break;
                                            }
                                        } else {
                                            if (accessDevice.isDeviceMobile(UCBuildTimeProperties.DEVICE_TYPE_MOBILE)) {
                                                selectedDevice = accessDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // No device matched the form factor in either pass.
                                if (selectedDevice == null) {
                                    onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
                                    return;
                                }

                                Log.d(TAG, "Device type: " + selectedDevice.getDeviceType());
                                UCSharedPreference.setOwnLinePort(selectedDevice.getDeviceLinePort());

                                // The device type URL and file name are joined with no separator
                                // added; the device's own credentials authenticate the download.
                                boolean isDownloaded = downloadConfiguration(
                                        selectedDevice.getDeviceTypeUrl() + configFile, selectedDevice.getUserName(),
                                        selectedDevice.getPassword());

                                if (isDownloaded) {
                                    // Recreating the managers after the configuration is set gives
                                    // a new request manager, so the earlier version must be set on
                                    // it again.
                                    app.recreateXsiManagers();
                                    app.getXsiRequestManager().setVersion(bwVersion);
                                    handleConfiguration();
                                    // Uses the whole device list, not only the selected device.
                                    handleScaLinePorts(accessDeviceList);
                                } else {
                                    // The failure message depends on DEVICE_LOCK.
                                    if (UCBuildTimeProperties.DEVICE_LOCK) {
                                        onLoginFailed(R.string.failed_to_retrieve_config);
                                    } else {
                                        onLoginFailed(R.string.login_failed);
                                    }
                                }
                            } else {
                                onLoginFailed(R.string.login_failed_no_device_assigned_to_the_user);
                            }
                        }
                    }
                }

                // Fallback when the call settings request fails with a non-credential
                // XsiException: uses the stored server URL and last credentials to download the
                // configuration directly, with a fixed license set beforehand. Call settings are
                // fetched again after the managers are recreated, and a failure there ends the
                // login.
                private void dmLogin() {
                    LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - video");
                    String serverUrl = UCSharedPreference.getServerUrl();
                    String userName = UCSharedPreference.getLastLoggedInUser();
                    String password = UCSharedPreference.getLastLoggedInPassword();
                    boolean configDownloaded = downloadConfiguration(serverUrl, userName, password);

                    if (configDownloaded) {
                        app.setIsOldLoginType(true);
                        app.recreateXsiManagers();
                        CallSettingsData callSettingsSummary;
                        try {
                            callSettingsSummary = ClientCommonApplication.getInstance()
                                    .getCallControllerBusinessLogic().getCallSettingsData();

                            LicenseManager.getInstance().populateLicenses(callSettingsSummary);
                        } catch (XsiException unsatisfactoryLicense) {
                            onLoginFailed(R.string.login_failed);
                            return;
                        }
                        // The result is not set on the request manager here;
                        // fetchBroadWorksVersion only stores it in CallSettings.
                        fetchBroadWorksVersion(app.getXsiRequestManager());
                        handleConfiguration();
                    } else {
                        // Configuration download failed, so it is just a
                        // generic login failure
                        onLoginFailed(R.string.login_failed);
                    }
                }

                // Recreates the push manager from the new configuration, drops restore info when
                // both push kinds are off, then either continues to the emergency dialog decision
                // or asks listeners for permissions.
                private void handleConfiguration() {
                    app.getPushNotificationsManager().recreateUmsManager();

                    boolean shouldDisableRegularPushNotification = !app.getUCConfiguration()
                            .arePushNotificationsEnabled();
                    boolean shouldDisableChatPushNotification = !app.getUCConfiguration()
                            .arePushNotificationsForChatEnabled();

                    // Restore info is cleared only when both regular and chat push notifications
                    // are disabled.
                    if (shouldDisableRegularPushNotification && shouldDisableChatPushNotification
                            && UCSharedPreference.hasRestoreInfo()) {
                        UCSharedPreference.clearRestoreInfo();
                    }

                    // Disable chat push notification
                    if (shouldDisableChatPushNotification) {
                        chatConnectionManager.disableChatPn();
                        String pushId = UCSharedPreference.getUmsRegistrationId();
                        if (!TextUtils.isEmpty(pushId)) {
                        }
                    }

                    // Read after the possible clearing above, so a cleared session no longer skips
                    // the permission check.
                    boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();

                    // Check for required permissions
                    if (PermissionManager.hasAllPermissions() || isRestoreSession) {
                        handleShowEmergencyDialog();
                    } else {
                        // Notify interested parties
                        synchronized (loginListeners) {
                            for (LoginEventsListener loginListener : loginListeners) {
                                loginListener.onPermissionsRequired();
                            }
                        }
                    }
                }

                // Resets xsiState and stops SIP and chat before telling listeners, so isLoggingIn
                // is already false when they are notified.
                private void onLoginFailed(int messageRes) {
                    xsiState = STATE_DISCONNECTED;
                    sipConnectionManager.cancelLogin();
                    chatConnectionManager.cancelLogin();
                    synchronized (loginListeners) {
                        // Notify interested parties
                        for (LoginEventsListener loginListener : loginListeners) {
                            loginListener.onLoginFailed(app.getString(messageRes));
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Returns null on XsiException and leaves CallSettings unchanged; on success the version is
     * also stored in the CallSettings singleton.
     */
    private BroadWorksVersion fetchBroadWorksVersion(XsiRequestManager xsiRequestManager) {
        BroadWorksVersion bwVersion;
        try {
            bwVersion = xsiRequestManager.getVersion();
            CallSettings.getInstance().setBroadWorksVersion(bwVersion);
            Log.d(TAG, "BW Version: " + bwVersion);
        } catch (XsiException ex) {
            bwVersion = null;
        }
        return bwVersion;
    }

    public void onChatPNRegisterSuccesfull() {
        chatConnectionManager.onChatPNRegisterSuccesfull();
    }

    public void onChatPNRegisterFailed() {
        chatConnectionManager.onChatPNRegisterFailed();
    }

    /**
     * Only when the configuration enables this deployment, scans every device and takes the line
     * port of devices whose type matches the configured incoming or outgoing type; a later match
     * overwrites an earlier one. Example: D1 (incoming type, port p1) and D2 (outgoing type, port
     * p2) give p1 and p2. Without a match an empty string is stored, replacing any earlier value.
     */
    private void handleScaLinePorts(ArrayList<AccessDevice> accessDeviceList) {
        String scaIncomingLinePort = "";
        String scaOutgoingLinePort = "";
        UCConfiguration ucconfig = app.getUCConfiguration();
        if (ucconfig.isExtendedCallcontrolDeploymentSCA()) {
            for (AccessDevice accessDevice : accessDeviceList) {
                if (accessDevice.getDeviceType().equals(ucconfig.getExtendedCallControlDeviceTypeIncomingCalls())) {
                    scaIncomingLinePort = accessDevice.getDeviceLinePort();
                }
                if (accessDevice.getDeviceType().equals(ucconfig.getExtendedCallControlDeviceTypeOutgoingCalls())) {
                    scaOutgoingLinePort = accessDevice.getDeviceLinePort();
                }
            }
        }

        UCSharedPreference.setScaIncomingLinePort(scaIncomingLinePort);
        UCSharedPreference.setScaOutgoingLinePort(scaOutgoingLinePort);
    }

    /**
     * Restore sessions skip both prompts. Otherwise the confirmation dialog takes priority over
     * the emergency location update, and only when neither applies does initLogin run, on the
     * calling thread.
     */
    private void handleShowEmergencyDialog() {
        boolean isRestoreSession = UCSharedPreference.hasRestoreInfo();

        if (shouldShowEmergencyDialog() && !isRestoreSession) {
            onLoginRequiresConfirmation();
        } else if (app.getUCConfiguration().isEnableUpdateEmergencyLocationAtLogin() && !isRestoreSession) {
            onLoginUpdateEmergencyLocation();
        } else {
            initLogin();
        }
    }

    /**
     * Login waits here; continueLogin is the entry point that records the acceptance and proceeds
     * to initLogin.
     */
    private void onLoginRequiresConfirmation() {
        // Notify interested parties
        synchronized (loginListeners) {
            for (LoginEventsListener loginListener : loginListeners) {
                loginListener.onLoginRequiresConfirmation();
            }
        }
    }

    private void onLoginUpdateEmergencyLocation() {
        // Notify interested parties
        synchronized (loginListeners) {
            for (LoginEventsListener loginListener : loginListeners) {
                loginListener.onLoginUpdateEmergencyLocation();
            }
        }
    }

    /**
     * xsiState becomes CONNECTED as soon as initXsi returns; verifyLoginCompleted runs before the
     * conference data is stored, so listeners may learn of success first.
     */
    private void initXSI() {
        new Thread("initXSIThread") {
            @Override
            public void run() {
                Log.v(TAG, "[reconnect] initXSI");
                sipConnectionManager.initXsi();
                xsiState = STATE_CONNECTED;
                Log.v(TAG, "[reconnect] initXSI - connected");
                verifyLoginCompleted();
                ClientCommonApplication.getInstance().getMyRoomDataManager().storeOwnConferenceData();
            }
        }.start();
    }

    /**
     * && binds tighter than ||, so this is true when the confirmation dialog is enabled and still
     * pending or recurring, or when the device has no phone capability and the configuration asks
     * for the warning given the one-time acceptance flag. Example: confirmation disabled on a
     * device without telephony that wants the warning gives true.
     */
    private boolean shouldShowEmergencyDialog() {
        return ClientCommonApplication.getInstance().getUCConfiguration()
                .isConfirmationDialogEnabled()
                && (UCSharedPreference.shouldShowConfirmationDialog() || ClientCommonApplication
                .getInstance().getUCConfiguration().isConfirmationDialogRecurring())
                || !ContextUtils.hasPhoneCapabilities(app)
                && ClientCommonApplication.getInstance().getUCConfiguration()
                .shouldShowWarningDialogForEmergencyDialing(UCSharedPreference.isOneTimeEmergencyDialogAccepted());
    }

    /**
     * Only SIP is stopped immediately; chat and XSI may still finish, and verifyLoginCompleted
     * then reports login_canceled or logs out a channel that did connect. The listener is added so
     * it receives that outcome.
     */
    public void cancelLogin(LoginEventsListener loginListener) {
        isCancel = true;
        // disconnect immediately;
        sipConnectionManager.cancelLogin();
        addLoginListener(loginListener);
    }

    /**
     * Clearing connectionEventListeners stops connectivity events; the thread logs out SIP, XMPP
     * and XSI in that order, and completion is reported through the callbacks to
     * verifyLogoutCompleted, not here.
     */
    public void logout(LoginEventsListener logoutListener) {
        Log.d(TAG, "[reconnect] logout");
        connectionEventListeners.clear();
        isConnectionLostNotified = false;
        addLoginListener(logoutListener);
        new Thread("logoutThread") {
            @Override
            public void run() {
                sipConnectionManager.logoutSIP();
                chatConnectionManager.logoutXMPP();
                jLogout();
                xsiState = STATE_DISCONNECTED;
            }
        }.start();
    }

    /**
     * Skipped when no request manager exists; any exception from the request is swallowed.
     */
    public void jLogout() {
        try {
            XsiRequestManager xsiRequestManager = this.app.getXsiRequestManager();
            if (xsiRequestManager != null) {
                xsiRequestManager.doJLogout();
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty URL returns false without a request. Success needs non-empty text, which becomes
     * the app configuration and configurationXml and is announced to connection listeners; any
     * Throwable is logged and gives false.
     */
    private boolean downloadConfiguration(String configurationUrl, String userName, String password) {
        boolean isDownloaded = false;
        if (!TextUtils.isEmpty(configurationUrl)) {
            try {
                Log.v(TAG, "[reconnect] downloadConfiguration in with URL=" + configurationUrl);
                XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
                String ucConfig = getString(xsiRequestManager.downloadConfiguration(configurationUrl, userName, password));
                if (!TextUtils.isEmpty(ucConfig)) {
                    app.setUCConfiguration(ucConfig);
                    configurationXml = ucConfig;
                    synchronized (connectionEventListeners) {
                        for (ConnectionEventListener conListener : connectionEventListeners) {
                            conListener.onConfigurationUpdated();
                        }
                        isDownloaded = true;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "[reconnect] downloadConfiguration exception", e);
            }
        }
        return isDownloaded;
    }

    /**
     * The logged-in flag is set before callbacks run, so listeners see the app as logged in.
     */
    private void notifyLoginSuccess() {
        app.setLoggedIn(true);
        app.notifyActivityStateChanged();
        synchronized (loginListeners) {
            for (LoginEventsListener login : loginListeners) {
                login.onLoginSuccess();
            }
        }
    }

    /**
     * Reads the whole reader in chunks of up to 16384 chars until read returns -1, then closes it.
     * Example: 40000 chars can arrive as 16384, 16384 and 7232.
     */
    private static String getString(Reader reader) throws IOException {

        final char[] buffer = new char[BUFFER_SIZE];
        StringBuilder result = new StringBuilder();

        while (true) {
            int charRead = reader.read(buffer, 0, buffer.length);
            if (charRead == -1) {
                break;
            }
            result.append(buffer, 0, charRead);
        }
        reader.close();

        return result.toString();
    }

    /**
     * Called from the SIP and chat callbacks and the initXSI thread, and synchronized so they
     * decide one at a time; callers return early while any channel is still logging in, so the
     * last one decides. Login succeeds if at least one of XSI, SIP or XMPP connected: for example
     * XSI connected with SIP and chat failed still counts as success.
     */
    private synchronized void verifyLoginCompleted() {
        Log.v(TAG, "[reconnect] verifyLoginCompleted");
        if (xsiState == STATE_WAITING_LOGIN_RESULT || sipConnectionManager.isLoggingIn()
                || chatConnectionManager.isLoggingIn()) {
            return;
        }

        if (xsiState == STATE_CONNECTED || app.getCallControllerBusinessLogic().isSipConnected()
                || chatConnectionManager.isXmppConnected()) {
			/*
             * At this point login is ready. Register receiver to detect network state change
			 */
            app.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // A cancelled login that still connected is logged out; isCancel stays set, so
            // verifyLogoutCompleted reports login_canceled.
            if (!isCancel) {
                notifyLoginSuccess();
                notifyConnectivityChange();
                // Restore info is stored only when SIP is disabled.
                if (!app.isSipEnabled()) {
                    // Store restore info after successful XSI login, only if SIP has been disabled
                    UCSharedPreference.storeRestoreInfo(configurationXml, CallController.getInstance().getCachedCallSettingsData());
                }
                configurationXml = null;
            } else {
                // Login was cancelled meanwhile, so log out again
                logout(null);
            }
        } else {
			/*
			 * No connection could be established, notify UI about the failure.
			 */
            String errorReason = isCancel == true ? app.getString(R.string.login_canceled): app.getString(R.string.login_failed);
            // The message is chosen before isCancel is reset, so a cancelled login reports
            // login_canceled.
            if (isCancel) {
                isCancel = false;
            }

            // Notify interested parties
            synchronized (loginListeners) {
                for (LoginEventsListener loginListener : loginListeners) {
                    loginListener.onLoginFailed(errorReason);
                }
            }
        }
    }

    /**
     * Continues only after both SIP and chat report logout completion; the first callback returns
     * silently. Removes this object as SIP listener, then reports either a cancelled login or a
     * logout success.
     */
    private synchronized void verifyLogoutCompleted() {
        Log.v(TAG, "[reconnect] verifyLogoutCompleted");
        if ((sipConnectionManager.isLogoutCompleted() && chatConnectionManager.isLogoutCompleted())) {
            ClientCommonApplication.getInstance().setLoggedIn(false);
            sipConnectionManager.removeCallConnectionListener(this);
            if (isCancel) {
                isCancel = false;
                synchronized (loginListeners) {
                    for (LoginEventsListener loginListener : loginListeners) {
                        loginListener.onLoginFailed(app.getString(R.string.login_canceled));
                    }
                }
            } else {

                // Notify interested parties
                synchronized (loginListeners) {
                    for (LoginEventsListener login : loginListeners) {
                        login.onLogoutSuccess();
                    }
                }
            }
        }
    }

    /**
     * Sends at most one connectivity change per loss, and only when SIP is enabled.
     */
    private void notifyUI() {
        if (!isConnectionLostNotified) {
            if (app.isSipEnabled()) {
                notifyConnectivityChange();
                isConnectionLostNotified = true;
            }
        }
    }

    private void notifyConnectivityChange() {
        for (ConnectionEventListener conListener : connectionEventListeners) {
            conListener.onConnectivityChange();
        }
    }

    public boolean hasNetworkConnectivity() {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = (networkInfo != null && networkInfo.isConnected());
        Log.v(TAG, "[reconnect] hasNetwork " + isConnected);
        return isConnected;
    }

    /**
     * Synchronized on the receiver so forced checks do not overlap; a check runs only when an
     * enabled channel is disconnected, while the chat manager is forced in every case.
     */
    public void forceUpdateNetworkState() {
        // Force receiver to check network state if sip or xmpp is not connected
        synchronized (networkReceiver) {
            if (app.isSipEnabled() && !app.getCallControllerBusinessLogic().isSipConnected()
                    || app.isXmppEnabled() && !app.isXmppConnected()) {
                networkReceiver.updateNetworkState();
            }
            chatConnectionManager.forceUpdateNetworkState();
        }
    }

    /**
     * Returns the last known connected state, which is false until the first update.
     */
    public boolean registerNetworkStateChangeListener(OnNetworkStateChangedListener listener) {
        return networkReceiver.registerListener(listener);
    }

    public void unregisterNetworkStateChangeListener(OnNetworkStateChangedListener listener) {
        networkReceiver.unregisterListener(listener);
    }

    /**
     * Tracks the last network identity and connected flag and notifies state listeners only when
     * either changes.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        private String previousNetworkID = null;
        private boolean previousNetworkConnectedState = false;

        private ArrayList<OnNetworkStateChangedListener> listeners = new ArrayList<OnNetworkStateChangedListener>();

        public NetworkReceiver() {
            refreshDNS();
        }

        /**
         * The work moves to a new thread because updateNetworkState locks this ConnectionManager,
         * which login verification may be holding.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                new Thread() {
                    public void run() {
                        updateNetworkState();
                    }
                }.start();

            }
        }

        public boolean registerListener(OnNetworkStateChangedListener listener) {
            this.listeners.add(listener);
            return previousNetworkConnectedState;
        }

        public void unregisterListener(OnNetworkStateChangedListener listener) {
            this.listeners.remove(listener);
        }

        /**
         * Example: first call on "WIFI:net1" always notifies, since previousNetworkID starts null;
         * switching to "WIFI:net2" notifies though isConnected is unchanged; losing the network
         * gives id "" and notifies with false. Previous values are updated only after listeners
         * run.
         */
        public void updateNetworkState() {
            synchronized (ConnectionManager.this) {
                Log.v(TAG, "[reconnect] onNetwork State change Receive");
                NetworkInfo info = cm.getActiveNetworkInfo();
                boolean isConnected = (info != null && info.isConnected());
                String networkID = getNetworkID();

                // This is for the case when the type of the network is not changed but different network is used,
                // e.g. switching from one wifi network to another or between wifi aps in wifi extender
                boolean isNetworkChanged;
                isNetworkChanged = (!networkID.equals(previousNetworkID) || isConnected != previousNetworkConnectedState);

                Log.v(TAG, "[reconnect] updateNetworkState -> isConnected: " + isConnected
                        + ", previousNetworkConnectedState: " + previousNetworkConnectedState + ", networkID: "
                        + networkID + ", previousNetworkID: " + previousNetworkID);

                if (isNetworkChanged) {
                    for (OnNetworkStateChangedListener listener : listeners) {
                        listener.onNetworkStateChanged(isConnected);
                    }
                    previousNetworkID = networkID;
                    previousNetworkConnectedState = isConnected;
                }
            }
        }

        /**
         * Returns "" with no connected network, otherwise type name, ':' and extra info;
         * String.valueOf turns a null extra info into "null".
         */
        private String getNetworkID() {
            String networkID = "";
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                networkID = String.valueOf(info.getTypeName()) + ':' + String.valueOf(info.getExtraInfo());
            }
            return networkID;
        }
    }

    /**
     * Reloads the dnsjava resolver configuration on a separate thread.
     */
    private void refreshDNS() {
        new Thread() {
            public void run() {
                ResolverConfig.refresh();
            }
        }.start();
    }

    /**
     * A failed profile request does not stop login. Listeners are registered before each init so
     * completion callbacks are not missed; XSI starts last. The profile request blocks, so callers
     * run this off the main thread.
     */
    private void initLogin() {
        // Before init SIP, retrieve profile using Xsi call
        XsiRequestManager xsiRequestManager = app.getXsiRequestManager();

        try {
            UserProfileData userProfileData = xsiRequestManager.getProfileRequest();
            ClientCommonApplication.getInstance().setUserProfileData(userProfileData);
        } catch (XsiException e) {
        }
        sipConnectionManager.addCallConnectionListener(this);
        sipConnectionManager.initSIP(configurationXml);
        chatConnectionManager.addCallConnectionListener(this);
        chatConnectionManager.initXMPP();
        initXSI();
    }

    @Override
    public void onSipLoginCompleted() {
        verifyLoginCompleted();
    }

    /**
     * Reports success directly, without waiting for chat or XSI through verifyLoginCompleted.
     */
    @Override
    public void onSipQuickLoginCompleted() {
        notifyLoginSuccess();
    }

    @Override
    public void onSipLogoutCompleted() {
        verifyLogoutCompleted();
    }

    @Override
    public void onCallFunctionalityAvailable() {
        // Re-arms notifyUI so the next loss is reported again.
        isConnectionLostNotified = false;
        notifyConnectivityChange();
    }

    @Override
    public void onCallFunctionalityUnavailable() {
        notifyUI();
    }

    public boolean arePNDisconnected() {
        return sipConnectionManager.arePNDisconnected();
    }

    public boolean arePNConnected() {
        return sipConnectionManager.arePNConnected();
    }

    public boolean arePNForChatConnected() {
        return chatConnectionManager.arePNForChatConnected();
    }

    /**
     * Null and duplicate listeners are ignored; the lock makes the check and add one step.
     */
    public void addLoginListener(LoginEventsListener loginListener) {
        synchronized (loginListeners) {
            if (loginListener != null && !loginListeners.contains(loginListener)) {
                loginListeners.add(loginListener);
            }
        }
    }

    public void removeLoginListener(LoginEventsListener loginListener) {
        synchronized (loginListeners) {
            loginListeners.remove(loginListener);
        }
    }

    /**
     * True while any of XSI, SIP or chat is still logging in.
     */
    public boolean isLoggingIn() {
        return (xsiState == STATE_WAITING_LOGIN_RESULT) || sipConnectionManager.isLoggingIn()
                || chatConnectionManager.isLoggingIn();
    }

    public void loginXMPPOnForeground() {
        chatConnectionManager.loginXMPPOnForeground();
    }

    public void logoutXMPPOnBackground() {
        chatConnectionManager.logoutXMPPOnBackground();
    }

    public boolean isXmppConnecting() {
        return chatConnectionManager.isXmppConnecting();
    }

    @Override
    public void onChatLoginCompleted() {
        verifyLoginCompleted();
    }

    @Override
    public void onChatLogoutCompleted() {
        verifyLogoutCompleted();
    }

    /**
     * The XMPP-only and foreground/background methods below forward straight to the chat manager
     * without touching xsiState or SIP.
     */
    public void loginXMPPOnly() {
        chatConnectionManager.loginXMPPOnly();
    }

    public void logoutXMPPOnly() {
        chatConnectionManager.logoutXMPPOnly();
    }
}
