package com.belrito.android.common.calls;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.CallSharedPreferences;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.android.calling.R;

/**
 * Singleton class which stores different information regarding user call configuration.
 
 */
public class CallSettings {

	private final static int MOBILITY_21 = 21;
	
  private BroadWorksVersion version;

  /**
	 * Holds current call option specified by the user.
	 */
	private int outgoingCallOption = -1;
	
	/**
	 * Holds call option specified in configuration file.
	 */
	private int outgoingCallOptionDefault = 4;
	
	private boolean isMyTelephoneNumberShown = true;
	
	private boolean voipOverCellularStateEnabled = true;
	
	private static CallSettings instance = null;
	
	private BroadWorksServiceInfo serviceInfo = new BroadWorksServiceInfo();
	
	private boolean isIdentityEnabled = false;
	
	/**
	 * Holds number specified by the user in Settings.
	 */
	private String ownPhoneNumber;
	
	/**
	 * The constructor gets current values from shared preferences.
	 */
	private CallSettings() {
		this.outgoingCallOption = InternalCallSharedPreferences.getOutgoingCallOption();
		this.ownPhoneNumber = CallSharedPreferences.getOwnPhoneNumber();
		voipOverCellularStateEnabled = CallSharedPreferences.isVoipOverCellularEnabled();
	}
	
	/**
	 * @return singleton instance of CallSettings.
	 */
	public static CallSettings getInstance() {
		// Double-checked creation; the field is not volatile, so the second check inside the lock
		// is what keeps two threads from each building an instance.
		if (instance == null) {
			synchronized (CallSettings.class) {
				if (instance == null) {
					instance = new CallSettings();
				}
			}
		}
		return instance;
	}
	
	/**
	 * After clear, the next getInstance reloads values from shared preferences.
	 */
	public static void clear() {
		if (instance != null) {
			synchronized (CallSettings.class) {
				if (instance != null) {
					instance = null;
				}
			}
		}
	}
	
	/**
	 * @return int value representing current call option.
	 */
	public int getOutgoingCallOption() {
		// Option codes used here are 0 call through, 1 callback, 3 SIP and 4 the fallback; a
		// stored -1 means the user picked nothing.
		int optionToReturn = -1;
		//if default call type that is configured is supported use it
		if(CallController.getInstance().getUCConfiguration().isDefaultCallTypeShown() && outgoingCallOption != -1) {
			optionToReturn = outgoingCallOption;
		//otherwise use predefined default
		} else {
			optionToReturn = outgoingCallOptionDefault;
		}
		//if SIP call but SIP credentials were not loaded use the next supported call type
		if ((!CallController.getInstance().getUCConfiguration().hasSipCredentials() && optionToReturn == 3
		//same thing if callback is not possible
				|| (!canCallBack() && optionToReturn == 1)
						//if call through is not possible use select per call
						|| (!canCallThrough() && optionToReturn == 0))) {
			optionToReturn = 4;
		}
		return optionToReturn;
	}
	
	/**
	 * Sets new user call option.
	 * @param outgoingCallOption - the call option chosen by the user.
	 */
	public void setOutgoingCallOption(int outgoingCallOption) {
		this.outgoingCallOption = outgoingCallOption;
		InternalCallSharedPreferences.setOutgoingCallOption(outgoingCallOption);
	}
	
	/**
	 * Sets the default call option from the configuration file.
	 * @param defaultCallOption the default call option.
	 */
	public void setOutgoingCallOptionDefault(int defaultCallOption) {
		this.outgoingCallOptionDefault = defaultCallOption;
	}
	
	/**
	 * @return the phone number associated with the profile as string.
	 */
	public String getOwnPhoneNumber() {
	  String phoneNumber = "";
	  // A saved number takes priority; the SIM line number is read only when none is saved and
	  // mobile call permissions are granted, otherwise the saved value, possibly null or empty, is
	  // returned.
	  if(TextUtils.isEmpty(ownPhoneNumber) && PermissionManager.hasMobileCallPermissions()) {
	    TelephonyManager telMgr = (TelephonyManager) CallController.getInstance().getContext().getSystemService(
          Context.TELEPHONY_SERVICE);
      phoneNumber = telMgr.getLine1Number();
	  } else {
	    phoneNumber = ownPhoneNumber;
	  }
	  return phoneNumber;
	}
	
	public String getVOIPOverCellularState(Context context) {
		String state = "";
		if (voipOverCellularStateEnabled ) {
			state = context.getString(R.string.voip_over_celluar_on);
		} else {
			state = context.getString(R.string.voip_over_celluar_off);
		}
		return  state;
	}
	
	public void setVOIPOverCellularState(boolean enabled) {
		this.voipOverCellularStateEnabled = enabled;
	}
	/**
	 * Sets own phone number associated with the profile.
	 * @param phoneNumber - telephone number as string.
	 */
	public void setOwnPhoneNumber(String phoneNumber) {
		this.ownPhoneNumber = phoneNumber;
		CallSharedPreferences.setOwnPhoneNumber(phoneNumber);
	}
	
	public void setIdentityEnabled(boolean isIdentityEnabled) {
		this.isIdentityEnabled = isIdentityEnabled;
	}
	
	/**
	 * States whether user has BSL service. 
	 * @return - true when user has BSL service, otherwise - false.
	 */
	public boolean hasRemoteOffice() {
		return serviceInfo.hasRemoteOffice();
	}
	
	/**
	 * States whether user has Anywhere service.
	 * @return - true when user has Anywhere service, otherwise - false.
	 */
	private boolean hasAnywhere() {
		return serviceInfo.hasAnywhereService();
	}
	
	private boolean isCapableOfAnywhereCallThrough() {
		ArrayList<BroadWorksAnywhereLocData> locations = serviceInfo.getAnywhereLocations();
		if (locations == null || locations.isEmpty()) {
			return false;
		} 
		for (BroadWorksAnywhereLocData location : locations) {
			// Call through via Anywhere needs a location whose number matches this device's own
			// number.
			if (StringUtils.isPhoneMatch(location.getTelephoneNumber(), getOwnPhoneNumber())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * States whether user has Mobility service.
	 * @return - true when user has mobility service, otherwise - false.
	 */
	public boolean hasMobility() {
		if(serviceInfo.hasMobility()) {
			// From major version 21 on, mobility also requires identity to be enabled.
			if(isBroadWorksVersionAbove21()) {
				return isIdentityEnabled;
			}
			return true;
		}
		return false;
	}

	/**
	 * States whether user can perform call through. 
	 * @return - true when user can perform call through, otherwise - false.
	 */
	public boolean canCallThrough() {
		boolean isNeededServicesAvailable;
		// Anywhere locations can enable call through only from major version 20 on.
		if (isBroadWorksVersionAbove20()) {
			isNeededServicesAvailable = hasMobility() || isCapableOfAnywhereCallThrough();
		} else {
			isNeededServicesAvailable = hasMobility();
		}
		// Call through also needs the own number shown, a telephony radio, extended call control,
		// and no SIP call in progress.
		return isNeededServicesAvailable
				&& isMyTelephoneNumberShown
				&& hasPhoneCapabilities(CallController.getInstance().getContext()) 
				&& CallController.getInstance().getUCConfiguration().isExtendedCallControlEnabled()
				&& !CallController.getInstance().getSipCallManager().isCurrentlyCalling();
	}
	
	public boolean canCallBack() {
		return (hasMobility() ||
				hasAnywhere() ||
				hasRemoteOffice()) &&
				CallController.getInstance().getUCConfiguration().isExtendedCallControlEnabled() && 
				!CallController.getInstance().getSipCallManager().isCurrentlyCalling();
	}
	
	private boolean hasPhoneCapabilities(Context context) {
		TelephonyManager t = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = t.getPhoneType();
		return type != TelephonyManager.PHONE_TYPE_NONE ? true : false;
	}
	
	/**
	 * States whether user has Voice mail service.
	 * @return - true when user has Voice mail service.
	 */
	public boolean hasVoiceMail() {
		return serviceInfo.hasVoiceMail();
	}
	
	public boolean hasAnywhereLoactions() {
	  return serviceInfo.hasAnywhereLocations();
	}
	
	public void setServiceInfo(BroadWorksServiceInfo serviceInfo) {
	  this.serviceInfo = serviceInfo;
	}
	
	/**
	 * States whether call control for Mobility is enabled.
	 * @return - true if call control for Mobility is enabled.
	 */
	public boolean hasMobilityCallControl() {
	  return serviceInfo.getBroadWorksMobilityData().hasCallControl();
	}
	
	/**
	 * States whether call control for current Anywhere location is enabled.
	 * @return - true if call control for current Anywhere location is enabled.
	 */
	public boolean hasAnywhereCallControl(String phoneNumber) {
	  boolean isCallControlEnabled = false;
	  if(serviceInfo.hasAnywhereService()) {
	    ArrayList<BroadWorksAnywhereLocData> anywhereLocations = serviceInfo.getAnywhereLocations();
	    // Any libphonenumber result other than no match or not a number counts, so short-number
	    // matches are accepted here; only the first matching location decides.
	    for(BroadWorksAnywhereLocData anywhereLoc : anywhereLocations) {
	      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	      PhoneNumberUtil.MatchType matchType = phoneUtil.isNumberMatch(phoneNumber, anywhereLoc.getTelephoneNumber());
	
	      boolean isMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(matchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(matchType);
	      if (isMatch) {
	        isCallControlEnabled = anywhereLoc.hasCallControl();
	        break;
	      }
	    }
	  }
	  return isCallControlEnabled;
	}
	
	/**
	 * Sets whether user has BSL service.
	 * @param hasRemoteOffice - true when user has BSL service, otherwise - false.
	 */
	public void setHasRemoteOffice(boolean hasRemoteOffice) {
		serviceInfo.setHasRemoteOffice(hasRemoteOffice);
	}
	
	/**
	 * Sets whether user has Voice mail service.
	 * @param hasVoiceMail - true when user has Voice mail service, otherwise - false.
	 */
	public void setHasVoiceMail(boolean hasVoiceMail) {
		serviceInfo.setHasVoiceMail(hasVoiceMail);
	}
	
	public void setBroadWorksVersion(BroadWorksVersion version) {
		this.version = version;
	}
	
	public boolean isBroadWorksVersionAbove20() {
	  return this.version != null && this.version.getMajorVersion() >= 20;
  }
	
	public boolean isBroadWorksVersionAbove21() {
		return this.version != null && this.version.getMajorVersion() >= MOBILITY_21;
	}
	
	public void addLocation(BroadWorksAnywhereLocData location) {
		serviceInfo.getAnywhereLocations().add(location);
	}
	
	public void updateLocation(String oldPhoneNumber, BroadWorksAnywhereLocData newLocation) {
		ArrayList<BroadWorksAnywhereLocData> anywhereLocations = serviceInfo.getAnywhereLocations();
		for(int i = 0; i < anywhereLocations.size(); i++) {
		      // Locations are matched by exact string equality; when none matches, the new
		      // location is appended instead.
		      if(oldPhoneNumber.equals(anywhereLocations.get(i).getTelephoneNumber())) {
		    	  anywhereLocations.set(i, newLocation);
		    	  return;
		      }
		}
		addLocation(newLocation);
	}
	
	public void setMobilityData(BroadWorksMobilityData mobilityData) {
		serviceInfo.setBroadWorksMobilityData(mobilityData);
	}
	
	public void setAnywhereData(BroadWorksAnywhereData anywhereData) {
		serviceInfo.setBroadWorksAnywhereData(anywhereData);
	}
	
	public void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
	  this.isMyTelephoneNumberShown = isMyTelephoneNumberShown;
	  // Hiding the number also erases the saved number unless it must be shown on login.
	  if (!isMyTelephoneNumberShown && !CallController.getInstance().toShowNumberOnLogin()) {
	    setOwnPhoneNumber("");
	  }
	}
	
	public String getMobilityPhoneNumber() {
		return serviceInfo.getBroadWorksMobilityData().getMobilePhoneNumber();
	}

}
