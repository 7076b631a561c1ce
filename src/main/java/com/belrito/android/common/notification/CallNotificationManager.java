/*
 * Posts and cancels call-related notifications (voicemail, missed calls, XSI call, ring splash)
 * under fixed ids, and passes voicemail and missed-call events to registered
 * ICallMessageNotifiable listeners. The in-call notification is not posted here:
 * startCallingNotificationService and cancelCallingNotification start and stop
 * IncallStateNotificationForegroundService, passing the call id. Tap targets go to the activity
 * class given to the constructor. Because the ids are fixed, each show call replaces the previous
 * notification of its type.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.service.IncallStateNotificationForegroundService;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Application specific NotificationManager. Handles creating common application
 * notifications and additional receivers of them
 * 
 */
public class CallNotificationManager
{
  public static final String ACTION_MISSED_CALLS = "action_missed_calls";

  public static final String ACTION_VOICEMAIL = "action_voicemail";

  public static final String ACTION_RING_SPLASH = "action_ring_splash";

  private static final String TAG = Log.getTagClient(CallNotificationManager.class);

  /**
   * Fixed id for each type; posting again with the same id replaces the visible notification.
   */
  private static final int NOTIFICATION_TYPE_VOICEMAIL = 7;

  private static final int NOTIFICATION_TYPE_MISSED_CALLS = 8;

  private static final int NOTIFICATION_TYPE_XSI_CALL = 9;

  private static final int NOTIFICATION_TYPE_RING_SPLASH = 10;

  private Context ctx;
  private CallController controller;

  /**
   * Activity class passed to the builders as the target of their tap intents.
   */
  private Class<?> activity;

  private NotificationManager notificationManager;

  /**
   * Other receivers of missed call notifications
   */
  private List<ICallMessageNotifiable> messageNotifiables = new ArrayList<ICallMessageNotifiable>();

  public CallNotificationManager(Context ctx, CallController controller, Class<?> activity)
  {
    Log.started(TAG, "CallNotificationManager()#");
    this.ctx = ctx;
    this.controller = controller;
    this.activity = activity;
    notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public void addMessageNotifiable(ICallMessageNotifiable messageNotifiable)
  {
    messageNotifiables.add(messageNotifiable);
  }

  public void removeMessageNotifiable(ICallMessageNotifiable messageNotifiable)
  {
    messageNotifiables.remove(messageNotifiable);
  }

  public void showVoicemailNotification(int voicemailCount)
  {
    Notification vmNotification = VoicemailNotificationBuilder.build(ctx, voicemailCount, activity);
    // Listeners hear the new count before the notification is posted.
    notifyVoicemailArrived(voicemailCount);
    notificationManager.notify(NOTIFICATION_TYPE_VOICEMAIL, vmNotification);
  }

  public void cancelVoicemailNotification()
  {
    notificationManager.cancel(NOTIFICATION_TYPE_VOICEMAIL);
    notifyVoicemailRead();
  }

  /**
   * Synchronized with cancelCallingNotification on this instance. Each call passes the call id in
   * "call_id_extra"; a service that is already running gets another start request instead of a
   * second instance.
   */
  public synchronized void startCallingNotificationService(Call call)
  {
    Log.d(TAG, "showCallingNotify#started");
    final Intent notificationServiceIntent = new Intent(ctx, IncallStateNotificationForegroundService.class);
    notificationServiceIntent.putExtra("call_id_extra", call.getId());    
    ctx.startService(notificationServiceIntent);
  }

  public synchronized void cancelCallingNotification()
  {
    final Intent notificationServiceIntent = new Intent(ctx, IncallStateNotificationForegroundService.class);
    // A single stopService stops the service however many times it was started.
    ctx.stopService(notificationServiceIntent);
  }

  public synchronized void showXsiCallingNotification()
  {
    Log.d(TAG, "showCallingNotify#started");
    notificationManager.notify(NOTIFICATION_TYPE_XSI_CALL, XsiCallInProgressNotificationBuilder.build(ctx));
  }

  public synchronized void cancelXsiCallingNotification()
  {
    Log.d(TAG, "showCallingNotify#started");
    notificationManager.cancel(NOTIFICATION_TYPE_XSI_CALL);
  }

  public void cancelAll()
  {
    notificationManager.cancelAll();
  }

  /**
   * The controller is notified before getNewMissedCallsCount is read for the text, so the text
   * reflects any change that notification makes. Listeners are told last.
   */
  public void showMissedCallsNotification(String lastMissedCall)
  {
    Log.d(TAG, "showCallingNotify#started");
    CallController.getInstance().notifyNewMissedCall();
    notificationManager.notify(NOTIFICATION_TYPE_MISSED_CALLS, MissedCallsNotificationBuilder.build(ctx, lastMissedCall, controller.getNewMissedCallsCount(), activity));
    notifyMissedCall();
  }

  /**
   * Order: the controller resolves its missed calls, the notification is removed, then listeners
   * are told.
   */
  public void cancelMissedCallsNotification()
  {
    CallController.getInstance().notifyNewMissedCallsResolved();
    notificationManager.cancel(NOTIFICATION_TYPE_MISSED_CALLS);
    notifyMissedCallRead();
  }

  public void showRingSplashNotification()
  {
    notificationManager.notify(NOTIFICATION_TYPE_RING_SPLASH, RingSplashNotificationBuilder.build(ctx, activity));
  }

  private void notifyVoicemailArrived(int voicemailCount)
  {
    Log.d(TAG, "notifyVoicemailArrived# ");
    // Listeners are called in registration order; one added twice is called twice.
    for (ICallMessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onVoicemailArrived(voicemailCount);
    }
  }

  private void notifyVoicemailRead()
  {
    Log.d(TAG, "notifyVoicemailRead#started");
    for (ICallMessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onVoicemailRead();
    }
    Log.d(TAG, "notifyVoicemailRead#finished");
  }

  private void notifyMissedCall()
  {
    Log.d(TAG, "notifyMissedCall# ");
    for (ICallMessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onMissedCall();
    }
  }

  private void notifyMissedCallRead()
  {
    Log.d(TAG, "notifyMissedCallRead#started");
    for (ICallMessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onMissedCallRead();
    }
    Log.d(TAG, "notifyMissedCallRead#finished");
  }
}
