/*
 * Parses a message-read push into one message id. A missing or empty "msgId" field becomes "0",
 * which means that all messages have been read.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * MsgReadPushNotification.java (com.belrito.android.common.push)
 * Simple DTO class to hold #TYPE_MSG_READ push notification info
 * 
 */
public class MsgReadPushNotification extends PushNotification {

  private static final String ID_ALL_MESSAGES_READ = "0";
  private String msgId;

  public MsgReadPushNotification() {
    super(TYPE_MSG_READ);
  }

  public String getMsgId() {
    return msgId;
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.push.PushNotification#extractInfo(java.util.HashMap)
   */
  @Override
  public void extractInfo(HashMap<String, String> data) {
    msgId = getValue(data, "msgId", ID_ALL_MESSAGES_READ);
  }

  /**
   * This is true for "0" and for null. extractInfo never stores null, so null is only possible
   * before extractInfo runs.
   */
  boolean areAllMessagesRead() {
    return msgId == null || ID_ALL_MESSAGES_READ.equals(msgId);
  }


}
