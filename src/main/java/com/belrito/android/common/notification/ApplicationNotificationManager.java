/*
 * Posts and cancels app-level notifications for chat messages, sharing, background events and
 * pending guest requests, and passes message arrival and read events to registered listeners. Chat
 * notifications are keyed by the hash code of the chat session id, and those ids are recorded in
 * messageIds so that notifyAllMessagesRead can cancel them together; background event and guest
 * notifications use fixed ids. The constructor relies on ClientCommonApplication.getInstance()
 * returning the running application and takes its system NotificationManager. Listeners are called
 * synchronously, in registration order, on the calling thread.
 */
package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Application specific NotificationManager. Handles creating common application notifications and additional receivers of
 * them
 *
 */
public class ApplicationNotificationManager
{
  private static final String TAG = Log.getTagClient(ApplicationNotificationManager.class);

  /**
   * Fixed id: posting again with it replaces the visible background-event notification instead of
   * adding a second one.
   */
  private static final int NOTIFICATION_TYPE_BG_EVENT = 9;

  private static final int NOTIFICATION_TYPE_PENDING_GUEST = 11;

  // Other receivers of missed call notifications
  private List<MessageNotifiable> messageNotifiables = new ArrayList<MessageNotifiable>();
  private NotificationManager notificationManager;
  /**
   * Ids of posted chat notifications. The same id can appear more than once when a chat is posted
   * repeatedly; notifyAllMessagesRead cancels each entry and then clears the list.
   */
  private List<Integer> messageIds = new ArrayList<Integer>();
  private ClientCommonApplication app;

  /**
   * Listener contract that adds chat callbacks to the voicemail and missed-call callbacks
   * inherited from ICallMessageNotifiable.
   */
  public interface MessageNotifiable extends ICallMessageNotifiable
  {
    void onMessageArrived();
    void onMessageRead();
    void onTabletMessageArrived(final ChatBean chatBean);
  }

  public ApplicationNotificationManager()
  {
    Log.started(TAG, "ApplicationNotificationManager()#");
    app = ClientCommonApplication.getInstance();
    notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public void addMessageNotifiable(final MessageNotifiable messageNotifiable)
  {
    // There is no duplicate check, so a listener added twice is called twice for each event.
    messageNotifiables.add(messageNotifiable);
  }

  public void removeMessageNotifiable(final MessageNotifiable messageNotifiable)
  {
    // Removes only the first matching registration.
    messageNotifiables.remove(messageNotifiable);
  }

  /**
   * Builds the chat notification with sound and vibration rules, tells listeners, then posts it
   * under the session id hash. A later message in the same chat therefore replaces the earlier
   * notification.
   */
  public void showXMPPMessageNotification(final ChatBean chatBean)
  {
    Log.d(TAG, "showXMPPMessageNotify#started");
    Notification xmppMessageNotification = ChatMessageNotificationBuilder.build(app, chatBean);
    notifyMessageArrived();
    // String.hashCode needs a non-null session id and gives the same id each time for the same
    // session. cancelXMPPMessage(jid) hits this notification only when jid equals the session id.
    int id = chatBean.getSessionId().hashCode();
    messageIds.add(id);
    notificationManager.notify(id, xmppMessageNotification);
  }
  
  public void showSharingNotification(final ChatBean chatBean)
  {
    Log.d(TAG, "showXMPPMessageNotify#started");
    Notification xmppMessageNotification = ChatMessageNotificationBuilder.buildSharing(app, chatBean);
    notifyMessageArrived();
    int id = chatBean.getSessionId().hashCode();
    messageIds.add(id);
    notificationManager.notify(id, xmppMessageNotification);
  }
  
  /**
   * Unlike the show methods, this posts the bare builder output with no sound or vibration
   * defaults and does not notify listeners.
   */
  public void rebuildXMPPMessageNotification(final ChatBean chatBean)
  {
    Log.d(TAG, "rebuildXMPPMessageNotification#started");
    Notification xmppMessageNotification = ChatMessageNotificationBuilder.rebuild(app, chatBean);
    int id = chatBean.getSessionId().hashCode();
    messageIds.add(id);
    notificationManager.notify(id, xmppMessageNotification);
  }

  public void showTabletXMPPMessageNotification(final ChatBean chatBean)
  {
    Log.d(TAG, "showTabletXMPPMessageNotify#started");

    // No system notification is posted for tablet messages. Listeners are told only while XMPP is
    // connected; otherwise the event is dropped.
    if (app.isXmppConnected())
    {
      notifyTabletMessageArrived(chatBean);
    }
  }

  private void cancelXMPPMessage(final String jid)
  {
	// The jid must equal the session id used when posting, or the hash will not match the posted
	// id.
	int id = jid.hashCode();  
    // Integer.valueOf forces List.remove(Object). A plain int would call remove(int index) instead
    // and treat the hash as a position.
    messageIds.remove(Integer.valueOf(id));
    notificationManager.cancel(id);
  }
  
  public void showBackgroundEventNotification()
  {
      Log.d(TAG, "showBackgroundEventNotify#started");

      Notification notification = BackgroundEventNotificationBuilder.build(app);
      notificationManager.notify(NOTIFICATION_TYPE_BG_EVENT, notification);
  }

  public void cancelBackgroundEventMessage(){
      notificationManager.cancel(NOTIFICATION_TYPE_BG_EVENT);
  }

  public void showPendingGuestNotification(GuestIQ pendingGuest, int pendingGuestsNumber, boolean incomingRequest)
  {
      Log.d(TAG, "showCallingNotify#started");

      Notification notification = PendingGuestRequestNotificationBuilder.build(pendingGuest, pendingGuestsNumber, incomingRequest);
      notificationManager.notify(NOTIFICATION_TYPE_PENDING_GUEST, notification);
  }

  public void cancelPendingGuestNotification(){
      notificationManager.cancel(NOTIFICATION_TYPE_PENDING_GUEST);
  }
  
  public void cancelAll()
  {
	  notificationManager.cancelAll();
  }

  public void notifyMessageArrived()
  {
    Log.d(TAG, "notifyMessageArrived# ");
    for (final MessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onMessageArrived();
    }
  }

  public void notifyTabletMessageArrived(final ChatBean chatBean)
  {
    Log.d(TAG, "notifyTabletMessageArrived# ");
    for (final MessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onTabletMessageArrived(chatBean);
    }
  }
  
  /**
   * Cancels the notification only when the background event manager reports no unread events;
   * otherwise it is left as it is.
   */
  public void notifyBackgroundEventRead()
  {
    Log.d(TAG, "notifyBackgroundEventRead#started");
    if (!ClientCommonApplication.getInstance().getBackgroundEventManager().haveBackgroundEventNotRead()){
        cancelBackgroundEventMessage();
    }
    Log.d(TAG, "notifyBackgroundEvent#finished");
  }

  public void notifyMessageRead(String jid)
  {
    Log.d(TAG, "notifyMessageRead#started");
    cancelXMPPMessage(jid);
    for (final MessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onMessageRead();
    }
    Log.d(TAG, "notifyMessageRead#finished");
  }
  
  /**
   * Cancels every recorded chat id and empties the list so that a later call does not cancel them
   * again. Listeners get onMessageRead once, not once per chat.
   */
  public void notifyAllMessagesRead()
  {
    Log.d(TAG, "notifyMessageRead#started");
    for (int id : messageIds)
    {
      notificationManager.cancel(id);
    }
    messageIds.clear();
    for (final MessageNotifiable messageNotifiable : messageNotifiables)
    {
      messageNotifiable.onMessageRead();
    }
    Log.d(TAG, "notifyMessageRead#finished");
  }
}
