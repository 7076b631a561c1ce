package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * Deregistration push notification information.
 */
public class DeregistrationPushNotification extends PushNotification
{
  // the device token limit was exceeded
  public final static String REASON_DEVICE_TOKEN_LIMIT_EXCEEDED = "DeviceTokenLimitExceeded";

  // the registration with the push provider failed
  public final static String REASON_REGISTRATION_FAILED = "RegistrationFailed";

  /**
   * The reason for the logout, indicates if the logout is caused by a new registration to the same device or an error in registration with the push
   * provider (indicates a problem with the token or app).
   */
  private String reason;

  /**
   * The user of this deregistration.
   */
  private String user;

  /**
   * Ctor, no arguments.
   */
  public DeregistrationPushNotification()
  {
    // The type is fixed here so that the manager can dispatch on getType() and cast safely.
    super(PushNotification.TYPE_DEREGISTRATION);
  }

  /**
   * @return the user
   */
  public String getUser()
  {
    return user;
  }

  /**
   * @return the reason
   */
  public String getReason()
  {
    return reason;
  }

  @Override
  public void extractInfo(HashMap<String, String> data)
  {
    // retrieve the relevant data from the map
    user = getValue(data, "user", "");
    reason = getValue(data, "reason", "");
  }
}
