package com.belrito.android.common.activity;

import com.belrito.android.util.SipSimpleUtils;

/**
 * CallItem is for the call info.
 */
public class CallItem {
    /**
     * The call id.
     */
    private int callId = -1;
    
    /**
     * The current name.
     */
    private CharSequence currentName = "";    
    
    /**
     * The current number.
     */
    private CharSequence currentNumber = "";
    
    /**
     * If enabled.
     */
    private boolean enabled = true;
    
    /**
     * Constructs a CallItem.
     * 
     * @param callId
     *            The call id
     * @param enabled
     *            The call item enabled
     */
    public CallItem(int callId, boolean enabled) {
        // Name and number start empty, not null, until setCurrentNameAndNumber is called.
        this.callId = callId;
        this.enabled = enabled;
    }

    /**
     * Gets the callId.
     * 
     * @return The callId
     */
    public int getCallId() {
        return callId;
    }

    /**
     * Sets the callId.
     * 
     * @param callId
     *            The new callId
     */
    public void setCallId(int callId) {
        this.callId = callId;
    }

    /**
     * Gets the currentName.
     * 
     * @return The currentName
     */
    public CharSequence getCurrentName() {
        return currentName;
    }

    /**
     * Gets the currentNumber.
     * 
     * @return The currentNumber
     */
    public CharSequence getCurrentNumber() {
        return currentNumber;
    }

    /**
     * Sets the currentNameAndNumber.
     * 
     * @param currentName
     *            The new currentName
     * @param currentNumber
     *            The new currentNumber
     */
    public void setCurrentNameAndNumber(CharSequence currentName, CharSequence currentNumber) {
        this.currentName = currentName;
        // Only the number is passed through partialStripSipUri; the name is stored as given. A
        // null number throws NullPointerException here, and the name is already replaced by then.
        this.currentNumber = SipSimpleUtils.partialStripSipUri(currentNumber.toString());
    }

    /**
     * Returns whether this item is enabled.
     * 
     * @return True if enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

}
