/*
 * Plain holder with one flag per feature plus a call center license string. Setters only store
 * their value and no flag depends on another, so video enabled does not imply audio enabled;
 * callers must check each feature they need.
 */
package com.belrito.android.common.module;

/**
 * What the user is licensed for, as LicenseManager sets it from the services the server reports.
 * Nothing is licensed until it is set.
 */
public class License {

    private boolean audioEnabled;
    private boolean videoEnabled;
    /**
     * Kept apart from audioEnabled and videoEnabled; a UVS flag says nothing about the plain one.
     */
    private boolean uvsAudioEnabled;
    private boolean uvsVideoEnabled;
    private boolean screenSharingEnabled;
    /**
     * Basic and enhanced call log are independent flags, and both may be true.
     */
    private boolean basicCallLogEnabled;
    private boolean enhancedCallLogEnabled;
    /**
     * A string rather than a flag.
     */
    private String callCenterLicense;

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isUvsAudioEnabled() {
        return uvsAudioEnabled;
    }

    public void setUvsAudioEnabled(boolean uvsAudioEnabled) {
        this.uvsAudioEnabled = uvsAudioEnabled;
    }

    public boolean isUvsVideoEnabled() {
        return uvsVideoEnabled;
    }

    public void setUvsVideoEnabled(boolean uvsVideoEnabled) {
        this.uvsVideoEnabled = uvsVideoEnabled;
    }

    public boolean isScreenSharingEnabled() {
        return screenSharingEnabled;
    }

    public void setScreenSharingEnabled(boolean screenSharingEnabled) {
        this.screenSharingEnabled = screenSharingEnabled;
    }

    public boolean isBasicCallLogEnabled() {
        return basicCallLogEnabled;
    }

    public void setBasicCallLogEnabled(boolean basicCallLogEnabled) {
        this.basicCallLogEnabled = basicCallLogEnabled;
    }

    public boolean isEnhancedCallLogEnabled() {
        return enhancedCallLogEnabled;
    }

    public void setEnhancedCallLogEnabled(boolean enhancedCallLogEnabled) {
        this.enhancedCallLogEnabled = enhancedCallLogEnabled;
    }

    public String getCallCenterLicense() {
        return callCenterLicense;
    }

    public void setCallCenterLicense(String callCenterLicense) {
        this.callCenterLicense = callCenterLicense;
    }
}
