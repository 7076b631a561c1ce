/*
 * Tracks the chat session as two state codes: xmppState for the XMPP connection and pnChatState
 * for chat push-notification registration. It moves them through login, logout,
 * background/foreground switches and XMPP-only sessions. Public calls set xmppState and start
 * worker threads that ask the application's XmppManager to log in or close. The XmppManager then
 * answers through the XMPPConnectionListener callbacks, which read the current state to choose the
 * next state, notify listeners and perhaps start a ReconnectThread. The ReconnectThread retries
 * XMPP login and chat push registration with growing delays, and the NetworkReceiver starts it
 * when the network changes. prepareForLogin must come before initXMPP, because a connection that
 * succeeds while the state is still DISCONNECTED is logged out again.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.push.UCOneRegistrationIntentService;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.ums.UmsManager;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.xbill.DNS.ResolverConfig;

public class ChatConnectionManager implements XMPPConnectionListener {

    private static final String TAG = Log.getTagClient(ChatConnectionManager.class);

    /**
     * Shared by xmppState and pnChatState; pnChatState only ever takes CONNECTED, DISCONNECTED,
     * RECONNECTING or WAITING_LOGIN_RESULT.
     */
    private static final int STATE_WAITING_LOGIN_RESULT = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_RECONNECTING = 5;
    private static final int STATE_WAITING_LOGOUT_RESULT = 7;
    // special state that will allow to activate only XMPP backend that will
    // allow to receive presence information
    private static final int STATE_SINGLE_CONNECTING = 9;
    // special state that will forbid to use XMPP backend till restart of the
    // application
    private static final int STATE_SINGLE_DISCONNECTING = 11;
    // should be used to distinguish between background-foreground switches and
    // otherwise it would not be possible to distinguish between state where
    // user turns off application and a one when application goes to the
    // background
    private static final int STATE_FOREGROUND_CONNECTING = 13;
    // should be used to distinguish between background-foreground switches and
    // otherwise it would not be possible to distinguish between state where
    // user turns off application and a one when application goes to the
    // background
    private static final int STATE_BACKGROUND_DISCONNECTING = 15;
    // should be used to distinguish between background-foreground switches and
    // otherwise it would not be possible to distinguish between state where
    // user turns off application and a one when application goes to the
    // background
    private static final int STATE_BACKGROUND_DISCONNECTED = 19;
    // used to fast switching when user had single xmpp session started but then
    // turned on all backends
    private static final int STATE_SINGLE_DISCONNECTED = 17;

    /**
     * Upper bound for xmppTimeout, which doubles after each failed connection attempt.
     */
    private static final int MAX_XMPP_TIMEOUT = 60000;

    private static final int DEFAULT_XMPP_TIMEOUT = 10000;

    /**
     * Volatile because worker threads, XmppManager callbacks and the receiver thread all read and
     * write these fields, many of them outside any lock.
     */
    private volatile int xmppState = STATE_DISCONNECTED;
    private volatile int pnChatState = STATE_DISCONNECTED;

    /**
     * At most one retry thread exists; null means none is running, and only the synchronized
     * start/stop methods change it.
     */
    private ReconnectThread reconnectThread;
    /**
     * Passed to loginXmpp; doubled on each failure and reset to DEFAULT_XMPP_TIMEOUT on connect or
     * disconnect.
     */
    private int xmppTimeout = DEFAULT_XMPP_TIMEOUT;
    /**
     * The caller owns this list; it is iterated here without a lock.
     */
    private ArrayList<ConnectionEventListener> connectionEventListeners;
    private CopyOnWriteArrayList<LoginEventsListener> loginListeners;
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    private ConnectivityManager cm;

    /**
     * Guarded by synchronizing on the list itself for every add, remove and iteration.
     */
    private final ArrayList<ChatConnectionListener> chatConnectionListeners = new ArrayList<>();

    private NetworkReceiver networkReceiver;

    public ChatConnectionManager(ArrayList<ConnectionEventListener> connectionEventListeners,
            CopyOnWriteArrayList<LoginEventsListener> loginListeners) {
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.connectionEventListeners = connectionEventListeners;
        this.loginListeners = loginListeners;
        // Creating the receiver triggers a DNS refresh, but it is only registered for connectivity
        // broadcasts once a first login succeeds in verifyLoginCompleted.
        networkReceiver = new NetworkReceiver();
    }

    public void addCallConnectionListener(ChatConnectionListener listener) {
        synchronized (chatConnectionListeners) {
            // Adding the same listener twice has no effect.
            if (!chatConnectionListeners.contains(listener)) {
                chatConnectionListeners.add(listener);
            }
        }
    }

    public void removeCallConnectionListener(ChatConnectionListener listener) {
        synchronized (chatConnectionListeners) {
            chatConnectionListeners.remove(listener);
        }
    }

    /**
     * When XMPP is disabled, the failure path runs at once, so a WAITING_LOGIN_RESULT state still
     * resolves to DISCONNECTED and the login-completed listeners fire.
     */
    public void initXMPP() {
        MockMSRPChatManager.getInstance().clear();
        if (app.isXmppEnabled()) {
            loginXMPP(false);
        } else {
            onXMPPConnectionFailed();
        }
    }

    /**
     * When presence aggregation is configured, asks UmsManager for the server version. The answer
     * is handled on a new thread, which looks for the enabled "system"/"presence aggregation"
     * feature and then continues the login. If the request can't be sent, or it throws, login
     * continues at once with aggregation reported as false.
     */
    private void loginXMPP(final boolean isReconnect) {
        // if enabled we will try get info about server capabilities
        if (ClientCommonApplication.getInstance().getUCConfiguration().isPresenceAggregationEnabled()) {
            try {
                UmsManager umsManager = ClientCommonApplication.getInstance().getPushNotificationsManager()
                        .getUmsManager();
                UmsManager.IGenericResult asanwer = new UmsManager.IGenericResult() {

                    @Override
                    public void onRequestFinished(int requestType, UmsManager.Status status, final Object result) {
                        new Thread() {
                            @Override
                            public void run() {
                                // A result that is not a Version, such as an error, leaves the
                                // flag false, and login still goes ahead.
                                boolean isAgregationSupported = false;
                                if (result instanceof UmsManager.Version) {
                                    UmsManager.Version.Feature feature = ((UmsManager.Version) result).
                                            getFeature("system", "presence aggregation");
                                    if (feature != null && feature.m_enabled) {
                                        // presence aggregation is enabled on
                                        // server side
                                        isAgregationSupported = true;
                                    } else {
                                        isAgregationSupported = false;
                                    }
                                }
                                resumeXmppLogin(isReconnect, isAgregationSupported);
                            }
                        }.start();
                    }
                };

                // Returns only when the request was accepted, because the callback will then call
                // resumeXmppLogin; falling through as well would start two logins.
                if (umsManager.getVersion(asanwer)) {
                    return;
                }
            } catch (Exception e) {
                /* fallthrough */
            }
        }
        Log.e(TAG, "[reconnect] loginXMPP - can't check for presence aggregation");
        resumeXmppLogin(isReconnect, false); // false means that presence
                                             // aggregation support is unknown
    }

    /**
     * Runs loginXmpp on its own thread so callers and UMS callbacks are not blocked. The outcome
     * arrives later through the onXMPP* callbacks, because this object is passed as the listener.
     */
    private void resumeXmppLogin(final boolean isReconnect, final boolean isPresenceAggregationEnabled) {
        new Thread("loginXMPPThread") {
            @Override
            public void run() {
                Log.v(TAG, "[reconnect] loginXMPP");
                app.getXmppManager().loginXmpp(ChatConnectionManager.this, xmppTimeout, isReconnect,
                        isPresenceAggregationEnabled);
            }
        }.start();
    }

    /**
     * Only resets the state and does not stop a login in progress; if that login later succeeds,
     * onXMPPConnected sees DISCONNECTED and logs out.
     */
    public void cancelLogin() {
        xmppState = STATE_DISCONNECTED;
    }

    public void logoutXMPPOnly() {
        // Read before the state is overwritten. When a login is still in flight, logoutNoState
        // must not fake a disconnect, because the pending login result will arrive and be handled
        // under SINGLE_DISCONNECTING.
        boolean isConnecting = (xmppState == STATE_WAITING_LOGIN_RESULT || xmppState == STATE_RECONNECTING
                || xmppState == STATE_FOREGROUND_CONNECTING || xmppState == STATE_SINGLE_CONNECTING);

        xmppState = STATE_SINGLE_DISCONNECTING;
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onLogoutXmppOnlyStarted();
        }
        logoutNoState(isConnecting);
    }

    public void loginXMPPOnly() {
        xmppState = STATE_SINGLE_CONNECTING;
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onLoginXmppOnlyStarted();
        }
        // Passes true so the XmppManager treats this as a reconnect.
        loginXMPP(true); // always reconnect in this case
    }

    /**
     * From CONNECTED, starts closing. From DISCONNECTED, goes straight to BACKGROUND_DISCONNECTED.
     * From a connecting state, only relabels, so the pending result settles it: a failure ends in
     * BACKGROUND_DISCONNECTED, and a success triggers logoutXMPP.
     */
    public synchronized void logoutXMPPOnBackground() {
        if (xmppState == STATE_CONNECTED) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
            logoutNoState(false);
        } else if (xmppState == STATE_DISCONNECTED) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        }
        //cases when we are switching from connecting to background
        else if (xmppState == STATE_FOREGROUND_CONNECTING || xmppState == STATE_SINGLE_CONNECTING ||
                xmppState == STATE_RECONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTING;
        }
    }

    public synchronized void loginXMPPOnForeground() {
        // Login only starts from the fully backgrounded state; any other state is left alone.
        if (xmppState == STATE_BACKGROUND_DISCONNECTED) {
            xmppState = STATE_FOREGROUND_CONNECTING;
            loginXMPP(true); // always reconnect in this case
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            // disconnect still in progress: mark it so the pending
            // disconnect result triggers a new login
            xmppState = STATE_FOREGROUND_CONNECTING;
        }
    }

    /**
     * Full logout: the XMPP session, pending chats and chat push registration (or the UMS manager)
     * are all torn down.
     */
    public void logoutXMPP() {
        boolean isConnecting = (xmppState == STATE_WAITING_LOGIN_RESULT || xmppState == STATE_RECONNECTING
                || xmppState == STATE_FOREGROUND_CONNECTING || xmppState == STATE_SINGLE_CONNECTING);
        xmppState = STATE_WAITING_LOGOUT_RESULT;
        logoutNoState(isConnecting);
        MockMSRPChatManager.getInstance().clear();
        logoutPN();
    }

    private void logoutNoState(final boolean isConnecting) {
        // The retry loop is stopped first so it cannot start a new login while the session is
        // being closed.
        stopReconnectThread();
        new Thread("logoutXMPPThread") {
            @Override
            public void run() {
                Log.d(TAG, "[reconnect] logoutXMPP");
                XmppManager xmppManager = app.getXmppManager();
                // If connected, closeXmpp's callback finishes the logout. Otherwise the disconnect
                // is reported here directly, unless a login is still in flight and will report its
                // own outcome.
                if (app.isXmppConnected()) {
                    xmppManager.closeXmpp();
                } else {
                    if (!isConnecting) {
                        onXMPPDisconnected();
                    }
                }
            }
        }.start();
    }

    /**
     * Skipped while a logout, background disconnect or XMPP-only disconnect is pending.
     * SINGLE_CONNECTING is kept so that a success is still handled as an XMPP-only connect.
     */
    private synchronized void reconnectXMPP() {
        if (app.isXmppEnabled() && xmppState != STATE_WAITING_LOGOUT_RESULT &&
                xmppState != STATE_BACKGROUND_DISCONNECTING &&
                xmppState != STATE_SINGLE_DISCONNECTING) {
            Log.d(TAG, "[reconnect] reconnectXMPP");
            if (xmppState != STATE_SINGLE_CONNECTING) {
                xmppState = STATE_RECONNECTING;
            }
            loginXMPP(true);
        }
    }

    @Override
    public void onXMPPConnectionLost() {
        Log.v(TAG, "[reconnect] onXMPPConnectionLost");
        if (xmppState == STATE_CONNECTED) {
            xmppState = STATE_DISCONNECTED;
            MockMSRPChatManager.getInstance().storePendingChatBeans();
            notifyXmppConnectionLost();
            if (ClientCommonApplication.getInstance().isXmppEnabled())
                ClientCommonApplication.getInstance().getXmppContactManager().clearPresenceInformation();
            startReconnectThread();
        } else if (xmppState == STATE_WAITING_LOGIN_RESULT || xmppState == STATE_RECONNECTING
                || xmppState == STATE_FOREGROUND_CONNECTING || xmppState == STATE_SINGLE_CONNECTING) {
            onXMPPConnectionFailed();
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
            onXMPPDisconnected();
        }
    }

    @Override
    public void onXMPPReconnected() {
        Log.v(TAG, "[reconnect] onXMPPReconnected");
        // Sets CONNECTED whatever the previous state was.
        xmppState = STATE_CONNECTED;
        app.getOwnPresenceManager().onConnectionRestored();
        MockMSRPChatManager.getInstance().restorePendingChatBeans();
    }

    @Override
    public void onXMPPConnected() {
        Log.v(TAG, "[reconnect] onXMPPConnected");
        // A success resets the backoff, so the next failure starts doubling again from the
        // default.
        xmppTimeout = DEFAULT_XMPP_TIMEOUT;
        // Only a first login (WAITING_LOGIN_RESULT) runs verifyLoginCompleted. Reconnects of every
        // kind just restore the chats that were held while the connection was down.
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_CONNECTED;
            Log.v(TAG, "[reconnect] onXMPPConnected - connected");
            boolean pushNotificationsForChatEnabled = app.getUCConfiguration()
                    .arePushNotificationsForChatEnabled();
            // when PN chat was connected we mark it as enabled
            if (pushNotificationsForChatEnabled
                    && !TextUtils.isEmpty(UCSharedPreference.getUmsToken())) {
                pnChatState = STATE_CONNECTED;
            }
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnected");
            xmppState = STATE_CONNECTED;
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
        } else if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_CONNECTED;
            // mark that session is active
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onXmppOnlyConnect();
            }
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_CONNECTED;
            MockMSRPChatManager.getInstance().restorePendingChatBeans();
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING ||
                xmppState == STATE_DISCONNECTED || xmppState == STATE_WAITING_LOGOUT_RESULT ||
                xmppState == STATE_SINGLE_DISCONNECTING || xmppState == STATE_SINGLE_DISCONNECTED) {
            //we can be here if connection succeeded but user wants to disconnect
            logoutXMPP();
            return;
        }
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onConnectivityChange();
        }
        app.notifyActivityStateChanged();
        app.getOwnPresenceManager().onConnectionRestored();
    }

    @Override
    public void onXMPPConnectionFailed() {
        // Backoff example: 10000 → 20000 → 40000 → 80000, capped to 60000, and it stays there
        // until a connect or disconnect resets it.
        xmppTimeout *= 2;
        if (xmppTimeout > MAX_XMPP_TIMEOUT) {
            xmppTimeout = MAX_XMPP_TIMEOUT;
        }

        Log.v(TAG, "[reconnect] onXMPPConnectionFailed");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            // mark that session is inactive
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onXmppOnlyConnectFailed();
            }
            startReconnectThread();
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_SINGLE_DISCONNECTING) {
            xmppState = STATE_SINGLE_DISCONNECTED;
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
            // Returns because onXMPPDisconnected already sends the connection-lost notifications.
            onXMPPDisconnected();
            return;
        }
        notifyXmppConnectionLost();
    }

    @Override
    public void onXMPPConnectionUnauthorised() {
        Log.v(TAG, "[reconnect] onConnectionUnauthorised");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) {
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
            synchronized (loginListeners) {
                for (LoginEventsListener listener : loginListeners) {
                    listener.onXMPPConnectionUnauthorised();
                }
            }
        } else if (xmppState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
        }
        if (xmppState == STATE_SINGLE_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
            // mark that session is inactive
            for (ConnectionEventListener listener : connectionEventListeners) {
                listener.onXmppOnlyConnectFailed();
            }
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            xmppState = STATE_DISCONNECTED;
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        }
        notifyXmppConnectionLost();
    }

    @Override
    public void onXMPPDisconnected() {
        Log.v(TAG, "[reconnect] onXMPPDisconnected");
        // Clears stored credentials on every disconnect.
        xmppTimeout = DEFAULT_XMPP_TIMEOUT;
        app.getXmppManager().clearCredentials();
        if (xmppState == STATE_SINGLE_DISCONNECTING) {
            xmppState = STATE_SINGLE_DISCONNECTED;
        } else if (xmppState == STATE_BACKGROUND_DISCONNECTING) {
            xmppState = STATE_BACKGROUND_DISCONNECTED;
        } else if (xmppState == STATE_FOREGROUND_CONNECTING) {
            loginXMPP(true);
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {
            xmppState = STATE_DISCONNECTED;
            app.getXmppContactManager().clearAll(true);
            synchronized (chatConnectionListeners) {
                for (ChatConnectionListener listener : chatConnectionListeners) {
                    listener.onChatLogoutCompleted();
                }
            }
        } else {
            onXMPPConnectionLost();
            return;
        }
        MockMSRPChatManager.getInstance().clearPendingChatBeans();
        notifyXmppConnectionLost();
    }

    /**
     * Runs after both a successful and a failed first login; login-completed listeners fire either
     * way. The network receiver is only registered on success.
     */
    private synchronized void verifyLoginCompleted() {
        if (xmppState == STATE_CONNECTED) {
            app.registerReceiver(networkReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            boolean pushNotificationsForChatEnabled = app.getUCConfiguration()
                    .arePushNotificationsForChatEnabled();
            if (pushNotificationsForChatEnabled) {
                // Set from the stored token, then overwritten to WAITING_LOGIN_RESULT once
                // registration is started; onChatPNRegisterSuccesfull or onChatPNRegisterFailed
                // later set the final value.
                pnChatState = (TextUtils.isEmpty(UCSharedPreference.getUmsToken())) ? STATE_DISCONNECTED
                        : STATE_CONNECTED;
                if (pnChatState == STATE_CONNECTED) {
                    try {
                        // Called only for its effect of obtaining the manager; a failure is
                        // ignored.
                        app.getPushNotificationsManager().getUmsManager();
                    } catch (Exception e) {
                        // manager is obtained again during registration
                    }
                }
                // if push notifications for chat are enabled it autoregisters
                // for push
                Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
                intent.setAction("action_register_chat");
                app.startService(intent);
                pnChatState = STATE_WAITING_LOGIN_RESULT;
            }
        }
        synchronized (chatConnectionListeners) {
            for (ChatConnectionListener listener : chatConnectionListeners) {
                listener.onChatLoginCompleted();
            }
        }
    }

    /**
     * Only starts from DISCONNECTED; RECONNECTING then blocks further registrations until a
     * register result resets the state.
     */
    private void reconnectPNChat() {
        if (app.getUCConfiguration().arePushNotificationsForChatEnabled()
                && pnChatState == STATE_DISCONNECTED) {
            Log.d(TAG, "[reconnect] reconnectPNChat");
            pnChatState = STATE_RECONNECTING;
            Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
            intent.setAction("action_register_chat");
            app.startService(intent);
        }
    }

    public boolean isXmppConnecting() {
        return (xmppState == STATE_RECONNECTING || xmppState == STATE_FOREGROUND_CONNECTING
                || xmppState == STATE_SINGLE_CONNECTING || xmppState == STATE_WAITING_LOGIN_RESULT);
    }

    /**
     * Used on loss, failure and disconnect paths alike, so the own presence manager, the chat list
     * and connectivity listeners always see the drop.
     */
    private void notifyXmppConnectionLost() {
        app.getOwnPresenceManager().onConnectionLost();
        MockMSRPChatManager.getInstance().clearChats();
        for (ConnectionEventListener listener : connectionEventListeners) {
            listener.onConnectivityChange();
        }
    }

    /**
     * With chat push enabled, clears restore info and unregisters. Otherwise the UMS manager is
     * released, after its reference is cleared from the push notifications manager.
     */
    private void logoutPN() {
        if (app.getUCConfiguration().arePushNotificationsForChatEnabled()) {
            UCSharedPreference.clearRestoreInfo();
            disableChatPn();
        } else {
            try {
                UmsManager umsManager = app.getPushNotificationsManager().getUmsManager();
                if (umsManager != null) {
                    app.getPushNotificationsManager().clearUmsManager();
                    umsManager.release();
                }
            } catch (Exception e) {
                // can be skipped, there is no manager to release
            }
        }
    }

    public boolean arePNForChatConnected() {
        return pnChatState == STATE_CONNECTED;
    }

    public void onChatPNRegisterSuccesfull() {
        pnChatState = STATE_CONNECTED;
    }

    public void onChatPNRegisterFailed() {
        pnChatState = STATE_DISCONNECTED;
        startReconnectThread();
    }

    public boolean isLoggingIn() {
        return xmppState == STATE_WAITING_LOGIN_RESULT;
    }

    public boolean isLogoutCompleted() {
        return xmppState == STATE_DISCONNECTED;
    }

    /**
     * True means a reconnect is wanted: XMPP is enabled and not connected, and the app is not in a
     * background or XMPP-only disconnect that should stay down.
     */
    public boolean isXmppDisconnected() {
        return !app.isXmppConnected() && app.isXmppEnabled() && xmppState != STATE_BACKGROUND_DISCONNECTED &&
                xmppState != STATE_BACKGROUND_DISCONNECTING && xmppState != STATE_SINGLE_DISCONNECTED &&
                xmppState != STATE_SINGLE_DISCONNECTING;
    }

    public boolean isXmppConnected() {
        return xmppState == STATE_CONNECTED;
    }

    /**
     * Must come before initXMPP so that a successful connect is treated as a first login.
     */
    public void prepareForLogin() {
        xmppState = STATE_WAITING_LOGIN_RESULT;
    }

    /**
     * This will only mark that we don't have PN anymore but will not cancel
     * already started unregistration.
     */
    public void disableChatPn() {
        pnChatState = STATE_DISCONNECTED;
        // Unregistration only starts when a registration id is stored.
        if (!TextUtils.isEmpty(UCSharedPreference.getUmsRegistrationId())) {
            // don't unregister if we were never registered
            // clearing registration id shoud be done in service
            // UCOneRegistrationIntentService.
            Intent unregisterIntent = new Intent(app,
                    UCOneRegistrationIntentService.class);
            unregisterIntent.setAction("action_unregister_chat");
            app.startService(unregisterIntent);

        }
    }

    /**
     * Only one loop runs at a time, and only while the application reports being logged in.
     */
    private synchronized void startReconnectThread() {
        Log.v(TAG, "[reconnect] startReconnectThread");
        if (reconnectThread == null && app.isLoggedIn()) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    private synchronized void stopReconnectThread() {
        Log.v(TAG, "[reconnect] stopReconnectThread");
        if (reconnectThread != null) {
            reconnectThread.stopReconnectThread();
            reconnectThread = null;
        }
    }

    /**
     * Called from the retry loop. With no network it does nothing and the loop keeps waiting. When
     * neither XMPP nor chat push needs reconnecting, it stops the loop, which then exits after
     * this call returns.
     */
    private void checkConnectivityState() {
        Log.d(TAG, "[reconnect] checkConnectivityState");
        if (hasNetworkConnectivity()) {
            refreshDNS();
            Log.d(TAG, "[reconnect] hasNetwork");
            boolean isXMPPDisconnected = isXmppDisconnected();
            boolean areChatPNDisconnected = (app.getUCConfiguration().arePushNotificationsForChatEnabled()
                    && pnChatState == STATE_DISCONNECTED);
            Log.d(TAG, "[reconnect] checkConnectivityState isXMPPDisconnected " + isXMPPDisconnected
                    + " areChatPNDisconnected " + areChatPNDisconnected);
            if (isXMPPDisconnected || areChatPNDisconnected) {
                if (isXMPPDisconnected) {
                    reconnectXMPP();
                }
                if (areChatPNDisconnected) {
                    reconnectPNChat();
                }
            } else {
                stopReconnectThread();
            }
        }
    }

    /**
     * Reloads the DNS resolver configuration on a background thread so that lookups after a
     * network change use the current servers.
     */
    private void refreshDNS() {
        new Thread() {
            @Override
            public void run() {
                ResolverConfig.refresh();
            }
        }.start();
    }

    /**
     * Checks whether the active network is connected.
     * 
     * @return true if there is a connected active network
     */
    public boolean hasNetworkConnectivity() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean hasNetwork = (info != null && info.isConnected());
        Log.v(TAG, "[reconnect] hasNetwork " + hasNetwork);
        return hasNetwork;
    }

    /**
     * Delays between checks: 5000, 10000, 20000, 40000, then 60000 (80000 capped) for every later
     * pass.
     */
    private class ReconnectThread extends Thread {

        private static final int START_RECONNECT_INTERVAL = 5000;

        private static final int MAX_RECONNECT_INTERVAL = 60000;

        private int reconnectInterval = START_RECONNECT_INTERVAL;

        /**
         * Set by stopReconnectThread and checked after the sleep and after each connectivity
         * check.
         */
        private boolean shouldStop = false;

        public void stopReconnectThread() {
            Log.v(TAG, "[reconnect] stopReconnectThread");
            shouldStop = true;
            // The interrupt cuts the sleep short; the exception is ignored because shouldStop is
            // checked right after.
            interrupt();
        }

        @Override
        public void run() {
            while (!shouldStop) {
                Log.v(TAG, "[reconnect] runReconnectThread loop");
                try {
                    Thread.sleep(reconnectInterval);
                } catch (InterruptedException ignored) {
                }
                if (shouldStop) {
                    break;
                }
                checkConnectivityState();
                if (shouldStop) {
                    break;
                }
                if (reconnectInterval < MAX_RECONNECT_INTERVAL) {
                    Log.d(TAG, "[reconnect] ReconnectThread - increment timeout");
                    reconnectInterval *= 2;
                    if (reconnectInterval > MAX_RECONNECT_INTERVAL) {
                        reconnectInterval = MAX_RECONNECT_INTERVAL;
                    }
                }
            }
        }
    }

    private class NetworkReceiver extends BroadcastReceiver {
        /**
         * Starts as null while getNetworkID never returns null, so the first update always counts
         * as a change.
         */
        private String previousNetworkID = null;
        private boolean previousNetworkConnectedState = false;

        public NetworkReceiver() {
            refreshDNS();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The update runs on a new thread so the synchronized work and closeXmpp don't hold up
            // the broadcast callback.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                new Thread() {
                    @Override
                    public void run() {
                        updateNetworkState();
                    }
                }.start();
            }
        }

        public void updateNetworkState() {
            // Locks the manager so the update is serialized with its synchronized methods, such as
            // startReconnectThread.
            synchronized (ChatConnectionManager.this) {
                Log.v(TAG, "[reconnect] onNetwork State change Receive");

                NetworkInfo info = cm.getActiveNetworkInfo();
                boolean isConnected = (info != null && info.isConnected());
                String networkID = getNetworkID();
                // A change is a different network id (for example Wi-Fi to mobile) or a flip in
                // connected state, such as the same network dropping and coming back.
                boolean isNetworkChange = !networkID.equals(previousNetworkID) ||
                        isConnected != previousNetworkConnectedState;
                Log.v(TAG, "[reconnect] updateNetworkState -> "
                        + "isConnected: " + isConnected
                        + ", previousNetworkConnectedState: " + previousNetworkConnectedState
                        + ", networkID: " + networkID
                        + ", previousNetworkID: " + previousNetworkID);

                if (isNetworkChange) {
                    Log.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
                    // On loss, XMPP is closed, and its callbacks move the state on; the retry loop
                    // reconnects once the network is back.
                    if (!isConnected && app.isXmppEnabled()) {
                        ClientCommonApplication.getInstance().getXmppManager().closeXmpp();
                    }
                    // Not started during a full logout, so a network change cannot log the user
                    // back in.
                    if (xmppState != STATE_WAITING_LOGOUT_RESULT) {
                        startReconnectThread();
                    }
                    previousNetworkID = networkID;
                    previousNetworkConnectedState = isConnected;
                }
            }
        }

        /**
         * An empty string when no network is connected; otherwise the type name and extra info
         * joined by a colon.
         */
        private String getNetworkID() {
            String networkID = "";
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                StringBuilder id = new StringBuilder();
                id.append(info.getTypeName()).append(':').append(info.getExtraInfo());
                networkID = id.toString();
            }
            return networkID;
        }
    }

    public void forceUpdateNetworkState() {
        synchronized (networkReceiver) {
            // Only runs when no retry loop is active and XMPP is enabled but not connected.
            if (reconnectThread == null && app.isXmppEnabled() && !app.isXmppConnected()) {
                networkReceiver.updateNetworkState();
            }
        }
    }
}
