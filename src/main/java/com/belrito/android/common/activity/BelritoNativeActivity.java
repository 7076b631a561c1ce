/*
 * Receives CALL_PRIVILEGED intents, extracts the dialed number, and forwards it to
 * LauncherActivity as a call request. The activity has no layout of its own and finishes on every
 * path. onCreate checks the intent and its data, takes the number from PhoneNumberUtils or from
 * the URI text after the first colon, and strips separators. It then notes whether a "videocall"
 * extra exists. onStartCall packs the number and the video flag into the outgoing intent.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.util.IntentUtils;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class implements the handling of intent actions: CALL_PRIVILEGED. To test this, you can
 * type the command
 * 
 * adb shell am start -a android.intent.action.CALL_PRIVILEGED -d 1000@sip.example
 */
public class BelritoNativeActivity extends Activity {
    private static final String TAG = "BelriToNativeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, TAG + " onCreate " + " intent=" + getIntent());
        Intent intent = getIntent();

        // can not find the intent, return.
        if (intent == null) {
        	finish();
            return;
        }

        // check the intent action
        String intentAction = intent.getAction();
        // Any other action skips the call and goes straight to finish.
        if ("android.intent.action.CALL_PRIVILEGED".equals(intentAction)) {
            Uri data = intent.getData();
            if (data == null) {
            	finish();
                return;
            }
            
            // This can yield null or empty for URIs it cannot interpret, which triggers the
            // fallback below.
            String number = PhoneNumberUtils.getNumberFromIntent(intent, this);

            // fall back to the part of the uri after the scheme
            if (TextUtils.isEmpty(number)) {
                String strData = data.toString();
                int index = strData.indexOf(":");
                number = strData.substring(index + 1);
            }
            
            // get call number
            if (!TextUtils.isEmpty(number)) {
                // This removes the characters that PhoneNumberUtils treats as separators before
                // the number is logged and forwarded.
                number = PhoneNumberUtils.stripSeparators(number);
                Log.v(TAG, TAG + " onCreate " + " phoneNumber:::" + number);
                boolean isuVideo = false;
		    	Bundle extras = intent.getExtras();
		    	if(null != extras)
	            {
	            	// Only the key's presence matters, so any value, even false, marks the call as
	            	// video.
	            	Object aVideo = extras.get("videocall");	
	            	if(null != aVideo){
	            		isuVideo = true;
	            	}
	            }			
                onStartCall(number, isuVideo);            			
            }
        }
        
        // This is reached for handled and ignored intents alike, because the real call handling
        // happens in the forwarded activity.
        finish();
    }
	private void onStartCall(String number,boolean isVideo)
	{
		ClientCommonApplication clientCommonApplication = ClientCommonApplication.getInstance();
		Intent intent = IntentUtils
					.createSingleTopActivityIntent(clientCommonApplication,
							LauncherActivity.class);
		intent.setAction("android.intent.action.CALL_PRIVILEGED");
		
		// The receiving activity must read this exact string key to find the number.
		intent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI", number);
		if (isVideo) {
			// The extra is added only for video, so the receiver treats its absence as a voice
			// call.
			intent.putExtra("videocall", true);
		}
		startActivity(intent);						
	}
}
