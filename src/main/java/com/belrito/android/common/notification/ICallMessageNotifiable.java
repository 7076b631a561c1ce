/*
 * Callbacks for voicemail and missed-call arrival and read events.
 */
package com.belrito.android.common.notification;

public interface ICallMessageNotifiable
{
  void onVoicemailArrived(int voicemailCount);

  void onVoicemailRead();

  void onMissedCall();

  void onMissedCallRead();
}
