package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Represents some mobility service data.
 */
public class BroadWorksMobilityData implements Cloneable {
	/** Mobile Number. */
	private String mobilePhoneNumber;
	
	/** List of mobile numbers to alert */
	private ArrayList<String> mobileNumbersAlertList;
	
	/** Phones To Ring */
	private String phonesToRing;
	
	/** Is Active */
	private boolean isActive;
	
	/** Alert click to dial calls flag. */
	private boolean toAlertClickToDialCalls;
	
	/** Alert group paging calls flag */
	private boolean toAlertGroupPagingCalls;
	
	/** Mobile service has call control. */
	private boolean hasCallControl;
	
	/** Use diversion inhibitor */
	private boolean toUseDiversionInhibitor;
	
	/** Use Answer Confirmation */
	private boolean hasAnswerConfirmation;
	
	/**
	 * The identity is shared by reference, not copied.
	 */
	private BroadWorksMobileIdentity mobileIdentity;
	
	/** @return Mobile phone number. */
	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}
	
	/**
	 * Sets the mobile phone number.
	 * @param number Mobile phone number.
	 */
	public void setMobilePhoneNumber(String number) {
		mobilePhoneNumber = number;
	}
	
	/**
	 * @return phonesToRing
	 */
	public String getPhonesToRing() {
		return phonesToRing;
	}
	
	/**
	 * Sets the phonesToRing.
	 * @param phonesToRing
	 */
	public void setPhonesToRing(String phonesToRing) {
		this.phonesToRing = phonesToRing;
	}
	
	/**
	 * @return isActive
	 */
	public boolean isActive() {
		return isActive;
	}
	
	/**
	 * Sets the isActive value.
	 * @param isActive
	 */
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	
	/** @return Alert click to dial calls. */
	public boolean toAlertClickToDialCalls() {
		return toAlertClickToDialCalls;
	}
	
	/**
	 * Sets the alert click to dial calls flag.
	 * @param flag Alert click to dial calls flag.
	 */
	public void setToAlertClickToDialCalls(boolean flag) {
		this.toAlertClickToDialCalls = flag;
	}
	
	/** @return Alert group paging calls flag. */
	public boolean toAlertGroupPagingCalls() {
		return toAlertGroupPagingCalls;
	}
	
	/**
	 * Sets the alert group paging calls flag.
	 * @param flag Alert group paging calls flag.
	 */
	public void setToAlertGroupPagingCalls(boolean flag) {
		this.toAlertGroupPagingCalls = flag;
	}
	
	/** @return Mobile service has call control. */
	public boolean hasCallControl() {
		return hasCallControl;
	}
	
	/**
	 * Sets the mobile service calls control flag (whether or not call control is enabled on mobile).
	 * @param flag Mobile service call control flag.
	 */
	public void setHasCallControl(boolean flag) {
		hasCallControl = flag;
	}
	
	/** @return the toUseDiversionInhibitor */
	public boolean toUseDiversionInhibitor() {
		return toUseDiversionInhibitor;
	}
	
	/**
	 * Sets the toUseDiversionInhibitor flag
	 * @param flag the call use diversion inhibitor flag
	 */
	public void setToUseDiversionInhibitor(boolean flag) {
		toUseDiversionInhibitor = flag;
	}
	
	/** @return show mobility answer confirmation */
	public boolean hasAnswerConfirmation() {
		return hasAnswerConfirmation;
	}
	
	/**
	 * Sets the hasAnswerConfirmation flag.
	 * @param flag Answer confirmation flag.
	 */
	public void setHasAnswerConfirmation(boolean flag) {
		hasAnswerConfirmation = flag;
	}
	
	/**
	 * This is Object.clone, a shallow copy. The clone shares the same alert list and identity
	 * objects, so changing either of them affects both copies.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public BroadWorksMobileIdentity getMobileIdentity() {
		return mobileIdentity;
	}
	
	public void setMobileIdentity(BroadWorksMobileIdentity mobileIdentity) {
		this.mobileIdentity = mobileIdentity;
	}
	
	public ArrayList<String> getMobileNumbersAlertList() {
		return mobileNumbersAlertList;
	}
	
	/**
	 * The list is stored by reference. Later changes by the caller show through here.
	 */
	public void setMobileNumbersAlertList(ArrayList<String> mobileNumbersAlertList) {
		this.mobileNumbersAlertList = mobileNumbersAlertList;
	}
}
