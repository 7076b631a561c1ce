package com.belrito.android.common.module;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.permission.PermissionManager;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class is responsible for handling Belrito license.
 */
@SuppressWarnings({"checkstyle:abbreviationaswordinname", "checkstyle:booleanexpressioncomplexity"})
public class LicenseManager {
    // Lazily created in getInstance without synchronization, like the other managers.
    private static LicenseManager instance;
    private static final String TAG = Log.getTagClient(LicenseManager.class);
    private License license;

    /**
     * Create instance of class LicenseManager.
     */
    private LicenseManager() {
        Log.started(TAG, "LicenseManager()#");
        this.license = new License();
    }

    /**
     * Provide singleton reference.
     *
     * @return LicenseManager instance
     */
    public static LicenseManager getInstance() {
        if (null == instance) {
            instance = new LicenseManager();
        }

        return instance;
    }

    /**
     * Set the call center license.
     *
     * @param callCenterLicense call center license name
     */
    private void setCallCenterLicense(String callCenterLicense) {
        if (isValidCallCenterLicense(callCenterLicense)) {
            license.setCallCenterLicense(callCenterLicense);
        } else {
            // Anything but the three listed tiers is stored as empty, which isCallCenterLicensed
            // reads as not licensed.
            license.setCallCenterLicense("");
        }
    }

    /**
     * Check the validity of call center license.
     *
     * @param callCenterLicense call center license name
     * @return true if valid
     */
    private boolean isValidCallCenterLicense(String callCenterLicense) {
        // Names compare ignoring case; null matches none of them.
        if ("Call Center - Basic".equalsIgnoreCase(callCenterLicense) || "Call Center - Standard".equalsIgnoreCase(callCenterLicense)
                || "Call Center - Premium".equalsIgnoreCase(callCenterLicense)) {
            return true;
        }

        return false;
    }

    /**
     * Set the license.
     *
     * @param newLicense license name
     */
    public void setLicense(String newLicense) {

        // Video implies audio; any other name, including null, turns both off.
        if ("broadtouch business communicator mobile - audio".equalsIgnoreCase(newLicense)) {
            license.setAudioEnabled(true);
            license.setVideoEnabled(false);
        } else if ("broadtouch business communicator mobile - video".equalsIgnoreCase(newLicense)) {
            license.setAudioEnabled(true);
            license.setVideoEnabled(true);
        } else {
            license.setAudioEnabled(false);
            license.setVideoEnabled(false);
        }
    }

    /**
     * Sets the UVS license.
     *
     * @param uvsLicense UVS license name
     */
    private void setUvsLicense(String uvsLicense) {
        // Same scheme as the main licence: video implies audio, anything else clears both.
        if ("Collaborate-Audio".equalsIgnoreCase(uvsLicense)) {
            license.setUvsAudioEnabled(true);
            license.setUvsVideoEnabled(false);
        } else if ("Collaborate-Video".equalsIgnoreCase(uvsLicense)) {
            license.setUvsAudioEnabled(true);
            license.setUvsVideoEnabled(true);
        } else {
            license.setUvsAudioEnabled(false);
            license.setUvsVideoEnabled(false);
        }
    }

    /**
     * set screen sharing license.
     *
     * @param hasScreenSharingLicense boolean.
     */
    private void setScreenSharingLicensed(boolean hasScreenSharingLicense) {
        license.setScreenSharingEnabled(hasScreenSharingLicense);
    }

    /**
     * set basic call log license.
     *
     * @param hasBasicCallLogsLicense boolean.
     */
    private void setBasicCallLogLicensed(boolean hasBasicCallLogsLicense) {
        license.setBasicCallLogEnabled(hasBasicCallLogsLicense);
    }

    /**
     * set enhanced call log license.
     *
     * @param hasEnhancedCallLogsLicense boolean.
     */
    private void setEnhancedCallLogLicensed(boolean hasEnhancedCallLogsLicense) {
        license.setEnhancedCallLogEnabled(hasEnhancedCallLogsLicense);
    }

    /**
     * is uvs audio licensed.
     *
     * @return boolean
     */
    public boolean isUvsAudioLicensed() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        if (null == configuration) {
            return false;
        }

        // UVS audio needs the room type to be UVS; isUvsVideoLicensed does not check this.
        if (!"UVS".equalsIgnoreCase(configuration.getMyRoomType())) {
            return false;
        }
        return license.isUvsAudioEnabled() || license.isUvsVideoEnabled();
    }

    /**
     * is uvs video licensed.
     *
     * @return boolean
     */
    public boolean isUvsVideoLicensed() {
        return license.isUvsVideoEnabled();
    }

    /**
     * is screen sharing licensed.
     *
     * @return screen sharing can be used
     */
    public boolean isScreenSharingLicensed() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        if (null == configuration) {
            return false;
        }
        return configuration.isScreenSharingEnabled() && license.isScreenSharingEnabled();
    }

    /**
     * is audio licensed.
     *
     * @return boolean
     */
    public boolean isAudioLicensed() {
        return license.isAudioEnabled() || license.isVideoEnabled();
    }

    /**
     * is video licensed.
     *
     * @return boolean
     */
    public boolean isVideoLicensed() {
        return license.isVideoEnabled();
    }

    /**
     * is chat licensed.
     *
     * @return boolean
     */
    public boolean isChatLicensed() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();

        if (null == configuration) {
            return false;
        }

        return configuration.isChatEnabled() && isXMPPEnabled();
    }

    /**
     * is xmpp enabled.
     *
     * @return is xmpp enabled
     */
    public boolean isXMPPEnabled() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        // Chat type is compared exactly, so "XMPP" in another case does not count.
        return null != configuration && configuration.getChatType().equals("xmpp") && configuration.hasXmppCredentials();
    }

    /**
     * is groupchat licensed.
     *
     * @return is groupchat licensed
     */
    public boolean isGroupChatLicensed() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        return isXMPPEnabled() && null != configuration && configuration.areRoomsEnabled();
    }

    /**
     * is basic calllogs licensed.
     *
     * @return boolean
     */
    public boolean isBasicCallogsLicensed() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        if (null == configuration) {
            return false;
        }

        return configuration.isCallLogsEnabled() && license.isBasicCallLogEnabled();
    }

    /**
     * is enhanced calllogs licensed.
     *
     * @return boolean
     */
    public boolean isEnhancedCallogsLicensed() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        if (null == configuration) {
            return false;
        }

        return configuration.isCallLogsEnabled() && configuration.isEnhancedCallLogsEnabled() && license.isEnhancedCallLogEnabled();
    }

    /**
     * is call center licensed.
     *
     * @return boolean
     */
    public boolean isCallCenterLicensed() {
        return !StringUtils.isEmpty(license.getCallCenterLicense());
    }

    /**
     * Get the call center license.
     *
     * @return call center license
     */
    public String getCallCenterLicense() {
        return license.getCallCenterLicense();
    }

    /**
     * Can we call at all.
     *
     * @return call possible
     */
    public boolean canCall() {
        // Video counts on its own, without the permission or visibility checks voip needs.
        return this.canCallVoip() || ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isVideoEnabled() || this.canCallBack() || this.canCallThrough() || this.canCallMobile();
    }

    /**
     * Can we call voip.
     *
     * @return can we call voip
     */
    private boolean canCallVoip() {
        boolean canCallVoip = false;

        // check if the user has the VOIP call permission and audio is enabled
        if (PermissionManager.hasVoipCallPermissions() && ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isAudioEnabled()
                && ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()) {
            // user has the needed permission
            canCallVoip = true;
        }

        return canCallVoip;
    }

    /**
     * Can we use CallBackSettings.
     *
     * @return is Callback enabled
     */
    private boolean canCallBack() {
        boolean canCallBack = false;

        CallSettings settings = CallSettings.getInstance();

        if (settings.canCallBack() && ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown()) {
            canCallBack = true;
        }

        return canCallBack;
    }

    /**
     * Can we Call-Through.
     *
     * @return is CallThrough enabled
     */
    private boolean canCallThrough() {
        boolean canCallThrough = false;

        CallSettings settings = CallSettings.getInstance();
        if (PermissionManager.hasMobileCallPermissions() && settings.canCallThrough() && ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown()) {
            canCallThrough = true;
        }
        return canCallThrough;
    }

    /**
     * Can we Call-CS (Mobile).
     *
     * @return is Mobile enabled
     */
    private boolean canCallMobile() {
        boolean canCallMobile = false;

        if (PermissionManager.hasMobileCallPermissions() && ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance()) && ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled() && ClientCommonApplication.getInstance().getUCConfiguration().isMobileShown()) {
            canCallMobile = true;
        }

        return canCallMobile;
    }

    /**
     * call transferred license settings.
     *
     * @param xsidata xsidata
     */
    public void populateLicenses(CallSettingsData xsidata) {
        // Null settings data clears every licence set here, though not the audio and video ones
        // from setLicense.
        if (xsidata != null) {
            setUvsLicense(xsidata.getBusinessCommunicatorUVSLicense());
            setScreenSharingLicensed(xsidata.hasScreenSharingLicense());
            setBasicCallLogLicensed(xsidata.hasBasicCallLogsLicense());
            setEnhancedCallLogLicensed(xsidata.hasEnhancedCallLogsLicense());
            setCallCenterLicense(xsidata.getCallControlLicense());
        } else {
            // no settings data, clear all licenses
            setUvsLicense(null);
            setScreenSharingLicensed(false);
            setBasicCallLogLicensed(false);
            setEnhancedCallLogLicensed(false);
            setCallCenterLicense(null);
        }
    }
}
