/*
 * Parses a ring-splash push into user, sender, passerted identity, a privacy flag and a display
 * calling number. The calling number is either the localized "unknown" string or the result of
 * SipUtils.getContactIndenty. Building it reads a context from CallController.getInstance(), so
 * extractInfo depends on that controller, unlike the other parsers.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.SipUtils;

import java.util.HashMap;

import org.belrito.android.calling.R;

public class RingSplashPushNotification extends PushNotification {

  private String from;
  private String passertedIdentity;
  private String user;
  private boolean privacy;
  private String callingNumber; 

  public String getUser() {
    return user;
  }

  public String getFrom() {
    return from;
  }

  public String getPassertedIdentity() {
    return passertedIdentity;
  }
  
  public boolean isPrivacy() {
    return privacy;
  }
  
  public String getCallingNumber() {
    return callingNumber;
  }

  public RingSplashPushNotification() {
    super(TYPE_RING_SPLASH);
  }

  /*
   * (non-Javadoc)
   * @see com.belrito.android.common.push.PushNotification#extractInfo(java.util.HashMap)
   */
  @Override
  public void extractInfo(HashMap<String, String> data) {
    user = getValue(data, "user", "");
    from = getValue(data, "sender", "");
    passertedIdentity = getValue(data, "passertedIdentity", "");
    // True only for "true" in any letter case; a missing field falls back to "false".
    privacy = Boolean.parseBoolean(getValue(data, "privacy", "false"));
    callingNumber = getValue(data, "callingNumber", "");
    // getValue has already turned a missing or empty value into "", so this check catches exactly
    // those cases.
    if (TextUtils.isEmpty(callingNumber)) {
      callingNumber = CallController.getInstance().getContext().getString(R.string.call_unknown);
    } else {
      callingNumber = SipUtils.getContactIndenty(callingNumber);
    }
  }

}
