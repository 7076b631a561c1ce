/*
 * Builds Intents that open the Activity class given at construction and starts them through the
 * stored Context. Each intent comes from IntentUtils.createSingleTopActivityIntent and then gets
 * one of three actions. Voice-call intents carry the call id under EXTRA_CALL_ID, and XSI-call
 * intents carry the call id, name and number together as one string list.
 */
package com.belrito.android.common.calls;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.util.IntentUtils;

import java.util.ArrayList;

/**
 * This class centralizes the steps for creating the Intents that open the call Activity.
 * The actions that may be performed are the following:
 * 1. send an intent that opens a voice call.
 * 2. send an intent that opens a selected voice call.
 * 3. send an intent that opens an XSI call.
 */
public class CallIntentHelper {

  /**
   * The receiving Activity reads the int call id under this key, and both voice-call actions set
   * it.
   */
  public static final String                         EXTRA_CALL_ID              = "EXTRA_CALL_ID";
  
  private Context                                    context;
  private Class<?>                                   activity;
  
  public static final String                         ACTION_XSI_CALL               = "action_xsi_call";
  public static final String                         ACTION_VOICE_CALL              = "action_voice_call";
  public static final String                         ACTION_VOICE_CALL_SELECTED   = "action_voice_call_selected";
  public static final int                            NO_CURRENT_CALL_ID         = -1;

  public CallIntentHelper(Context context, Class<?> activity) {
    this.context = context;
    this.activity = activity;
  }
	  
  /**
   * Builds the ACTION_VOICE_CALL intent through createVoipCallIntent and starts it at once,
   * passing the id through unchanged.
   */
  public void sendCallIntent(int currentCallID) {
    Intent intent = createVoipCallIntent(currentCallID);
    context.startActivity(intent);
  }

  /**
   * Works like sendCallIntent but uses ACTION_VOICE_CALL_SELECTED; the id is added here because
   * the private builder sets only the action.
   */
  public void sendCallSelectedIntent(int currentCallID) {
    Intent intent = createVoipCallSelectedIntent();
    intent.putExtra(CallIntentHelper.EXTRA_CALL_ID, currentCallID);
    context.startActivity(intent);
  }
  
  public void sendXsiCallIntent(String callId, String name, String number) {
	Intent intent = createXsiCallIntent(callId, name, number);
	context.startActivity(intent);	
  }
  
  public Intent createVoipCallIntent(int currentCallID) {
    Intent intent = IntentUtils.createSingleTopActivityIntent(context, activity);
    intent.setAction(CallIntentHelper.ACTION_VOICE_CALL);
    intent.putExtra(CallIntentHelper.EXTRA_CALL_ID, currentCallID);
    return intent;
  }
	  
  /**
   * Carries ACTION_XSI_CALL with no call_info_extra list, unlike the three-argument overload, so a
   * receiver must not expect call details.
   */
  public Intent createXsiCallIntent() {
	  Intent intent = IntentUtils.createSingleTopActivityIntent(context, activity);
	  intent.setAction(CallIntentHelper.ACTION_XSI_CALL);
	  return intent;
  }

  
  private Intent createVoipCallSelectedIntent() {
    Intent intent = IntentUtils.createSingleTopActivityIntent(context, activity);
    intent.setAction(CallIntentHelper.ACTION_VOICE_CALL_SELECTED);
    return intent;
  }
  
  private Intent createXsiCallIntent(String callId, String name, String number) {
	  Intent intent = IntentUtils.createSingleTopActivityIntent(context, activity);
	  intent.setAction(CallIntentHelper.ACTION_XSI_CALL);
	  // The order is fixed, with the call id at index 0, the name at 1 and the number at 2, so a
	  // reader has to index by position; ArrayList keeps null values as given.
	  ArrayList<String> extras = new ArrayList<String>();	  
	  extras.add(callId);
	  extras.add(name);
	  extras.add(number);
	  intent.putStringArrayListExtra("call_info_extra", extras);	  
	  return intent;
  }
}
