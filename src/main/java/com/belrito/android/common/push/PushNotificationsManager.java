/*
 * Takes each incoming push message and first offers it to the call business logic. Otherwise it
 * turns text, group-invite, guest-join and message-read pushes into notification objects and
 * queues them in a shared list. If the app is not logged in, it starts a login or waits on one,
 * and onLoginSuccess drains the queue on a new thread; if the app is already logged in, it drains
 * at once. Draining takes items in arrival order and hands each to the chat or XMPP code. The
 * class also lazily builds and caches a UmsManager from the current configuration under a
 * class-wide lock.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.utils.Log;
import com.belrito.rest.Settings;
import com.belrito.ums.UmsManager;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

public class PushNotificationsManager implements LoginEventsListener {

  private static final String TAG = Log.getTagClient(PushNotificationsManager.class);
  private ClientCommonApplication app;
  /**
   * Shared between the push thread and the login thread; every access locks it.
   */
  private ArrayList<PushNotification> notifications = new ArrayList<PushNotification>();
  private static final String SUB_TAG = "[PUSH-NOTIFICATION] ";
  private UmsManager umsManager;

  public PushNotificationsManager(ClientCommonApplication app) {
    this.app = app;
  }

  /**
   * Called when new push notification is received. If application is not logged in and it is not
   * logging in - it will start login process. After log in is completed - notifications are
   * processed.
   * @param message received push notification
   */
  public void onNewPushNotification(RemoteMessage message) {
    // Copies the payload into a new HashMap, the type that extractInfo takes.
    HashMap<String, String> data = new HashMap<String, String>(message.getData());

    String type = data.get("type");

    Log.d(TAG, SUB_TAG + "type=" + type);

    // With neither a configuration nor saved restore info there is no account to log back into, so
    // the message is dropped after the token is unregistered.
    if (!app.hasUCConfiguration() && !UCSharedPreference.hasRestoreInfo()) {
      // required for cases when application is unregistered from network
      app.getCallControllerBusinessLogic().unregisterPushToken();
      
      return;
    }

    app.getConnectionManager().forceUpdateNetworkState();

    // Read once, before dispatch, and the same value decides the restore step on both the handled
    // path and the queued path.
    boolean isAppLoggedIn = app.isLoggedIn();

    // A handled push is not queued, but a login is still started or awaited if needed.
    boolean handled = app.getCallControllerBusinessLogic().onNewPushNotification(data);

    if (handled) {
      restoreApplicationIfNeeded(isAppLoggedIn);
      return;
    }

    // Types other than these four are neither queued nor acted on here, yet they still reach the
    // restore-or-drain step below.
    if (PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(type)) {
      NewTextPushNotification notification = new NewTextPushNotification();
      notification.extractInfo(data);
      synchronized (notifications) {
        notifications.add(notification);
      }
    } else if (PushNotification.TYPE_MUC_INVITE.equals(type)) {
      // XMPP state is captured now, so at drain time an invite that arrived while XMPP was
      // connected is not passed on again.
      MucInvitePushNotivication notification = new MucInvitePushNotivication(app.isXmppConnected());
      notification.extractInfo(data);
      synchronized (notifications) {
        notifications.add(notification);
      }
    } else if (PushNotification.TYPE_GC_JOIN.equals(type)) {
      GuestClientJoinPushNotification notification =
          new GuestClientJoinPushNotification(app.isXmppConnected());
      notification.extractInfo(data);
      synchronized (notifications) {
        notifications.add(notification);
      }
    } else if (PushNotification.TYPE_MSG_READ.equals(type)) {
      MsgReadPushNotification notification = new MsgReadPushNotification();
      notification.extractInfo(data);
      synchronized (notifications) {
        notifications.add(notification);
      }
    }

    // True means a login is running and onLoginSuccess will drain the queue. False means either
    // the app is logged in, or the queue was just cleared, in which case draining does nothing.
    if (!restoreApplicationIfNeeded(isAppLoggedIn)) {
      processNextNotification();
    }
  }

  /**
   * Returns true only when the app is not logged in and a login is either already running (this
   * object then registers as a listener) or is started here because a configuration exists.
   * Without a configuration, the queue is cleared and false is returned.
   */
  private boolean restoreApplicationIfNeeded(boolean isAppLoggedIn) {
    boolean isLoggingIn = false;

    if (!isAppLoggedIn) {
      ConnectionManager cMgr = app.getConnectionManager();

      if (cMgr.isLoggingIn()) {
        cMgr.addLoginListener(this);
        isLoggingIn = true;
      } else if (app.hasUCConfiguration()) {
        cMgr.login();
        isLoggingIn = true;
      } else {
        // clear notifications if we do not have any account info (user logged out)
        synchronized (notifications) {
          notifications.clear();
        }
      }
    }

    return isLoggingIn;
  }
  
  /**
   * Takes the head of the queue, acts on it, then calls itself for the next item, all while
   * holding the list lock. Java locks are reentrant, so the nested calls do not block. N queued
   * items give N+1 nested calls.
   */
  private void processNextNotification() {
    synchronized (notifications) {
      if (!notifications.isEmpty()) {
        PushNotification pn = notifications.get(0);
        // remove(Object) drops the first equal element, which is the head just read with get(0).
        notifications.remove(pn);
        
        //skip silent text notifications and continue with the next one
        if(pn instanceof NewTextPushNotification) {    
          // Silent text notifications are discarded without any action.
          if(((NewTextPushNotification) pn).isSilent()) {
            processNextNotification();
            return;
          }
        }
                
        if (PushNotification.TYPE_NEW_TEXT_MESSAGE.equals(pn.getType())) {
          // A new text triggers getUMSMessageChangeLog only when XMPP is disconnected; with XMPP
          // connected the item is simply dropped.
          if (!app.isXmppConnected()) {
            MockMSRPChatManager.getInstance().getUMSMessageChangeLog();
          }
        } else if (PushNotification.TYPE_MSG_READ.equals(pn.getType())) {
          MsgReadPushNotification msgReadPN = (MsgReadPushNotification) pn;
          // For id "0", every chat is marked read and listeners are notified; otherwise only the
          // given message id is marked.
          if (msgReadPN.areAllMessagesRead()) {
            MockMSRPChatManager.getInstance().handleAllChatsAsReadPushNotification();
            app.getAppNotificationManager().notifyAllMessagesRead();
            MockMSRPChatManager.getInstance().notifyChatChanged();
          } else {
            MockMSRPChatManager.getInstance().markMessageAsRead(msgReadPN.getMsgId());
          }
        } else if (PushNotification.TYPE_MUC_INVITE.equals(pn.getType())) {
          MucInvitePushNotivication mucInvitePushNotivication = (MucInvitePushNotivication)pn;
          // Delivered to the XMPP manager only if XMPP was down when the push arrived, with "" as
          // the last argument.
          if (!mucInvitePushNotivication.isXmppConnectedOnCreation()) {
            app.getXmppManager().onGroupChatInvitationReceived(
                mucInvitePushNotivication.getJid(), 
                mucInvitePushNotivication.getRoomInviterJid(),
                mucInvitePushNotivication.getRoomInviterName(), "");
          }
        } else if (PushNotification.TYPE_GC_JOIN.equals(pn.getType())) {
          GuestClientJoinPushNotification gcJoinPushNotification = (GuestClientJoinPushNotification)pn;
          // Same rule as invites: delivered only if XMPP was down when the push arrived.
          if (!gcJoinPushNotification.isXmppConnectedOnCreation()) {
            app.getXmppManager().onGuestClientRequestPNReceived(gcJoinPushNotification.getGuestIQ());
          }
        }

        processNextNotification();
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.listener.LoginEventsListener#onLoginSuccess()
   */
  @Override
  public void onLoginSuccess() {
    ConnectionManager cMgr = app.getConnectionManager();

    // The listener is removed before draining, so a later login does not drain through this path
    // again. Draining runs on its own thread rather than the callback's thread.
    cMgr.removeLoginListener(this);
    new Thread() {
      @Override
      public void run() {
        processNextNotification();
      };
    }.start();
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.listener.LoginEventsListener#onLoginFailed(java.lang.String)
   */
  @Override
  public void onLoginFailed(String errorMsg) {

  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.listener.LoginEventsListener#onXMPPConnectionUnauthorised()
   */
  @Override
  public void onXMPPConnectionUnauthorised() {

  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.listener.LoginEventsListener#onLogoutSuccess()
   */
  @Override
  public void onLogoutSuccess() {
    ConnectionManager cMgr = app.getConnectionManager();

    cMgr.removeLoginListener(this);
    // Clearing restore info means that a later push arriving with no configuration leads to
    // unregisterPushToken in onNewPushNotification.
    UCSharedPreference.clearRestoreInfo();
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.listener.LoginEventsListener#onPermissionsRequired()
   */
  @Override
  public void onPermissionsRequired() {

  }

  @Override
  public void onLoginRequiresConfirmation() {
  }

  @Override
  public void onLoginUpdateEmergencyLocation() {
  }

  /**
   * Uses double-checked lazy creation under a class-wide lock. When the UMS HTTP domain is empty
   * it returns null and caches nothing, so a later call tries again. Settings come from the
   * configuration: XMPP credentials, user agent, SSL options, discovery and a request timeout of
   * 30000.
   */
  @SuppressWarnings({"unused", "SynchronizeOnNonFinalField"})
  public UmsManager getUmsManager() throws Exception {
    if (umsManager == null) {
      synchronized (PushNotificationsManager.class) {
        if (umsManager == null) {
          ClientCommonApplication application = ClientCommonApplication.getInstance();
          Settings settings = new Settings();
          UCConfiguration mUcConfiguration = application.getUCConfiguration();
          if (TextUtils.isEmpty(mUcConfiguration.getUmsHttpDomainAddress())) {
            return null;
          }
          settings.setDomain(mUcConfiguration.getUmsHttpDomainAddress());
          settings.setUserName(mUcConfiguration.getXmppUserName());
          settings.setPassword(mUcConfiguration.getXmppPassword());
          settings.setUserAgent(CommonFunction.generateUserAgent(application));
          settings
              .setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
          settings.setSslEnabled(mUcConfiguration.isUmsHttpHostUseSsl());
          settings.setSslVerificationName(mUcConfiguration.getUmsHttpSslPeerVerifyName());
          String srvName = mUcConfiguration.getUmsHttpSRVName();
          // An empty SRV name selects discovery type 0. Otherwise type 1 is used with "._tcp."
          // appended, so "_ums" becomes "_ums._tcp.".
          if (TextUtils.isEmpty(srvName)) {
            // no service discovery
            settings.setServiceDiscoveryType(0);
          } else {
            // SRV record based service discovery
            settings.setServiceDiscoveryType(1);
            settings.setServices(srvName + "._tcp.");
          }
          settings.setRequestTimeout(30000);

          UmsManager umsManager = new UmsManager(settings);
          this.umsManager = umsManager;
        }
      }
    }
    return umsManager;
  }

  @SuppressWarnings("SynchronizeOnNonFinalField")
  public void clearUmsManager() {
    synchronized (PushNotificationsManager.class) {
      umsManager = null;
    }
  }

  @SuppressWarnings("SynchronizeOnNonFinalField")
  public void recreateUmsManager() {
    synchronized (PushNotificationsManager.class) {
      if (umsManager != null) {
        umsManager.release();
      }
      umsManager = null;
    }

    try {
      getUmsManager();
    } catch (Exception e) {
      // Do Nothing
    }
  }
}
