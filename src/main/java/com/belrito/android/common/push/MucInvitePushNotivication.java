/*
 * Holds a group-chat invitation parsed from push data: the room jid and the inviter's name and
 * jid, each "" when missing or empty. It also records whether XMPP was connected when the object
 * was built. At drain time the manager uses that flag to decide whether to hand the invitation to
 * the XMPP code.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * MucInvitePushNotivication.java (com.belrito.android.common.push)
 * Simple DTO class to hold #TYPE_MUC_INVITE push notification info
 * 
 */
public class MucInvitePushNotivication extends PushNotification {

  private String roomInviter;
  private String roomInviterJid;
  private String jid;
  private boolean isXmppConnected = false;
  
  /**
   * @param isXmppConnected whether XMPP was connected when the notification was received
   */
  public MucInvitePushNotivication(boolean isXmppConnected) {
    super(TYPE_MUC_INVITE);
    this.isXmppConnected = isXmppConnected;
  }

  public String getJid() {
    return jid;
  }

  public String getRoomInviterName() {
    return roomInviter;
  }

  public String getRoomInviterJid() {
    return roomInviterJid;
  }
  
  public boolean isXmppConnectedOnCreation() {
    return isXmppConnected;
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.push.PushNotification#extractInfo(java.util.HashMap)
   */
  @Override
  public void extractInfo(HashMap<String, String> data) {
    jid = getValue(data, "jid", "");
    
    // Falls back to "room-jid" only when "jid" is missing or empty. If both are missing, jid stays
    // "".
    if (TextUtils.isEmpty(jid)) {
      jid = getValue(data, "room-jid", "");
    }
    
    roomInviter = getValue(data, "room-inviter", "");
    roomInviterJid = getValue(data, "room-inviter-jid", "");
  }

}
