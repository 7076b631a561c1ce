/*
 * Turns a CALL or VIEW intent into a pending call. The URI host selects the call option and the
 * path carries the number. The number is checked and normalized, stored on the application as a
 * UrlSchemeEvent, and LauncherActivity is started. The activity shows no UI beyond error toasts
 * and finishes on every path.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.module.UrlSchemeEvent;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.Log;
import com.cellcom.cellapp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.common.application.ClientCommonApplication;

public class UrlSchemeActivity extends Activity {
	private static final String TAG = UrlSchemeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate  intent="+getIntent());
		Intent intent = getIntent();
		if (intent == null) {
		    finish();
		} else {
			String action = intent.getAction();
			// Other actions fall through to finish() with no call.
			if (Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();
				if (uri == null) {
					finish();
					return;
				}

				String scheme = uri.getScheme();
				String host = uri.getHost();
				String path = uri.getPath();
				Log.d(TAG,"Scheme:"+ scheme +" Host: "+ host +" Path:"+ path);
				// call option values understood by UrlSchemeEvent
				int callOption;
				if("callvoip".equalsIgnoreCase(host)){
					callOption = 3;
				}
				else if("callvoipvideo".equalsIgnoreCase(host)){
					callOption = 5;
				}
				else if("callthrough".equalsIgnoreCase(host)){
					callOption = 0;
				}
				else if("callback".equalsIgnoreCase(host)){
					callOption = 1;
				}
				else if("call".equalsIgnoreCase(host)){
					// The plain "call" host uses whatever outgoing option the user has configured.
					callOption = CallSettings.getInstance().getOutgoingCallOption();
				}
				else{
					Toast.makeText(UrlSchemeActivity.this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				// A path of length 1 is only the leading "/" with no number after it.
				if(StringUtils.isEmpty(path) || path.length()==1){
					Toast.makeText(UrlSchemeActivity.this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				path = path.substring(1);

				// Allows an optional leading '+', then only digits, '#', '*', ',', ';' and '-'; an
				// empty remainder also matches.
				String regx = "\\+?[0-9#\\*,;\\-]*";
				Pattern p = Pattern.compile(regx);
				Matcher m = p.matcher(path);
				if(!m.matches()){
					Toast.makeText(UrlSchemeActivity.this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				// Example: "+1-555,,123" loses its hyphen to become "+1555,,123", then each run of
				// commas becomes one ';', giving "+1555;123".
				String phone = PhoneNumberUtils.stripSeparators(path);
				phone = phone.replaceAll(",{1,}", ";");

				Log.d(TAG, "Phone: "+ phone);
				onStartCall(phone, callOption);
			}

			// Also reached after onStartCall, so the activity finishes whether or not a call was
			// queued.
			finish();
		}
	}

	/**
	 * The event is stored on the application before the launcher starts, so it is already pending
	 * when the launcher runs.
	 */
	private void onStartCall(String number, int callOption) {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		Intent in = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
		app.setPendingUrlSchemeEvent(new UrlSchemeEvent(number, callOption));
		startActivity(in);
	}
}
