/*
 * Registers or removes this device's call push registration on the XSI server. Each intent action
 * starts a new thread. Registering goes straight to a new registration when no id is stored;
 * otherwise it deletes the stored registration first and registers again from the delete callback.
 * A successful registration stores the token and registration id in InternalCallSharedPreferences,
 * and later calls read that id to decide whether a delete is needed. Each server callback moves
 * its work onto yet another new thread.
 */
package com.belrito.android.common.push;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.utils.Log;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class UCOneCallRegistrationIntentService extends IntentService {

  private static final String TAG = Log.getTagClient(UCOneCallRegistrationIntentService.class);
  
  private static final String ANDROID = "Android";
  
  public static final String ACTION_REGISTER_CALL = "action_register_call";
  
  public static final String ACTION_UNREGISTER_CALL = "action_unregister_call";

  private static final String RNG_SPLSH = "RNG_SPLSH";
  private static final String INCOMING_CALL = "NEW_CALL";
  private static final String CALL_STATUS_UPDATE = "CALL_UPD";
  private static final String MWI = "MWI";
  

  public UCOneCallRegistrationIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action = intent.getAction();

    if (ACTION_REGISTER_CALL.equals(action)) {
      new Thread() {
        public void run() {
          refreshXsiToken();
        };
      }.start();
    } else if (ACTION_UNREGISTER_CALL.equals(action)) { 
      new Thread() {
        public void run() {
            unregisterXsi();
        };
      }.start();
    }
  }


  private void unregisterXsi() {
    try {
      // Obtaining the Xsi Manager
      XsiManager xsiManager = CallController.getInstance().getXsiManager();
      
      // Only null counts as not registered here; an empty id still goes to the server delete.
      String registrationID = InternalCallSharedPreferences.getRegistrationId();

      if (registrationID == null) {
        // the registrationID is null so
        // no need to execute deletePushNotificationRegistration delete the XsiManager
        // and delete the token.
        InternalCallSharedPreferences.setToken(null);
        // With no stored id, the token and the XsiManager are cleared locally without any server
        // call.
        CallController.getInstance().clearXsiManager();
      } else {
        // the registrationID is set to something,
        // so we have to execute is deletePushNotificationRegistration for this registrationId.
        xsiManager.deletePushNotificationRegistration(registrationID, null, new IResultCallback() {

          @Override
          public void onRequestFinished(
              final int code, 
              final Variant data, 
              final int httpCode, 
              final Map<String, String> httpHeaders) {
            new Thread() {
              public void run() {
                InternalCallSharedPreferences.setToken(null);

                // The token and the XsiManager are cleared whatever the result, but the id only on
                // code 0. After a failed delete, the id remains, and a later unregister or refresh
                // deletes it again.
                if (code == 0) {
                  InternalCallSharedPreferences.setRegistrationId(null);
                }
                CallController.getInstance().clearXsiManager();
                Log.d(TAG, "Request: deletePushNotificationRegistration Code: " + code + "--->"
                    + String.valueOf(data));
              };
            }.start();
          }
        });
      }
    } catch (Exception e) {
      Log.e(TAG, "sendDeregistrationToServer failed.", e);
    }

  }


  private void refreshXsiToken() {
    String registrationID = InternalCallSharedPreferences.getRegistrationId();

    // A null or empty id leads straight to a fresh registration.
    if (TextUtils.isEmpty(registrationID)) {
      registerXsiPush();
    } else {
      try {
        final String token = CallController.getInstance().getCallPushToken();        
        // With no push token, the existing registration is left in place and failure is reported.
        if (TextUtils.isEmpty(token)) {
          CallController.getInstance().onPNRegisterFailed();
        } else {
          XsiManager manager = CallController.getInstance().getXsiManager();

          manager.deletePushNotificationRegistration(registrationID, null, new IResultCallback() {
            @Override
            public void onRequestFinished(
                final int code, 
                final Variant data, 
                final int httpCode, 
                final Map<String, String> httpHeaders) {              
                new Thread() {
                  public void run() {
                    // Both stored values are cleared whatever the delete code, then registration
                    // runs again under a newly generated id.
                    InternalCallSharedPreferences.setToken(null);
                    InternalCallSharedPreferences.setRegistrationId(null);
                    Log.d(TAG, "Request: deletePushNotificationRegistration (as part of refreshXsiToken) Code: " + code + "--->"
                        + String.valueOf(data));
                    registerXsiPush();
                  };
                }.start();
            }
          });

        }
      } catch (Exception e) {
        Log.e(TAG, "sendDeregistrationToServer failed.", e);
      }
    }

  }


  /**
   * Failure is reported for an empty token or any exception thrown while building or sending the
   * request. A server-side failure is reported later from the callback in
   * sendRegistrationToServer.
   */
  private void registerXsiPush () {
    try {
      String token = CallController.getInstance().getCallPushToken();      
      if (TextUtils.isEmpty(token)) {
        CallController.getInstance().onPNRegisterFailed();
      } else {
        sendRegistrationToServer(token);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to complete token refresh", e);
      CallController.getInstance().onPNRegisterFailed();
    }     
  }

  private void sendRegistrationToServer(final String token) throws Exception {
    XsiManager.PushNotificationToken pushNotificationToken = new XsiManager.PushNotificationToken();
    pushNotificationToken.m_name = token;

    ArrayList<String> notificationEvents = new ArrayList<String>();

    CallController controller = CallController.getInstance();
    
    // Call events need audio enabled and either VoIP mode not configured or VoIP mode active. For
    // example, audio on with VoIP mode configured but inactive adds no call events.
    if (controller.isAudioEnabled() && 
        (!controller.getUCConfiguration().isVoipModeEnabled() || CallSharedPreferences.isVoipModeActive())) {
      notificationEvents.addAll(Arrays.asList(new String[] { INCOMING_CALL,
          CALL_STATUS_UPDATE, RNG_SPLSH }));
    }

    // MWI needs the configuration flag, cached call settings and a voicemail license.
    if (controller.getUCConfiguration().areMWIEnabled() && 
        controller.getCachedCallSettingsData() != null &&
        controller.getCachedCallSettingsData().hasVoiceMailLicense()) {
      notificationEvents.add(MWI);
    }

    // The list can be empty when neither condition holds; the registration is still sent.
    pushNotificationToken.m_notificationEvents = notificationEvents;

    final XsiManager.PushNotificationToken[] pnts =
        new XsiManager.PushNotificationToken[] { pushNotificationToken };

    // getPackageInfo can throw NameNotFoundException, which passes up through throws Exception to
    // registerXsiPush.
    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

    final String applicationVersion = pInfo.versionName;
    final String applicationId = pInfo.packageName;
    final String registrationId = generateRegistrationId();
    final String operatingSystem = ANDROID;
    // SDK_INT as a decimal string, for example 28 becomes "28".
    final String operatingSystemVersion = Build.VERSION.SDK_INT + "";

    XsiManager xsiManager = controller.getXsiManager();

    xsiManager.newPushNotificationRegistration(applicationId, applicationVersion, registrationId,
        operatingSystem, operatingSystemVersion, pnts, new IResultCallback() {
          @Override
          public void onRequestFinished(
              final int code,
              final Variant result, 
              final int httpCode, 
              final Map<String, String> httpHeaders) {

            new Thread() {
              public void run() {
                // The token and id are stored only on code 0; they are what refreshXsiToken and
                // unregisterXsi read later.
                if (code == 0) {
                  InternalCallSharedPreferences.setToken(token);
                  InternalCallSharedPreferences.setRegistrationId(registrationId);
                  CallController.getInstance().onPNRegisterSuccesfull();

                  /**
                   * Starts the BW Services after successful Registration
                   */
                  BWLocationUtils.handleBWServices();

                } else {
                  CallController.getInstance().onPNRegisterFailed();
                }

                Log.d(TAG, "Request: newPushNotificationRegistration Code: " + code
                    + "--->" + String.valueOf(result));
              };
            }.start();
          }
        });

  }

  /**
   * Generates the push notification Registration ID.
   * @return  Registration ID
   */
  public static String generateRegistrationId() {
    String registrationID;
    String deviceID =
        Settings.Secure.getString(CallController.getInstance().getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
    String packageName = CallController.getInstance().getContext().getPackageName();
    String userName = CallController.getInstance().getCurrentUsername();

    // No separator between device id and package name: device "abc", package "com.x" and user "u"
    // give "abccom.x-Android-u". The same device, package and user always give the same id.
    registrationID = deviceID + packageName + "-" + ANDROID + "-" + userName;

    return registrationID;
  }
}
