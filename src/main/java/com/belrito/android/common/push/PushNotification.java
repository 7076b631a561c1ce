package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * PushNotification.java (com.belrito.android.common.push)
 * Base class to hold push notification info
 * 
 */
public abstract class PushNotification {

  /**
   * These strings are compared with the "type" field of incoming data, so they must match the
   * sender's spelling exactly.
   */
  public static String TYPE_NEW_CALL = "NewCall";
  public static String TYPE_VOICE_MAIL = "MWI";
  public static String TYPE_RING_SPLASH = "RngSplsh";
  public static String TYPE_CALL_STATUS_CHANGE = "CallUpd";
  public static String TYPE_DEREGISTRATION = "Dereg";
  public static String TYPE_NEW_TEXT_MESSAGE = "NewText";
  public static String TYPE_MSG_READ = "MsgRead";
  public static String TYPE_VCARD_MOD = "vCard";
  public static String TYPE_PS_MOD = "ContactStore";
  public static String TYPE_SELF_PRESENCE_UPDATE = "SelfPresence";
  public static String TYPE_MUC_INVITE  = "MucInvite";
  public static String TYPE_GC_JOIN  = "GcJoin";
  public static String TYPE_UCC = "UCC"; 

  private String type;

  /**
   * Constructor used to initialize notification type
   * @param type notification type
   */
  public PushNotification(String type) {
    // Subclasses fix their type here; processing code branches on this value.
    this.type = type;
  }

  /**
   * Getter used to obtain notification type
   * @return notification type
   */
  public String getType() {
    return type;
  }

  /**
   * Abstract method that should be implemented by the subclasses to extract specific fields
   * @param data untyped collection of fields to extract specific information
   */
  public abstract void extractInfo(HashMap<String, String> data);

  /**
   * Helper method used to extract field from untyped collection
   * @param data untyped collection of fields
   * @param key field key
   * @param defaultValue default value to return if field is null or empty
   * @return field value if it is present or specified default value
   */
  public String getValue(HashMap<String, String> data, String key, String defaultValue) {
    // Throws if data is null. A key whose value is null or "" both yield defaultValue, so callers
    // cannot tell absence from empty.
    String value = data.get(key);
    if (TextUtils.isEmpty(value)) {
      value = defaultValue;
    }
    return value;
  }
}
