/*
 * Serves as the Android Application singleton. A static initializer loads the native libraries
 * first; if that works, onCreate builds the call controller, loads stored configuration and
 * licenses, and starts crash reporting, Firebase and database encryption. Most managers are
 * created lazily with a double-checked lock and handed out through getInstance(). Many methods
 * call callController without a null check, so onCreate must have run with the libraries loaded
 * before they are used. Logging out runs clearResources, which drops the per-session managers so
 * the next getter builds fresh ones. The callCallbacks object lets the calling module read app
 * state, show avatars and force a logout.
 */
package org.belrito.common.application;

import android.accounts.AccountAuthenticatorResponse;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.android.common.module.CommunicationManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.UrlSchemeEvent;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.notification.ChatMessageNotificationBuilder;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.push.PushNotificationsManager;
import com.belrito.android.common.utils.AccountHelper;
import com.belrito.android.common.utils.JidInitials;
import com.belrito.android.service.ConnectionStateNotificationForegroundService;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.utils.ExceptionHandler;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.IdleStateManager;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.XsiCredentials;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.cpuinfo.CpuInfo;
import com.belrito.network.SecureSocket;
import com.belrito.ums.R;
import com.belrito.uss.IUssLoggingCallbackListener;
import com.belrito.uss.UnifiedScreenSharing;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welmelin.android.common.util.ContactUtils;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

@SuppressLint("NewApi")
public class ClientCommonApplication extends Application {
   private static final String TAG = Log.getTagClient(ClientCommonApplication.class);;

   /**
    * Returns the value fixed by the static initializer. It is false when the CPU family is not 1
    * or 4, when CallingModule.loadNative fails, or when any Throwable is thrown while loading.
    * onCreate skips all of its setup in that case.
    */
   public static boolean areLibsLoaded() {
      return areLibsLoaded;
   }

   public static boolean isFipsLoaded() {
      return CallingModule.isFipsLoaded();
   }

   /**
    * Double-checked creation. The outer null check skips locking once the loader exists. The inner
    * check stops two threads that both saw null from each building a loader. The lock is the
    * CallInfoLoader class object, so any other code that synchronizes on that class contends with
    * it.
    */
   public CallInfoLoader getCallInfoLoader() {
      if (callInfoLoader == null) {
         synchronized (CallInfoLoader.class) {
            if (callInfoLoader == null)
               callInfoLoader = new CallInfoLoader();

         }
      }
      return callInfoLoader;
   }//end getCallInfoLoader

   /**
    * Goes through the lazy getter, so the response is stored even if the AccountHelper has not
    * been built yet.
    */
   public void setAccountAuthenticatorResponse(AccountAuthenticatorResponse accountAuthenticatorResponse) {
      getAccountHelper().setAccountAuthenticatorResponse(accountAuthenticatorResponse);
   }// end setAccountAuthenticatorResponse

   /**
    * Precondition: callController is assigned only by initCallController during onCreate. Before
    * that, or when the native libraries failed to load, the field is null.
    */
   public boolean isCurrentlyCalling() {
      return callController.isCurrentlyCalling();
   }// end isCurrentlyCalling

   /**
    * Registering the logging callback and enabling it happen inside the same lock as creation.
    * Every screen-sharing log line then reaches the app log with a "[screen-sharing]" prefix and
    * its type. clearResources releases and nulls this instance, so the first call after a logout
    * builds and configures a new one.
    */
   public UnifiedScreenSharing getUnifiedScreenSharing() {
      if (unifiedScreenSharing == null) {
         synchronized (UnifiedScreenSharing.class) {
            if (unifiedScreenSharing == null) {
               unifiedScreenSharing = new UnifiedScreenSharing();
               unifiedScreenSharing.registerUssLogingCallback(new IUssLoggingCallbackListener() {
                  @Override
                  public void onLog(String data, String type) {
                     Log.d(TAG, "[screen-sharing]:" + type + ": " + data);
                  }
               });
               unifiedScreenSharing.enableLoggingCalback(true);
            }
         }
      }

      return unifiedScreenSharing;
   }// end getUnifiedScreenSharing

   public OwnAvatarManager getOwnAvatarManager() {
      if (ownAvatarManager == null) {
         synchronized (OwnAvatarManager.class) {
            if (ownAvatarManager == null)
               ownAvatarManager = new OwnAvatarManager();

         }
      }
      return ownAvatarManager;
   }// end getOwnAvatarManager

   public OwnPresenceManager getOwnPresenceManager() {
      if (ownPresenceManager == null) {
         synchronized (OwnPresenceManager.class) {
            if (ownPresenceManager == null)
               ownPresenceManager = new OwnPresenceManager();

         }
      }
      return ownPresenceManager;
   }// end getOwnPresenceManager

   public ContactAvatarManager getContactAvatarManager() {
      if (contactAvatarManager == null) {
         synchronized (ContactAvatarManager.class) {
            if (contactAvatarManager == null)
               contactAvatarManager = new ContactAvatarManager(this);

         }
      }
      return contactAvatarManager;
   }// end getContactAvatarManager

   public BackgroundEventManager getBackgroundEventManager() {
      if (backgroundEventManager == null) {
         synchronized (BackgroundEventManager.class) {
            if (backgroundEventManager == null)
               backgroundEventManager = new BackgroundEventManager();

         }
      }
      return backgroundEventManager;
   }// end getBackgroundEventManager

   public XmppAvatarManager getXmppAvatarManager() {
      if (xmppAvatarManager == null) {
         synchronized (XmppAvatarManager.class) {
            if (xmppAvatarManager == null)
               xmppAvatarManager = new XmppAvatarManager();

         }
      }
      return xmppAvatarManager;
   }// end getXmppAvatarManager

   public ApplicationNotificationManager getAppNotificationManager() {
      if (appNotificationManager == null) {
         synchronized (ApplicationNotificationManager.class) {
            if (appNotificationManager == null)
               appNotificationManager = new ApplicationNotificationManager();

         }
      }
      return appNotificationManager;
   }// end getAppNotificationManager

   /**
    * Creation goes through recreateXsiRequestManager. clearResources nulls the field on logout, so
    * the next call rebuilds the manager from whatever server URL, path and credentials are stored
    * at that moment.
    */
   public XsiRequestManager getXsiRequestManager() {
      if (xsiRequestManager == null) {
         synchronized (XsiRequestManager.class) {
            if (xsiRequestManager == null)
               recreateXsiRequestManager();
         }
      }
      return xsiRequestManager;
   }// end getXsiRequestManager

   /**
    * Picks the XSI endpoint. It starts from the stored server URL and actions path. A loaded
    * configuration with a non-empty XSI root replaces the URL, and its actions path replaces the
    * stored path only when that is non-empty. Otherwise an old-style login with a configuration
    * uses the old XSI root and keeps the stored path. Example: stored URL A with path P, and
    * config root B with an empty actions path, gives B with P.
    */
   private void recreateXsiRequestManager() {
      String xsiServerURL = UCSharedPreference.getServerUrl();
      String xsiActionsPath = UCSharedPreference.getXsiActionsPath();

      // getUCConfiguration never returns null, so getXsiRoot needs no guard. hasUCConfiguration
      // asks the call controller, not whether the local config field is set.
      UCConfiguration ucConfiguration = getUCConfiguration();
      if (hasUCConfiguration() && !TextUtils.isEmpty(ucConfiguration.getXsiRoot())) {
         xsiServerURL = ucConfiguration.getXsiRoot();
         String xsiActionsPathFromConfig = ucConfiguration.getXsiActionsPath();
         if (!TextUtils.isEmpty(xsiActionsPathFromConfig)) {
            xsiActionsPath = xsiActionsPathFromConfig;
         }
      } else if (isOldLoginProcedure && hasUCConfiguration()) {
         xsiServerURL = ucConfiguration.getOldXsiRoot();
      }
      // The old manager is released before the field is replaced, so two managers are not left
      // active at once.
      if (xsiRequestManager != null) {
         xsiRequestManager.release();
      }
      // The user agent and credentials are fixed at construction time. Changes to stored
      // credentials take effect only once the manager is recreated.
      xsiRequestManager = new XsiRequestManager(this, getXsiCredentials(xsiServerURL, xsiActionsPath), getXsiListener(),
         CommonFunction.generateUserAgent(this));
   }// end recreateXsiRequestManager

   public PushNotificationsManager getPushNotificationsManager() {
      if (pushNotificationsManager == null) {
         synchronized (PushNotificationsManager.class) {
            if (pushNotificationsManager == null)
               pushNotificationsManager = new PushNotificationsManager(this);

         }
      }
      return pushNotificationsManager;
   }// end getPushNotificationsManager

   /**
    * Only affects XSI managers built afterwards and the callbacks' isOldLoginProcedure answer. The
    * existing manager keeps its endpoint until recreateXsiManagers runs.
    */
   public void setIsOldLoginType(boolean isOldLoginProcedure) {
      this.isOldLoginProcedure = isOldLoginProcedure;
   }

   /**
    * The local manager is rebuilt first so the controller receives the new instance and not the
    * released one.
    */
   public void recreateXsiManagers() {
      recreateXsiRequestManager();
      callController.recreateXsiManagers(xsiRequestManager);
   }// end recreateXsiManagers

   /**
    * User name, password and the token flag are read from shared preferences on every call. The
    * certificate flag comes from build-time properties.
    */
   private XsiCredentials getXsiCredentials(String xsiServerURL, String xsiActionsPath) {
      return new XsiCredentials(UCSharedPreference.getLastLoggedInUser(), UCSharedPreference.getLastLoggedInPassword(), UCSharedPreference
         .isUsingToken(),
         xsiServerURL, xsiActionsPath, UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
   }// end getXsiCredentials

   private XsiListener getXsiListener() {
      return new XsiListener() {
         @Override
         public void onAuthenticationFailed() {
            // An XSI authentication failure is reported to doLogout with reason code 10.
            doLogout(10);
         }
      };
   }// end getXsiListener

   public CommunicationManager getCommunicationManager() {
      if (communicationManager == null) {
         synchronized (CommunicationManager.class) {
            if (communicationManager == null)
               communicationManager = new CommunicationManager();

         }
      }
      return communicationManager;
   }// end getCommunicationManager

   /**
    * If the user is logged in, this starts LoginActivity with the logout action, the reason code
    * and a cleared task. If a login is still in progress, it is cancelled instead. With neither,
    * nothing happens. Codes come from XSI auth failure (10), forced logout (20) and
    * push-notification forced logout (30).
    */
   private void doLogout(int logoutReason) {
      if (isLoggedIn) {
         Intent logoutIntent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
         logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         logoutIntent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGOUT");
         logoutIntent.putExtra("com.belrito.android.common.login.LoginActivity.EXTRA_LOGOUT_REASON", logoutReason);
         startActivity(logoutIntent);
      } else if (getConnectionManager().isLoggingIn()) {
         getConnectionManager().cancelLogin(null);
      }
   }// end doLogout

   public XmppManager getXmppManager() {
      if (xmppManager == null) {
         synchronized (XmppManager.class) {
            if (xmppManager == null)
               xmppManager = new XmppManager();

         }
      }
      return xmppManager;
   }// end getXmppManager

   public XMPPContactManager getXmppContactManager() {
      if (xmppContactManager == null) {
         synchronized (XMPPContactManager.class) {
            if (xmppContactManager == null)
               xmppContactManager = new XMPPContactManager();

         }
      }
      return xmppContactManager;
   }// end getXmppContactManager

   public ConnectionManager getConnectionManager() {
      if (connectionManager == null) {
         synchronized (ConnectionManager.class) {
            if (connectionManager == null)
               connectionManager = new ConnectionManager();

         }
      }
      return connectionManager;
   }// end getConnectionManager

   public MyRoomDataManager getMyRoomDataManager() {
      if (myRoomManager == null) {
         synchronized (MyRoomDataManager.class) {
            if (myRoomManager == null)
               myRoomManager = new MyRoomDataManager();
         }
      }
      return myRoomManager;
   }// end getMyRoomDataManager

   public IdleStateManager getIdleStateManager() {
      if (idleStateManager == null) {
         synchronized (IdleStateManager.class) {
            if (idleStateManager == null)
               idleStateManager = new IdleStateManager();

         }
      }
      return idleStateManager;
   }// end getIdleStateManager

   public AccountHelper getAccountHelper() {
      if (accountHelper == null) {
         synchronized (AccountHelper.class) {
            // Built with the base context rather than the Application object.
            if (accountHelper == null)
               accountHelper = new AccountHelper(getBaseContext());

         }
      }
      return accountHelper;
   }// end getAccountHelper

   /**
    * After parsing locally, the same raw XML and the four current license flags go to the
    * controller. That keeps the local config and the controller's view in step. licenseManager
    * must already be set by onCreate.
    */
   public void setUCConfiguration(String ucConfigXML) {
      loadUCConfiguration(ucConfigXML);
      callController.updateConfiguration(ucConfigXML, licenseManager.isVideoLicensed(), licenseManager.isUvsVideoLicensed(), licenseManager
         .isAudioLicensed(),
         licenseManager.isUvsAudioLicensed());
   }// end setUCConfiguration

   /**
    * A null or empty string, or an IOException while parsing, leaves config null.
    * getUCConfiguration then answers with an empty configuration. The help URL is written to
    * preferences only when non-empty, so a configuration without one leaves the previously stored
    * URL in place.
    */
   private void loadUCConfiguration(String ucConfigXML) {
      if (TextUtils.isEmpty(ucConfigXML)) {
         config = null;
      } else {
         try {
            config = UCConfigurationParser.loadConfigFromString(ucConfigXML);
            if(config != null && !TextUtils.isEmpty(config.getHelpUrl())){
               UCSharedPreference.setHelpUrl(config.getHelpUrl());
            }
         } catch (IOException ex) {
            config = null;
         }
      }
   }// end loadUCConfiguration

   public UCConfiguration getUCConfiguration() {
      // With no configuration loaded, each call returns a new empty object, so changes made to it
      // are not kept.
      return config == null ? new UCConfiguration() : config;
   }// end getUCConfiguration

   public boolean hasUCConfiguration() {
      return callController.hasUCConfiguration();
   }// end hasUCConfiguration

   /**
    * Focus needs both conditions: the app in the foreground and the screen on according to the
    * controller.
    */
   public boolean hasFocus() {
      return !isAppRunAtBackground() && !callController.isScreenOff();
   }// end hasFocus

   public void setAppRunAtBackground(boolean isOnBackground) {
      this.isOnBackground = isOnBackground;
   }// end setAppRunAtBackground

   public boolean isAppRunAtBackground() {
      return isOnBackground;
   }// end isAppRunAtBackground

   /**
    * Static final, assigned exactly once at the end of the static initializer.
    */
   private static final boolean areLibsLoaded;

   @Override
   public void onCreate() {
      super.onCreate();
      if (areLibsLoaded) {
         // Reads the debuggable bit from the application flags bitmask.
         isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
         // The instance is published only when the libraries loaded, so getInstance returns null
         // otherwise.
         instance = this;
         licenseManager = LicenseManager.getInstance();

         // The call controller and stored configuration are set up before nativeInit, crash
         // reporting and Firebase. Firebase is the only step that follows the maintenance log
         // line.
         initCallController();
         nativeInit();

         initCrashReporting();

         Log.d(TAG, "[maintenance] onCreate");

         // Firebase is initialised with explicit options: the sender id from a string resource and
         // the package name as the application id.
         FirebaseOptions options = new FirebaseOptions.Builder()
            .setGcmSenderId(getString(com.cellcom.cellapp.R.string.gcm_defaultSenderId))
            .setApplicationId(getPackageName())
            .build();

         // Initialize Firebase with these options.
         FirebaseApp.initializeApp(this, options);

         // Database encryption runs on its own thread, so onCreate returns without waiting for it
         // to finish.
         new Thread() {
            @Override
            public void run() {
               getXmppManager().initDatabaseEncryption(getApplicationContext().getPackageName());
            }
         }.start();
      }
   }

   /**
    * The controller is created with callCallbacks first. If restore info was saved, the stored
    * call settings are read and the tablet or mobile license chosen. Only when that license is
    * non-null are licenses populated and the stored configuration XML read. restoreInfo runs
    * whenever restore info existed, even if settings or the license were missing. Then the
    * configuration is loaded and the controller configured.
    */
   private void initCallController() {
      String ucConfigXML = null;
      // This local variable shadows the licenseManager field. Both come from
      // LicenseManager.getInstance().
      LicenseManager licenseManager = LicenseManager.getInstance();
      callController = CallingModule.init(this, callCallbacks);
      boolean shouldRestoreSession = UCSharedPreference.hasRestoreInfo();

      if (shouldRestoreSession) {
         android.util.Log.d(TAG, "start decrypt call settings");
         CallSettingsData callSettingsData = UCSharedPreference.getStoredCallSettings();
         android.util.Log.d(TAG, "end decrypt call settings");
         if (callSettingsData != null) {
            android.util.Log.d(TAG, "start init call settings data");
            String license;
            // isTablet delegates to callController, so it depends on the assignment a few lines
            // above.
            if (isTablet()) {
               license = callSettingsData.getBusinessCommunicatorTabletLicense();
            } else {
               license = callSettingsData.getBusinessCommunicatorMobileLicense();
            }

            if (license != null) {
               licenseManager.setLicense(license);
               licenseManager.populateLicenses(callSettingsData);
               android.util.Log.d(TAG, "start decrypt config");
               ucConfigXML = UCSharedPreference.getStoredUCConfig();
               android.util.Log.d(TAG, "end decrypt config");
            }
         }
         UCSharedPreference.restoreInfo();
      }
      // With no restore info, missing settings or no license, ucConfigXML is still null here, so
      // config is cleared.
      loadUCConfiguration(ucConfigXML);
      // Arguments are evaluated before configure runs. getXsiRequestManager therefore builds the
      // XSI manager using the controller's hasUCConfiguration state from before this configure
      // call.
      callController.configure(ucConfigXML,
         licenseManager.isVideoLicensed(),
         licenseManager.isUvsVideoLicensed(),
         licenseManager.isAudioLicensed(),
         licenseManager.isUvsAudioLicensed(),
         false,
         false,
         getCallInfoLoader(),
         getXsiRequestManager(),
         MainActivity.class);
   }// end initCallController

   @Override
   public void onLowMemory() {
      Log.d(TAG, "[maintenance] onLowMemory");
      super.onLowMemory();
   }// end onLowMemory

   /**
    * Like onLowMemory, this only logs a marker and defers to the platform. No cached managers are
    * released here.
    */
   @Override
   public void onTrimMemory(int level) {
      Log.d(TAG, "[maintenance] onTrimMemory");
      super.onTrimMemory(level);
   }// end onTrimMemory

   public boolean isDebuggable() {
      return isDebuggable;
   }// end isDebuggable

   /**
    * The exception handler follows the stored preference. Fabric with Crashlytics is set up only
    * when reporting is enabled, crashes are not saved locally, and Fabric is not already
    * initialised. It returns true when remote reporting is active, a result onCreate ignores.
    */
   private boolean initCrashReporting() {
      boolean isEnabled = UCSharedPreference.isCrashReportingEnabled();
      ExceptionHandler.getInstance().setEnabled(isEnabled);
      if (isEnabled && !UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
         if (!Fabric.isInitialized()) {
            Crashlytics crashlytics = new Crashlytics();
            Fabric fabric = new Fabric.Builder(this)
               .kits(crashlytics)
               .appIdentifier("org.belrito.android").build();

            Fabric.with(fabric);
         }
         return true;
      }

      return false;
   }

   /**
    * Null before onCreate, or when the native libraries failed to load.
    */
   public static ClientCommonApplication getInstance() {
      return instance;
   }// end getInstance

   /**
    * Notifications in both the app's and the controller's managers are cancelled before
    * ConnectionManager starts the logout, which reports progress to the listener.
    */
   public void logout(LoginEventsListener listener) {
      getAppNotificationManager().cancelAll();
      callController.getAppNotificationManager().cancelAll();
      getConnectionManager().logout(listener);
   }// logout

   /**
    * Chat needs both the chat license and XMPP to be enabled.
    */
   public boolean isXmppEnabled() {
      return licenseManager.isChatLicensed() && licenseManager.isXMPPEnabled();
   }// end isXmppEnabled

   public boolean isXmppConnected() {
      // When XMPP is disabled, returns false without asking the manager.
      return isXmppEnabled() ? getXmppManager().isConnected() : false;
   }// end isXmppConnected

   public boolean isXmppConnecting() {
      return isXmppEnabled() ? getConnectionManager().isXmppConnecting() : false;
   }// end isXmppConnecting

   /**
    * With push notifications disabled in the configuration, this and arePNConnected both return
    * false, so neither can be read as the opposite of the other.
    */
   public boolean arePNDisconnected() {
      return getUCConfiguration().arePushNotificationsEnabled() ? getConnectionManager().arePNDisconnected() : false;
   }// end arePNDisconnected

   public boolean arePNConnected() {
      return getUCConfiguration().arePushNotificationsEnabled() ? getConnectionManager().arePNConnected() : false;
   }// end arePNConnected

   /**
    * Each active service needs its own push setting. SIP audio needs push enabled, and XMPP chat
    * needs chat push enabled, while an inactive service imposes nothing. Example: audio on with
    * push off gives false. Audio off and XMPP off gives true.
    */
   public boolean isPNEnabledClient() {
      return (!callController.isAudioEnabled() || getUCConfiguration().arePushNotificationsEnabled())
         && (!isXmppEnabled() || getUCConfiguration().arePushNotificationsForChatEnabled());
   }// end isPNEnabledClient

   public boolean isPNConnectedClient() {
      // Same structure as isPNEnabledClient, but it checks live push connection state instead of
      // configuration.
      return (!callController.isAudioEnabled() || arePNConnected())
         && (!isXmppEnabled() || arePNForChatConnected());
   }// end isPNConnectedClient

   public boolean isSipEnabled() {
      return callController.isAudioEnabled();
   }// end isSipEnabled

   public boolean arePNForChatConnected() {
      return getUCConfiguration().arePushNotificationsForChatEnabled() ? getConnectionManager().arePNForChatConnected() : false;
   }// end arePNForChatConnected

   public boolean isLoggedIn() {
      return isLoggedIn;
   }// end isLoggedIn

   /**
    * The flag is persisted. On login, the foreground connection service is stopped if push covers
    * every active service and started otherwise. The idle manager is also registered for
    * screen-state events and location services are handled. On logout, the service stops, the
    * listener is removed and per-session resources are cleared.
    */
   public void setLoggedIn(boolean isLoggedIn) {
      this.isLoggedIn = isLoggedIn;
      UCSharedPreference.setLoggedIn(isLoggedIn);

      Intent connectionServiceIntent = new Intent(this, ConnectionStateNotificationForegroundService.class);
      if (isLoggedIn) {
         if (isPNEnabledClient()) {
            stopService(connectionServiceIntent);
         } else {
            startService(connectionServiceIntent);
         }
         callController.addScreenstateListener(getIdleStateManager());
         BWLocationUtils.handleBWServices();
      } else {
         stopService(connectionServiceIntent);
         callController.removeScreenstateListener(getIdleStateManager());
         clearResources();
      }
   }// end setLoggedIn

   /**
    * Releases the XSI manager and screen sharing, deinitialises the controller, clears user data,
    * call settings and history, and drops per-user managers so their getters rebuild them.
    * Connection, XMPP, account, notification, push, background, communication, idle and call-info
    * managers are kept.
    */
   private void clearResources() {
      if (xsiRequestManager != null) {
         xsiRequestManager.release();
         xsiRequestManager = null;
      }
      // The controller is deinitialised but the field is not cleared. Later calls still go to the
      // same controller object.
      callController.deinit();
      userProfileData = null;

      if( unifiedScreenSharing != null ) {
         unifiedScreenSharing.release();
         unifiedScreenSharing = null;
      }
      xmppContactManager = null;
      ownAvatarManager = null;
      ownPresenceManager = null;
      myRoomManager = null;
      contactAvatarManager = null;
      xmppAvatarManager = null;
      CallSettings.clear();
      CallHistoryManager.getInstance().clear();
   }// end clearResources

   public void notifyActivityResume() {
      getIdleStateManager().notifyUsage();
   }// end notifyActivityResume

   /**
    * Going to the background notifies both the controller and the idle manager. Returning to the
    * foreground only records usage.
    */
   public void notifyActivityStateChanged() {
      if (isAppRunAtBackground()) {
         Log.d(TAG, "[proximity] ClientCommonApplication::notifyActivityStateChanged::notifyApplicationOnBackground()");
         callController.notifyApplicationOnBackground();
         getIdleStateManager().notifyBackground();
      } else {
         getIdleStateManager().notifyUsage();
      }
   }

   public void setUserProfileData(UserProfileData userProfileData) {
      this.userProfileData = userProfileData;
   }

   public UserProfileData getUserProfileData() {
      return userProfileData;
   }

   public ICallController getCallControllerBusinessLogic() {
      return callController;
   }// end getCallControllerBusinessLogic

   public boolean isTablet() {
      return callController.isTablet();
   }// end isTablet

   public int getVMCount() {
      return callController.getVMCount();
   }

   public int getNewMissedCallsCount() {
      return callController.getNewMissedCallsCount();
   }// end getNewMissedCallsCount

   public boolean isSipConnected() {
      return callController.isSipConnected();
   }// end isSipConnected

   public boolean isSipActive() {
      return callController.isSipActive();
   }// end isSipActive

   /**
    * Registered with both the app's and the controller's notification managers, so messages from
    * either reach it. removeMessageNotifiable undoes both.
    */
   public void addMessageNotifiable(ApplicationNotificationManager.MessageNotifiable messageNotifiable) {
      getAppNotificationManager().addMessageNotifiable(messageNotifiable);
      callController.getAppNotificationManager().addMessageNotifiable(messageNotifiable);
   }// end addMessageNotifiable

   public void removeMessageNotifiable(ApplicationNotificationManager.MessageNotifiable messageNotifiable) {
      getAppNotificationManager().removeMessageNotifiable(messageNotifiable);
      callController.getAppNotificationManager().removeMessageNotifiable(messageNotifiable);
   }// end removeMessageNotifiable

   public void setPendingUrlSchemeEvent(UrlSchemeEvent event) {
      // Only one pending event is held. A new one replaces the old, and reading it does not clear
      // it.
      urlSchemeEvent = event;
   }// end setPendingUrlSchemeEvent

   public UrlSchemeEvent getPendingUrlSchemeEvent() {
      return urlSchemeEvent;
   }// end getPendingUrlSchemeEvent

   public void setLoggingInfo(boolean bEnableLog, boolean bLogWrite, String logsDirectory, String versionName) {
      callController.setLoggingInfo(bEnableLog, bLogWrite, logsDirectory, versionName);
   }// end setLoggingInfo

   /**
    * Implemented by the client-common library loaded in the static initializer. It is called only
    * when that load succeeded.
    */
   private native void nativeInit();

   private UCConfiguration config;
   private static ClientCommonApplication instance;
   private ApplicationNotificationManager appNotificationManager;
   private XmppAvatarManager xmppAvatarManager;
   private ContactAvatarManager contactAvatarManager;
   private XsiRequestManager xsiRequestManager;
   private OwnPresenceManager ownPresenceManager;
   private BackgroundEventManager backgroundEventManager;
   private OwnAvatarManager ownAvatarManager;
   private XmppManager xmppManager;
   private XMPPContactManager xmppContactManager;
   private ConnectionManager connectionManager;
   private MyRoomDataManager myRoomManager;
   private IdleStateManager idleStateManager;
   private AccountHelper accountHelper;
   private PushNotificationsManager pushNotificationsManager;
   private UnifiedScreenSharing unifiedScreenSharing;
   private CommunicationManager communicationManager;
   private MockMSRPChatManager mockMSRPChatManager = MockMSRPChatManager.getInstance();
   private CallInfoLoader callInfoLoader;
   private UCSharedPreference ucSharedPreference;
   private ICallController callController;
   private LicenseManager licenseManager;
   /**
    * Starts false. setIsOldLoginType changes it, and it affects XSI endpoint selection and the
    * callbacks' answer.
    */
   private boolean isOldLoginProcedure = false;
   private UserProfileData userProfileData;

   /**
    * Starts true, so the app counts as in the background until setAppRunAtBackground(false) is
    * called.
    */
   private boolean isOnBackground = true;
   /**
    * Held only in memory and starts false in each process, even though setLoggedIn also persists
    * the value.
    */
   private boolean isLoggedIn;
   private boolean isDebuggable;
   private UrlSchemeEvent urlSchemeEvent;

   /**
    * Passed to CallingModule.init. The controller calls back through it for app data, avatar
    * display, persistence and logout.
    */
   private ICallCallbacks callCallbacks = new ICallCallbacks() {

      @Override
      public String getApplicationName() {
         return getString(R.string.app_name);
      }// end getApplicationName

      @Override
      public int getMessageCount() {
         // The message count is the number of pending notification URIs held by the chat manager
         // singleton.
         return MockMSRPChatManager.getInstance().getNotificationUrisSize();
      }// end getMessageCount

      @Override
      public RoomBridgeData getMyRoomInfoData() {
         return MockMSRPChatManager.getInstance().getMyRoomInfoData();
      }// end getMyRoomInfoData

      @Override
      public void notifyInCall() {
         getOwnPresenceManager().notifyInCall();
      }// end notifyInCall

      // When a call ends, presence returns to normal, the idle manager is told, and communication
      // resources are released.
      @Override
      public void notifyNoCall() {
         getOwnPresenceManager().notifyInCallNormal();
         getIdleStateManager().onCallEnded();
         getCommunicationManager().releaseResources();
      }// end notifyNoCall

      @Override
      public void onCurrentCallDurationChanged(Call call, String value) {
      }// end onCurrentCallDurationChanged

      @Override
      public void onForceLogout() {
         // A forced logout from the controller uses reason code 20.
         doLogout(20);
      }// end onForceLogout

      @Override
      public void onPNForceLogout() {
         // A forced logout signalled through push notifications uses reason code 30.
         doLogout(30);
      }// end onPNForceLogout

      @Override
      public void displayProfileImage(String subscriberNumber, String cleanNumber, ImageView imageView) {
         // If the number maps to an XMPP JID, that avatar and its initials are used. Otherwise the
         // contact avatar is used, with initials taken from the subscriber number rather than the
         // clean number.
         JidInitials jidInitials = getCommunicationManager().getJidForNumber(cleanNumber);
         if (jidInitials != null) {
            getXmppAvatarManager().displayProfileImage(jidInitials.getJid(), imageView, jidInitials.getInitials());
         } else {
            getContactAvatarManager().displayProfileImage(cleanNumber, imageView, ContactUtils.getInitials(subscriberNumber));
         }
      }

      @Override
      public void displayImage(String subscriberNumber, String cleanNumber, ImageView imageView) {
         JidInitials jidInitials = getCommunicationManager().getJidForNumber(cleanNumber);
         if (jidInitials != null) {
            getXmppAvatarManager().displayImage(jidInitials.getJid(), imageView, jidInitials.getInitials());
         } else {
            getContactAvatarManager().displayImage(cleanNumber, imageView, ContactUtils.getInitials(subscriberNumber));
         }
      }// end displayImage

      @Override
      public Bitmap getCallNotificationDisplayImage(Call mCall) {
         ChatBean chat = getCommunicationManager().getChatBeanForCall(mCall);
         return ChatMessageNotificationBuilder.getAvatarForChat(chat);
      }// end getCallNotificationDisplayImage

      @Override
      public RoomBridgeData getConferenceData(String roomId, String address, String pin) {
         return getMyRoomDataManager().getConferenceData(roomId, address, pin, null);
      }// end getConferenceData

      @Override
      public String getRoomCallName(Call mCall) {
         ChatBean chat = getCommunicationManager().getChatBeanForCall(mCall);
         // Returns an empty title unless the chat is a group chat. A null chat also gives an empty
         // string, because instanceof is false for null.
         String title = "";

         if (chat instanceof GroupChatBean) {
            title = ((GroupChatBean) chat).getTitle();
         }
         return title;
      }// end getRoomCallName

      @Override
      public void refreshChatInfoForCall(Call mCall) {
         getCommunicationManager().refreshChatBeanForCall(mCall);
      }// end refreshChatInfoForCall

      @Override
      public boolean hasFunctionChat() {
         return isXmppEnabled();
      }// end hasFunctionChat

      @Override
      public boolean isOldLoginProcedure() {
         return isOldLoginProcedure;
      }

      @Override
      public String getCallPushToken() {
         // Starts as an empty string, which is what callers get if Firebase throws while fetching
         // the token.
         String pushToken = "";
         try {
            pushToken = FirebaseInstanceId.getInstance().getToken();
         } catch (Exception e) {
            // token unavailable, keep the empty one
         }
         return pushToken;
      }// end getCallPushToken

      @Override
      public void requestNumber(int requestNumberScenario) {
         // Brings MainActivity up as single top with the request-number action.
         Intent mainActivityIntent = IntentUtils.createSingleTopActivityIntent(ClientCommonApplication.this, MainActivity.class);
         mainActivityIntent.setAction("ACTION_REQUESTN_NUMBER");
         startActivity(mainActivityIntent);
      }// end requestNumber

      @Override
      public void onNewCallPushNotification() {
      }// end onNewCallPushNotification

      @Override
      public boolean isFipsEnabled() {
         return false;
      }// end isFipsEnabled

      @Override
      public String getFormFactor() {
         return UCBuildTimeProperties.FORM_FACTOR;
      }// end getFormFactor

      @Override
      public boolean areLogsDisabled() {
         return UCBuildTimeProperties.DISABLE_LOGGING;
      }// end areLogsDisabled

      @Override
      public boolean areAllHTTPCertificatesAllowed() {
         return UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED;
      }// end areAllHTTPCertificatesAllowed

      @Override
      public boolean toShowNumberOnLogin() {
         return UCBuildTimeProperties.SHOW_PHONE_NUMBER_ON_LOGIN;
      }// end toShowNumberOnLogin

      @Override
      public void clearRestoreInfo() {
         UCSharedPreference.clearRestoreInfo();
      }// end clearRestoreInfo

      @Override
      public void storeCallSettings(CallSettingsData callSettingsData) {
         UCSharedPreference.storeCallSettings(callSettingsData);
      }// end storeCallSettings

      @Override
      public void storeRestoreInfo(String ucConfigJSON, CallSettingsData callSettingsData) {
         UCSharedPreference.storeRestoreInfo(ucConfigJSON, callSettingsData);
      }// end storeRestoreInfo

      @Override
      public String getScaIncomingLinePort() {
         return UCSharedPreference.getScaIncomingLinePort();
      }// end getScaIncomingLinePort

      @Override
      public String getScaOutgoingLinePort() {
         return UCSharedPreference.getScaOutgoingLinePort();
      }// end getScaOutgoingLinePort

      @Override
      public String getOwnLinePort() {
         return UCSharedPreference.getOwnLinePort();
      }// end getOwnLinePort

      @Override
      public String getShortNameOrder() {
         return UCSharedPreference.getShortNameOrder();
      }// end getShortNameOrder

      @Override
      public String getNameDisplayOrder() {
         return UCSharedPreference.getNameDisplayOrder();
      }

      @Override
      public String getBusinessPhoneNumber() {
         // Requires setUserProfileData to have run. clearResources sets the profile to null on
         // logout.
         return getUserProfileData().getOwnPhoneNumber();
      }// end getBusinessPhoneNumber

      @Override
      public boolean isUsingTokenForXsiAuthentication() {
         return UCSharedPreference.isUsingToken();
      }// end isUsingTokenForXsiAuthentication

      @Override
      public String getServerCertificatePassword() {
         return null;
      }
   };// end callCallbacks

   static {
      // Stays 0 when CpuInfo is not loaded, which means no libraries are loaded.
      int cpuFamily = 0;
      if (CpuInfo.isLoaded()) {
         cpuFamily = CpuInfo.getCpuFamily();
      }
      boolean isloaded = false;
      try {
         // native libraries are only loaded for CPU families 1 and 4
         if (cpuFamily == 1 || cpuFamily == 4) {
            // The calling module's native code loads first. Only if that succeeds are screen
            // sharing's static dependencies, the socket debug helper and client-common set up. Any
            // Throwable, including link errors, is caught so class initialisation does not fail.
            if (CallingModule.loadNative()) {
               UnifiedScreenSharing.initializeStaticDependencies();
               SecureSocket.DebugHelper();
               Log.d("JniManager", "Load client-common");
               System.loadLibrary("client-common");
               isloaded = true;
               Log.d("JniManager", "Load Lib successfully");
            }
         }
      } catch (Throwable t) {
         isloaded = false;
         Log.e("JniManager", "Failed to load library", t);
      }
      // Assigned once after the try, so the final field is set on every path.
      areLibsLoaded = isloaded;
   }

}// end ClientCommonApplication
