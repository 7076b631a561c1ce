package com.belrito.android.xsilibrary.core;

/**
 * An immutable mobile number and identity URI with an alerting flag. Only the calling line ID flag
 * can be changed after construction.
 */
public class BroadWorksMobileIdentity {
    /** Mobile Number.  */
    private String mobileNumber;
    /** Identity uri */
    private String identityUri;
    /** Enable network alerting */
    private boolean enableAlerting;
    
	/** Flag telling whether the mobility calling line ID is used. */
	private boolean useMobilityCallingLineID;

    /**
     * The arguments are stored as given, with no null or format checks.
     */
    public BroadWorksMobileIdentity(String mobileNumber, String identityUri, boolean enableAlerting) {
        this.mobileNumber = mobileNumber;
        this.identityUri = identityUri;
        this.enableAlerting = enableAlerting;
    }

    /** @return Mobile number. */
    public String getMobileNumber() {
        return mobileNumber;
    }

    /** @return Identity uri. */
    public String getIdentityUri() {
        return identityUri;
    }

    /** @return Enable alerting. */
    public boolean isEnableAlerting() {
        return enableAlerting;
    }
	
	/**
	 * Sets the useMobilityCallingLineID flag.
	 * @param useMobilityCallingLineID true to use the mobility calling line ID
	 */
	public void setUseMobilityCallingLineID(boolean useMobilityCallingLineID) {
		this.useMobilityCallingLineID = useMobilityCallingLineID;
	}
	
	/**
	 * @return true to use the mobility calling line ID
	 */
	public boolean isUseMobilityCallingLineID() {
		return useMobilityCallingLineID;
	}
}
