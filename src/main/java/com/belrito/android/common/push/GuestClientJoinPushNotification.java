package com.belrito.android.common.push;

import com.belrito.xmpp.android.core.GuestIQ;

import java.util.HashMap;

/**
 * Guest client join push notification information.
 */
public class GuestClientJoinPushNotification extends PushNotification
{
  /**
   * One IQ per notification; extractInfo fills it in place, and getGuestIQ returns that same
   * object.
   */
  private GuestIQ iq = new GuestIQ();
  
  private boolean isXmppConnected;
  /**
   * Ctor.
   * @param isXmppConnected whether XMPP was connected when the notification was created
   */
  public GuestClientJoinPushNotification(boolean isXmppConnected)
  {
    // The XMPP state is recorded at creation, not when the notification is handled.
    super(TYPE_GC_JOIN);
    this.isXmppConnected = isXmppConnected;
  }

  public GuestIQ getGuestIQ(){
    return iq;
  }
  
  /**
   * Fills the guest IQ from the notification data.
   */
  @Override
  public void extractInfo(HashMap<String, String> data)
  {
    iq.setRoomID(getValue(data, "mucroom", ""));
    // A missing timeout becomes 0, but a value that is not a number makes parseInt throw
    // NumberFormatException.
    int timeout = Integer.parseInt(getValue(data, "timeout", "0"));
    iq.setTimeout(timeout);
    iq.setDisplayName(getValue(data, "displayName", ""));
    iq.setFrom(getValue(data, "sender", ""));
  }
  
  public boolean isXmppConnectedOnCreation()
  {
    return isXmppConnected ;
  }
}
