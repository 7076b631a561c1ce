/*
 * Holds an incoming-call push: the sender and passerted identity, each "" when missing or empty.
 * It also keeps the whole data map for callers that need other fields.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * NewCallPushNotification.java (com.belrito.android.common.push)
 * Simple DTO class to hold #TYPE_NEW_CALL push notification info
 * 
 */
public class NewCallPushNotification extends PushNotification {

  private String sender;
  private String passertedIdentity;
  private HashMap<String, String> data;

  public NewCallPushNotification() {
    super(TYPE_NEW_CALL);
  }

  public String getSender() {
    return sender;
  }

  public String getPassertedIdentity() {
    return passertedIdentity;
  }

  public HashMap<String, String> getData() {
    return data;
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.push.PushNotification#extractInfo(java.util.HashMap)
   */
  @Override
  public void extractInfo(HashMap<String, String> data) {
    sender = getValue(data, "sender", "");
    passertedIdentity = getValue(data, "passertedIdentity", "");
    // Keeps a reference to the caller's map, not a copy, so later changes to that map show through
    // getData.
    this.data = data;
  }

}
