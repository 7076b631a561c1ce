package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * UCCPushNotification.java (com.belrito.android.common.push)
 * Simple DTO class to hold #TYPE_UCC push notification info
 * 
 */
public class UCCPushNotification extends PushNotification {

  private HashMap<String, String> data;

  public UCCPushNotification() {
    super(TYPE_UCC);
  }
  
  /**
   * Lets other push types reuse this generic map holder.
   */
  public UCCPushNotification(String type) {
    super(type);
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
    // Keeps the caller's map itself; no fields are parsed.
    this.data = data;
  }

}
