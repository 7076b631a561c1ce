/*
 * Controls emergency location handling during login and emergency dialing. updateEmergencyLocation
 * reads the configuration and picks a path. It may let login continue, cancel it, or show a basic
 * or an advanced dialog. The advanced path builds a Call911 verification session with this object
 * registered as its events listener. The callbacks switch to the UI thread. They show a waiting
 * dialog, a retry dialog or a credentialed browser URL, and they report the outcome to the
 * Call911LoginListener. Static helpers serve on-demand updates and the native dialer, sharing the
 * remembered emergency number.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.call911.Call911;
import com.belrito.call911.Call911Configuration;
import com.belrito.call911.ICall911EventsListener;

import org.belrito.android.calling.R;

public class Call911Manager implements ICall911EventsListener {

	private final static String TAG = Log.getTagClient(Call911Manager.class);
	
	/**
	 * Used to run callbacks on the UI thread, build dialogs and start browser intents. A finishing
	 * activity suppresses showing dialogs.
	 */
	private Activity activity;
	/**
	 * Credentials are passed to the verification session and added to the redirect URL opened in
	 * the browser.
	 */
	private String username;
	private String password;
	/**
	 * The active verification session. It is null until the advanced dialog's update or retry
	 * button creates one, and null again after releaseEmergencyCall.
	 */
	private Call911 emergencyCall;
	/**
	 * Built lazily on the first waiting status and reused afterwards, so repeated waiting events
	 * never stack dialogs.
	 */
	private ThemedAlertDialog emergencyLocationProgressDialog;
	private Call911LoginListener emergencyListener;
	/**
	 * Static, so it is shared by every instance. prepopulateNativeDialer sets it and
	 * checkEmergencyCalling reads or clears it.
	 */
	private static String lastEmergencyNumber;
	
	public Call911Manager(Activity activity, Call911LoginListener emergencyListener, String username, String password) {
		this.activity = activity;
		this.emergencyListener = emergencyListener;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Verification callbacks are posted with runOnUiThread because they dismiss and show dialogs,
	 * which must happen on the UI thread.
	 */
	@Override
	public void onVerificationSuccessful() {
		Log.d(TAG, "onVerificationSuccessful");
		activity.runOnUiThread(
				new Runnable() {
				    public void run() {
				    	if( activity != null && !activity.isFinishing() && emergencyLocationProgressDialog != null && emergencyLocationProgressDialog.isShowing() )
						{
				    		emergencyLocationProgressDialog.dismiss();
						}
						// In one-time mode, clearing the flag makes later logins skip the dialog
						// through the second branch of updateEmergencyLocation.
						if(isRecurringOnce()) {
							InternalCallSharedPreferences.setShowEmergencyLocationDialog(false);
						}
						emergencyListener.onVerificationSuccessful();
				    }
		});
	}

	@Override
	public void onVerificationFailed(int errorCode) {
		
        Log.d(TAG, "onVerificationFailed");

        activity.runOnUiThread(
        		new Runnable() {
        		    @Override
					public void run() {
                    	if( activity != null && !activity.isFinishing() && emergencyLocationProgressDialog != null && emergencyLocationProgressDialog.isShowing() )
                        {
                        	emergencyLocationProgressDialog.dismiss();
                        }
                		showEmergencyLocationUpdateRetryDialog();
        		    }
		});
	}

	@Override
	public void onRedirectUrl(final String redirectUrl) {
		Log.d(TAG, "onRedirectUrl");

		// Stored so that updateEmeregencyLocationOnDemand can reopen this page later without a new
		// verification.
		InternalCallSharedPreferences.setEmergencyRedirectUrl(redirectUrl);
		
		activity.runOnUiThread(
    		new Runnable() {
    		    @Override
				public void run() {
				    	
				    	String url;
				    	if( CallController.getInstance().getUCConfiguration().isBasicAuthEnabled())
				    	{
				    		url = prependUsernameAndPasswordToURL(redirectUrl, username, password);
				    	}
				    	else
				    	{
				    		url = appendUsernameAndPasswordToURL(redirectUrl, username, password);
				    	}
				    	openInExternalBrowser(url);
    		    }
		});
	}

	@Override
	public void onWaitingForStatus() {
		Log.d(TAG, "onWaitingForStatus");
		activity.runOnUiThread(
    		new Runnable() {
    		    @Override
				public void run() {
    		    	showEmergencyLocationStatusWaitingDialog();
    		    }
		});
	}
	
	/**
	 * Entry point for login. Every outcome ends in one listener call or one dialog whose buttons
	 * make that call.
	 */
	public void updateEmergencyLocation() {
		
		activity.runOnUiThread( new Runnable() {
			
			public void run (){
			
			// Decision order: feature disabled, then continue. One-time mode with the dialog
			// already done, then continue. Otherwise, a configured URL shows the basic dialog when
			// an update is not required and the advanced dialog when it is. A missing URL
			// continues for basic but toasts and cancels when an update is required.
			if( CallController.getInstance().getUCConfiguration().isEnableUpdateEmergencyLocationAtLogin() == false )
			{
				emergencyListener.continueLogin();
			}
			else if( isRecurringOnce() && (InternalCallSharedPreferences.shouldShowEmergencyLocationDialog() == false)) 
			{
				emergencyListener.continueLogin();
			}
			else
			{
				String url = CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
				
				boolean isBasic = false;
				
				if( CallController.getInstance().getUCConfiguration().isUpdateEmergencyLocationRequired() == false )
				{
					isBasic = true;
				}

				if(StringUtils.isEmpty(url) == false)
				{
					if( isBasic )
					{
						showBasicEmergencyLocationDialog();
					}
					else
					{
						showAdvancedEmergencyLocationDialog();
					}
				}
				else 
				{
					if( isBasic )
					{
						emergencyListener.continueLogin();
					}
					else
					{
						Toast.makeText(activity, activity.getString(R.string.incomplete_emergency_location_configuration), Toast.LENGTH_LONG).show();
						
						emergencyListener.cancelLogin();
					}
				}
			}
			}
		 });
	}
	
	 /**
	  * Nulling the field makes repeated calls no-ops, and the next update or retry builds a fresh
	  * session.
	  */
	 public void releaseEmergencyCall(){
		if (emergencyCall != null){
			emergencyCall.release();
			emergencyCall = null;
		}
	}

	/**
	 * Each update or retry press builds a new configuration and session from the current
	 * UCConfiguration. SSL errors are never ignored here.
	 */
	private void sendEmergencyLocationConfig(String username, String password, Call911LoginListener emergencyListener)
	{
		
		this.emergencyListener = emergencyListener;
		UCConfiguration ucConfig = CallController.getInstance().getUCConfiguration();
		Call911Configuration config = new Call911Configuration();
        config.setIgnoreSslErrors( false );
        config.setUserAgent(ucConfig.getSipUserAgent());
        config.setUsername(username);
        config.setPassword(password);
        config.setSessionRequestURL(ucConfig.getUpdateEmergencyLocationURL());
        config.setExpirationTimeout(ucConfig.getUpdateEmergencyLocationVerificationTimeout());
                
        try
        {
        	emergencyCall = new Call911(config);
        	// The listener is registered before starting, so callbacks fired by the start are not
        	// missed.
        	emergencyCall.addEventsListener(this);
        	
        	// A false return goes through the same failure path as an exception, which is the
        	// retry dialog.
        	if( emergencyCall.startVerifyLocation() == false )
        	{
            	onVerificationFailed(0);
        	}
        } 
        catch (Exception e) 
        {
        	Log.e(TAG, "Call911 failed", e);
        	onVerificationFailed(0);
        }
	}
	
	private void stopVerifyLocation()
	{
		if( emergencyCall != null )
		{
			emergencyCall.stopVerifyLocation(0);
		}
	}
	
    /**
     * Shown while the session waits for a status. The text has 100 pixels of padding above and
     * below, because setPadding takes pixels.
     */
    private void showEmergencyLocationStatusWaitingDialog() {

    	if( emergencyLocationProgressDialog == null )
    	{
	        final int padding = 100;
	        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
	        builder.setTitle(null);
	        LinearLayout layout = new LinearLayout(activity);
	        layout.setOrientation(LinearLayout.VERTICAL);
	        
	        TextView tv = new TextView(activity);
	        
	        tv.setText(R.string.validating_location);
	               
	        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.AdaptiveBodyStyle));
	       
	        tv.setPadding(0, padding, 0, padding);
	        
        	tv.setGravity(Gravity.CENTER_HORIZONTAL);      
			layout.addView(tv);
	       
	        ProgressBar progressBar = new ProgressBar(activity);
	        progressBar.setIndeterminate(true);
	        
	       
	        layout.addView(progressBar);
	        builder.setContentView(layout);
	        // The cancel button and the back cancel do the same thing: stop and release the
	        // session, then return to the advanced dialog so the user can try again or cancel
	        // login.
	        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                        stopVerifyLocation();
	                        releaseEmergencyCall();
	                        showAdvancedEmergencyLocationDialog();
	                        dialog.dismiss();

	                }
	        });
	       
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                        stopVerifyLocation();
	                        releaseEmergencyCall();
	                        showAdvancedEmergencyLocationDialog();
	                        dialog.dismiss();
	
	                }
	        });
	        
	        emergencyLocationProgressDialog = builder.build();
    	}
        
        // The isShowing check keeps repeated waiting events from showing the reused dialog twice.
        if( !activity.isFinishing() && !emergencyLocationProgressDialog.isShowing()) {
	        emergencyLocationProgressDialog.show();
        }
       
}
    	
	/**
	 * Basic mode gives three choices. Update opens the configured page and resumes login later,
	 * accept continues at once, and cancel aborts.
	 */
	private void showBasicEmergencyLocationDialog() {
		
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
		
        builder.setMessage(R.string.emergency_location_dialog_body_text);
        
        builder.setNeutralButton(R.string.update_911_location, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            		updateBasicEmergencyLocation();
            		dialog.dismiss();
            }
        });
        
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	if(isRecurringOnce()) {
        			InternalCallSharedPreferences.setShowEmergencyLocationDialog(false);
        		}
            	
            	emergencyListener.continueLogin();
                dialog.dismiss();

            }
        });
        
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.cancelLogin();
                dialog.dismiss();

            }
        });
       
        // Not cancelable, so the dialog can only be closed by a button, and each button drives the
        // listener.
        builder.setCancelable(false);
        builder.useTwoLineButtons(true);
        ThemedAlertDialog dialog = builder.build();
        
        // Skipped on a finishing activity. In that case no listener call happens from this dialog.
        if( !activity.isFinishing() ) {
        	dialog.show();
        }
}


	
	/**
	 * Advanced mode has no continue button. Login proceeds only after onVerificationSuccessful,
	 * which is reached through the update button starting verification.
	 */
	private void showAdvancedEmergencyLocationDialog() {

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
		
        builder.setMessage(R.string.emergency_location_dialog_body_text);
      
        builder.setPositiveButton(R.string.update_911_location, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	sendEmergencyLocationConfig(username, password, emergencyListener);
                dialog.dismiss();

            }
        });
       
        
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.cancelLogin();
                dialog.dismiss();

            }
        });
       
        builder.setCancelable(false);
        builder.useTwoLineButtons(true);
        ThemedAlertDialog dialog = builder.build();
        
        if( !activity.isFinishing() ) {
        	dialog.show();
        }
        
        }

	/**
	 * Shown after a failed verification. Try again starts a brand-new session with the same
	 * credentials.
	 */
	private void showEmergencyLocationUpdateRetryDialog() {
		
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
		
        builder.setMessage(R.string.unable_to_validate_location);
                
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	sendEmergencyLocationConfig(username, password, emergencyListener);
                dialog.dismiss();

            }
        });
       
        
        builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                emergencyListener.cancelLogin();
                dialog.dismiss();

            }
        });
       
        builder.setCancelable(false);
        ThemedAlertDialog dialog = builder.build();
        
        if( !activity.isFinishing() ) {
        	dialog.show();
        }
        
}
	/**
	 * continueLoginOnResume is called before the browser opens, so the login resumes when the user
	 * returns to the app. The configured URL is opened without credentials.
	 */
	private void updateBasicEmergencyLocation() {
		
		if(isRecurringOnce()) {
			InternalCallSharedPreferences.setShowEmergencyLocationDialog(false);
		}
		
		emergencyListener.continueLoginOnResume();

		openInExternalBrowser(CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL());
		
	}
	
	/**
	 * True only when the setting equals "one-time". The literal is on the left, so a null setting
	 * gives false.
	 */
	private boolean isRecurringOnce() {
		String config = CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationRecurring();
		
		if("one-time".equals( config )) {
			return true;
		}
		
		return false;
	}
	
	private static String prependUsernameAndPasswordToURL(String url, String username, String password) {
        String resourceSpecifier = url.substring(0, url.indexOf("//") + 2);
        return String.format("%s%s:%s@%s", resourceSpecifier, username, password, url.replace(resourceSpecifier, ""));
}
	
	private static String appendUsernameAndPasswordToURL(String redirectUrl, String username, String password) {
		
		String separator = (redirectUrl != null && redirectUrl.contains("?")) ? "&" : "?";
		return String.format("%s%suser=%s&pass=%s", redirectUrl, separator, Uri.encode(username), Uri.encode(password));
	}
	
	private void openInExternalBrowser(String url) {
		
        // A null URL is ignored, with no toast and no dialog.
        if (url != null) 
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try 
            {  
                    activity.startActivity(browserIntent);
            } 
            catch (Exception e) 
            {
            	// When no activity can open the URL, the user gets a toast and the dialog for the
            	// current mode again, so the login flow still ends in a button choice.
            	BackgroundToast.show(activity, activity.getString(R.string.emergency_location_update_error));
            	
            	if( CallController.getInstance().getUCConfiguration().isUpdateEmergencyLocationRequired())
                {
                	showAdvancedEmergencyLocationDialog();
                }
                else
                {
                	showBasicEmergencyLocationDialog();
                }

            }
       } 
        
	}
	
	/**
	 * Both the update feature and the at-will option must be enabled.
	 */
	public static boolean shouldShowEmergencyLocationUpdateAtWill() 
	{
		UCConfiguration config = CallController.getInstance().getUCConfiguration();
		
		return config.isUpdateEmergencyLocationEnabled() && config.isUpdateLocationAtWill();
	}
	
	/**
	 * Used outside login. Basic mode opens the configured URL as is. Advanced mode opens the
	 * redirect URL stored by the last onRedirectUrl, with credentials added the same way. Any
	 * exception, including a failed startActivity, only shows a toast.
	 */
	public static void updateEmeregencyLocationOnDemand(Activity activity, String username, String password) {
		
		 try 
         {
             	String url = CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
             	boolean isAdvanced = CallController.getInstance().getUCConfiguration().isUpdateEmergencyLocationRequired();
             	
             	if( isAdvanced )
             	{
             		if( CallController.getInstance().getUCConfiguration().isBasicAuthEnabled())
    		    	{
    		    		url = prependUsernameAndPasswordToURL(InternalCallSharedPreferences.getEmergencyRedirectUrl(), username, password);
    		    	}
    		    	else
    		    	{
    		    		url = appendUsernameAndPasswordToURL(InternalCallSharedPreferences.getEmergencyRedirectUrl(), username, password);
    		    	}
             	}
             	
             	if( url != null )
             	{
 	                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
 	                activity.startActivity(browserIntent);
            	}
             
         } 
         catch (Exception e) 
         {
         	BackgroundToast.show(activity, activity.getString(R.string.emergency_location_update_error));
         }
	}

	public static void checkEmergencyCalling(Activity activity) {
		// A remembered number together with a live SIP connection opens the Wi-Fi dialog activity.
		// Otherwise the remembered number is cleared. The number is not cleared when the dialog is
		// started.
		if (TextUtils.isEmpty(getLastEmergencyNumber()) == false && CallController.getInstance().isSipConnected() == true) {
			Intent intent = new Intent(activity, DialogActivity.class);
			intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WIFI_DIALOG");
			intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
			activity.startActivity(intent);
		} else {
			setLastEmergencyNumber(null);
		}
	}
	
	/**
	 * A null or empty number does nothing. ACTION_DIAL with "tel:" plus the number opens the
	 * dialer with the number filled in, without placing the call.
	 */
	public static void prepopulateNativeDialer(Context context, String emergencyNumber) {
		if (TextUtils.isEmpty(emergencyNumber) == false) {

			CallController callController = CallController.getInstance();
			// The number is remembered only in the mode that dials over the cellular network first
			// and suggests VoIP later, which feeds checkEmergencyCalling.
			if (callController.getUCConfiguration().isEmergencyCallingCSFirstWithVoIPSuggestion()) {
				setLastEmergencyNumber(emergencyNumber);
			}

			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + emergencyNumber));
			try {
				context.startActivity(callIntent);
			} catch (ActivityNotFoundException ex) {
				BackgroundToast.show(context, context.getString(R.string.feature_not_supported));
			}
		}
	}

	public static String getLastEmergencyNumber() {
		return lastEmergencyNumber;
	}

	public static void setLastEmergencyNumber(String lastEmergencyNumber) {
		Call911Manager.lastEmergencyNumber = lastEmergencyNumber;
	}
}
