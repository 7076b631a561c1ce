/*
 * Parses a new-text-message push into message id, content, sender and jid, each "" when missing or
 * empty, plus a silent flag that the manager uses to drop the notification.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * NewTextPushNotification.java (com.belrito.android.common.push)
 * Simple DTO class to hold #TYPE_NEW_TEXT_MESSAGE push notification info
 * 
 */
public class NewTextPushNotification extends PushNotification {

  private String content;
  private String sender;
  private String jid;
  private String msgId;
  private boolean isSilent;

  public NewTextPushNotification() {
    super(TYPE_NEW_TEXT_MESSAGE);
  }

  public String getMsgId() {
    return msgId;
  }

  public String getContent() {
    return content;
  }

  public String getSender() {
    return sender;
  }

  public String getJid() {
    return jid;
  }
  
  public boolean isSilent() {
    return isSilent;
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.push.PushNotification#extractInfo(java.util.HashMap)
   */
  @Override
  public void extractInfo(HashMap<String, String> data) {
    msgId = getValue(data, "msgId", "");
    content = getValue(data, "content", "");
    sender = getValue(data, "sender", "");
    jid = getValue(data, "jid", "");
    
    // Boolean.parseBoolean gives true only for "true" in any letter case. Values such as "1" or
    // "yes" give false, and so does a missing field, which takes the "false" default.
    String silent = getValue(data, "silent-alert", "false");
    isSilent = Boolean.parseBoolean(silent);
  }

}
