/*
 * Loads, edits and saves the user's mobility call settings through the XSI request manager. It
 * keeps a working copy of the settings and a cloned snapshot of the last state known to match the
 * server. fetchMobilityData picks the request by server version, and sends nothing if no mobile
 * identity is found for the own number. The getters and setters work on the working copy only, and
 * putMobilityData sends it. A failed put copies the snapshot back. The working copy stays null
 * until a fetch returns data, so check isDataFetched before using the accessors.
 */
package com.belrito.android.common.module;

import android.content.Context;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Business layer for Callsettings:Mobility
 */
public class MobilityBusinessLogic {
    
    private static final String TAG = MobilityBusinessLogic.class.getSimpleName();
    /**
     * Working copy that the setters edit and putMobilityData sends; the same reference is handed
     * to CallSettings, so edits show there too.
     */
    private BroadWorksMobilityData mobilityData;
    /**
     * Clone taken after each successful fetch or put; restoreFetchedData rolls back to it.
     */
    private BroadWorksMobilityData mobilityDataOld;
    
    /**
     * Returns true only when data was received and stored; on an XsiException it shows a toast,
     * logs and returns false with earlier data left in place.
     */
    public boolean fetchMobilityData(Context ctx) {
    	boolean result = false;     
    	try {
            XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
            if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
            	BroadWorksMobileIdentity identity = BWLocationUtils.getDuplicateMobileIdentity(CallSettings.getInstance().getOwnPhoneNumber());
            	// With no identity the user sees the wrong-number message and false is returned
            	// before any request is made.
            	if (identity == null) {
            		BackgroundToast.show(ctx, ctx.getString(R.string.incorrect_my_telephone_number));
            		return result;
            	}
                mobilityData = xsiRequestManager.getBroadWorksMobilityServicesRequestV21(identity.getIdentityUri());
                // The identity is attached to the fetched data, and its alerting flag is mirrored
                // into CallSettings.
                mobilityData.setMobileIdentity(identity);
                CallSettings.getInstance().setIdentityEnabled(identity.isEnableAlerting());
            } else {
            	mobilityData = xsiRequestManager.getBroadWorksMobilityServicesRequest(CallSettings.getInstance().isBroadWorksVersionAbove20());
            }        
	        // Snapshot first, so a later failed put can return to exactly what was fetched.
	        saveFetchedData();
	        CallSettings.getInstance().setMobilityData(mobilityData);
	        
	        result = true;
        } catch (XsiException e) {        	
        	XsiErrorToastUtil.showToast(ctx, e);
        	Log.e(TAG, "", e);
        } 
    	return result;
    }
    
    /**
     * On success the snapshot is moved to the state just sent; on failure the snapshot is restored
     * into this object and CallSettings, discarding unsent edits, and false is returned.
     */
    public boolean putMobilityData(Context ctx) {
        try {
        	XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        	if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
        		xsiRequestManager.putBroadWorksMobilityServicesRequestV21(mobilityData);
        	} else {
        		xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());        
        	}
        	// The server now holds the sent values, so they become the new rollback point.
        	saveFetchedData();	        
            return true;
        } catch (XsiException e) {
        	XsiErrorToastUtil.showToast(ctx, e);
        	Log.e(TAG, "", e);
        	restoreFetchedData();
        }
        return false;
    }    
    
    /**
     * A clone failure is only logged and leaves the previous snapshot in place.
     */
    private void saveFetchedData() {
    	try {
			mobilityDataOld = (BroadWorksMobilityData) mobilityData.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(TAG, "", e);
		}
    }
    
    private void restoreFetchedData() {
    	try {
			// The snapshot is cloned again rather than reused, so later edits to the working copy
			// cannot change the rollback point.
			mobilityData = (BroadWorksMobilityData) mobilityDataOld.clone();
			// CallSettings still refers to the edited object, so the restored copy must be
			// republished.
			CallSettings.getInstance().setMobilityData(mobilityData);
		} catch (CloneNotSupportedException e) {
			Log.e(TAG, "", e);
		}
    }
    
    public String getMobilePhoneNumber() {
        return mobilityData.getMobilePhoneNumber();
    }
    
    /**
     * Like every setter here, this changes memory only; nothing reaches the server until
     * putMobilityData.
     */
    public void setMobilePhoneNumber(String mobilePhoneNumber) {
    	mobilityData.setMobilePhoneNumber(mobilePhoneNumber);
    }
    
    public String getPhonesToRing() {
        return mobilityData.getPhonesToRing();
    }
    
    public void setPhonesToRing(String phonesToRing) {
    	mobilityData.setPhonesToRing(phonesToRing);
    }

    public boolean isActive() {
        return mobilityData.isActive();
    }
    
    public void setActive(boolean isActive) {
    	mobilityData.setActive(isActive);
    }
    
    public boolean toAlertClickToDialCalls() {
        return mobilityData.toAlertClickToDialCalls();
    }
    
    public void setToAlertClickToDialCalls(boolean toAlertClickToDialCalls) {
    	mobilityData.setToAlertClickToDialCalls(toAlertClickToDialCalls);
    }
    
    public boolean toAlertGroupPagingCalls() {
        return mobilityData.toAlertGroupPagingCalls();
    }
    
    public void setToAlertGroupPagingCalls(boolean toAlertGroupPagingCalls) {
    	mobilityData.setToAlertGroupPagingCalls(toAlertGroupPagingCalls);
    }

    public boolean hasCallControl() {
        return mobilityData.hasCallControl();
    }

    public void setHasCallControl(boolean hasCallControl) {
    	mobilityData.setHasCallControl(hasCallControl);
    }

    public boolean toUseDiversionInhibitor() {
        return mobilityData.toUseDiversionInhibitor();
    }

    public void setToUseDiversionInhibitor(boolean toUseDiversionInhibitor) {
    	mobilityData.setToUseDiversionInhibitor(toUseDiversionInhibitor);
    }

    public boolean hasAnswerConfirmation() {
        return mobilityData.hasAnswerConfirmation();
    }

    public void setHasAnswerConfirmation(boolean hasAnswerConfirmation) {
    	mobilityData.setHasAnswerConfirmation(hasAnswerConfirmation);
    }
    
    public boolean isDataFetched() {
    	// True after any fetch that returned data, and stays true afterwards.
    	return mobilityData != null;
    }
}
