package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.common.connection.CallConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.android.calling.R;

/**
 * The manager of push notifications. Responsible for saving the most recent notifications and activating them in the correct order.
 */
public class CallPushNotificationsManager implements CallConnectionListener
{
  /**
   * The tag for logging and debugging.
   */
  private final static String TAG = Log.getTagClient(CallPushNotificationsManager.class);

  /**
   * This is how long, after a valid push, the SIP login callback may still go on to handle the
   * pending notifications.
   */
  private static final long TWO_MINUTES_IN_MILLIS = 120000L;

  /**
   * All current push notifications that are pending.
   */
  private ArrayList<PushNotification> notifications = new ArrayList<PushNotification>();

  /**
   * Will be used to wait for sip activation when a new call push notification is received.
   */
  private long lastPushTimeWait = -1;

  /**
   * Ctor, no arguments.
   */
  public CallPushNotificationsManager()
  {
  }

  /**
   * Notifies the manager that a new push notification was received. If the notification is relevant for the current app it will be processed, otherwise it
   * will be ignored. If a new call push notification is received, SIP will be initialized, if the app is in SIP VOIP mode.
   * 
   * @param data The received notification data.
   */
  public boolean onNewPushNotification(HashMap<String, String> data)
  {
    boolean isValid = false;
    String validRegistrationId = InternalCallSharedPreferences.getRegistrationId();
    // A push counts only when its registration id equals the one stored for this app; an empty
    // stored id rejects every push.
    String pnRegistrationId = data.get("registrationId");
    if ((!TextUtils.isEmpty(validRegistrationId)) && (validRegistrationId.equals(pnRegistrationId)))
    {
      CallController callController = CallController.getInstance();
      // The network state is refreshed before handling so that the SIP connection checks below see
      // the current state.
      callController.getSipConnectionManager().forceUpdateNetworkState();

      String notificationType = data.get("type");
      // Notification types that none of these branches handle are dropped, and the method returns
      // false.
      if (PushNotification.TYPE_NEW_CALL.equals(notificationType))
      {
        // new call push notification was received, try to activate SIP
        NewCallPushNotification pushNotification = new NewCallPushNotification();
        pushNotification.extractInfo(data);
        // This add locks the same list as processNextNotification.
        synchronized (notifications)
        {
          notifications.add(pushNotification);
        }
        isValid = true;
      }
      else if (PushNotification.TYPE_DEREGISTRATION.equals(notificationType))
      {
        // new deregistration push notification was received
        DeregistrationPushNotification pushNotification = new DeregistrationPushNotification();
        pushNotification.extractInfo(data);
        synchronized (notifications)
        {
          notifications.add(pushNotification);
        }
        isValid = true;
      }
      else if (PushNotification.TYPE_CALL_STATUS_CHANGE.equals(notificationType))
      {
        // new ucc push notification was received
        UCCPushNotification pushNotification = new UCCPushNotification();
        pushNotification.extractInfo(data);
        synchronized (notifications)
        {
          notifications.add(pushNotification);
        }
        isValid = true;
      }
      else if (PushNotification.TYPE_VOICE_MAIL.equals(notificationType))
      {
        // new voice mail push notification was received
        VMPushNotification pushNotification = new VMPushNotification();
        pushNotification.extractInfo(data);
        synchronized (notifications)
        {
          notifications.add(pushNotification);
        }
        isValid = true;
      }
      else if (PushNotification.TYPE_RING_SPLASH.equals(notificationType))
      {
        // new ring splash push notification was received
        RingSplashPushNotification pushNotification = new RingSplashPushNotification();
        pushNotification.extractInfo(data);
        synchronized (notifications)
        {
          notifications.add(pushNotification);
        }
        isValid = true;
      }
      if (isValid)
      {
        // Every valid push restarts the two minute window, measured from now.
        lastPushTimeWait = System.currentTimeMillis() + TWO_MINUTES_IN_MILLIS;
        processNextNotification();
      }
    }
    else
    {
      // this is another app!
      Log.e(TAG, "received PN with reg id=" + pnRegistrationId + " that isn\'t for this app!");
    }
    return isValid;
  }

  /**
   * Processes the next new push notification that existed.
   */
  private void processNextNotification()
  {
    synchronized (notifications)
    {
      if (!notifications.isEmpty())
      {
        // process the oldest pending notification
        PushNotification notification = notifications.get(0);
        CallController callController = CallController.getInstance();
        SipConnectionManager sipCon = callController.getSipConnectionManager();
        Context context = callController.getContext();
        // Deregistration stops the processing chain: nothing calls processNextNotification after
        // it, so later items wait for the next push.
        if (PushNotification.TYPE_DEREGISTRATION.equalsIgnoreCase(notification.getType()))
        {
          notifications.remove(notification);
          String notificationReason = ((DeregistrationPushNotification) notification).getReason();
          if (DeregistrationPushNotification.REASON_DEVICE_TOKEN_LIMIT_EXCEEDED.equals(notificationReason))
          {
            BackgroundToast.show(context, context.getString(R.string.push_notification_deregister));
            // When the token limit is exceeded, every pending notification is dropped before the
            // logout or the cleanup.
            notifications.clear();
            if (!callController.hasUCConfiguration())
            {
              callController.clearRestoreInfo();
              InternalCallSharedPreferences.setToken(null);
              InternalCallSharedPreferences.setRegistrationId(null);
            }
            else
            {
              callController.onPNForceLogout();
            }
          }
          else if (DeregistrationPushNotification.REASON_REGISTRATION_FAILED.equals(notificationReason))
          {
            // A failed registration always clears the stored token and id, so until a new id is
            // stored every incoming push is rejected.
            InternalCallSharedPreferences.setToken(null);
            InternalCallSharedPreferences.setRegistrationId(null);
            if (!callController.hasUCConfiguration())
            {
              callController.clearRestoreInfo();
            }
            else
            {
              callController.refreshPushToken();
            }
          }
        }
        else if (PushNotification.TYPE_VOICE_MAIL.equals(notification.getType()))
        {
          notifications.remove(notification);
          callController.notifyVoiceMailMessageCountChanged(((VMPushNotification) notification).getNewVM());
          // The recursion drains the queue one item at a time, so its depth grows with the number
          // of pending notifications.
          processNextNotification(); // continue processing the next PN
        }
        else if (PushNotification.TYPE_RING_SPLASH.equals(notification.getType()))
        {
          notifications.remove(notification);
          callController.notifyRingSplash();
          processNextNotification(); // continue processing the next PN
        }
        else
        {
          if (callController.isSipActive())
          {
            if (!sipCon.isSipConnected())
            {
              if (callController.hasUCConfiguration())
              {
                // start to log in
                Log.v(TAG, "[reconnectSip] initSIPFromPush ");
                // The listener is added before the login starts, so the completion callback cannot
                // be missed; the head stays queued for it.
                sipCon.addCallConnectionListener(this);
                sipCon.initSIPFromPush();
              }
              else
              {
                Log.e(TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
                // Without a cached configuration SIP cannot log in, so all pending notifications
                // are dropped.
                notifications.clear();
              }
            }
            else
            {
              Log.v(TAG, "[reconnectSip] handle notification");
              notifications.remove(notification);
              // Case differs on purpose: new-call types match without regard to case, while UCC
              // matches exactly. Types that are neither are removed without any action.
              if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType()))
              {
                callController.getSipCallManager().onPushNotification(((NewCallPushNotification) notification).getData());
                callController.onNewCallPushNotification();
              }
              else if (PushNotification.TYPE_UCC.equals(notification.getType()))
              {
                callController.getSipCallManager().onPushNotification(((UCCPushNotification) notification).getData());
              }
              processNextNotification(); // handle the next push notification
            }
          }
          else
          {
            // SIP isn't active, so we can't initiate
            Log.e(TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
            notifications.clear();
          }
        }
      }
    }
  }

  @Override
  public void onSipLoginCompleted()
  {
    Log.v(TAG, "[reconnectSip] onSipLoginCompleted");
    // A full login and a quick login are handled the same way.
    onSipQuickLoginCompleted(); // we don't have a difference here
  }

  @Override
  public void onSipQuickLoginCompleted()
  {
    Log.v(TAG, "[reconnectSip] onSipQuickLoginCompleted");
    // start to handle
    SipConnectionManager sipCon = CallController.getInstance().getSipConnectionManager();
    // The listener is removed at once, so each initSIPFromPush leads to at most one resume.
    sipCon.removeCallConnectionListener(this);
    // The queue resumes if SIP is connected or if the two minute window is still open. If it is
    // not connected, the head is tried again and a new login is started.
    if ((sipCon.isSipConnected()) || (System.currentTimeMillis() < lastPushTimeWait))
    {
      // Processing moves to a new thread so that it does not run inside the connection manager's
      // callback.
      new Thread()
      {
        @Override
        public void run()
        {
          // process the next notification
          processNextNotification();
        }
      }.start();
    }
    else
    {
      Log.e(TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
      synchronized (notifications)
      {
        notifications.clear();
      }
    }
  }

  @Override
  public void onSipLogoutCompleted()
  {
    Log.v(TAG, "[reconnectSip] onSipLogoutCompleted");
    SipConnectionManager sipCon = CallController.getInstance().getSipConnectionManager();
    sipCon.removeCallConnectionListener(this);
    // After logout the restore information is cleared; pending notifications stay queued.
    CallController.getInstance().clearRestoreInfo();
  }

  @Override
  public void onCallFunctionalityAvailable()
  {
    Log.v(TAG, "[reconnectSip] onCallFunctionalityAvailable");
    // nothing to do here
  }

  @Override
  public void onCallFunctionalityUnavailable()
  {
    Log.v(TAG, "[reconnectSip] onCallFunctionalityUnavailable");
    // nothing to do here
  }
}
