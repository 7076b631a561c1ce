/*
 * Holds one account's client settings as mutable fields: SIP registration, XSI paths and directory
 * sources, XMPP chat, rooms, emergency dialing, contact display and which call-settings screens
 * are shown. The constructor fills in defaults, and callers then apply values through the setters
 * and read them back through the getters. A number of getters are derived rather than stored: the
 * network-restriction checks decode a 1/2/3 code, the transfer checks treat "full" as covering
 * both other kinds, and the room, directory and test-call flags are gated by a parent flag or a
 * non-empty list. Some setters reshape their input: they lower-case the XMPP user name and the
 * login tab, map the room type to a fixed label and store the retention days minus one.
 * setXmppDomain reads the stored XMPP user name, so setXMPPUserName must run before it.
 * setMyTelephoneNumberShown is the only method here that also writes into another object, the
 * CallSettings instance.
 */
package com.belrito.android.common.configuration;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Some fields are assigned neither at their declaration nor in the constructor, and they keep
 * Java's zero values until a setter runs. They are null for strings and lists such as xsiRoot,
 * orderedTabsList, emergencyNumbersArray and the codec lists, false for flags such as
 * isCallCenterEnabled and isPresenceAggregationEnabled, and 0 for proxyPort, registerPort and
 * xmppKeepAliveIntervalSec. Callers should handle those values.
 */
public class UCConfiguration {

    /**
     * The three transfer getters compare transferType against these values without regard to case.
     * TRANSFER_TYPE_FULL counts as both blind and talk-first, so "FULL", "Full" and "full" all
     * enable every transfer kind.
     */
    public static final String                  TRANSFER_TYPE_BLIND                            = "blind";
    public static final String                  TRANSFER_TYPE_TALK_FIRST                       = "talk-first";
    public static final String                  TRANSFER_TYPE_FULL                             = "full";

    /**
     * shouldShowWarningDialogForEmergencyDialing compares showDialog against these two values.
     * RECURRING_ALWAYS is also the constructor default for updateEmergencyLocationRecurring.
     */
    public static final String                  RECURRING_ALWAYS                               = "always";
    public static final String                  RECURRING_ONE_TIME                             = "one-time";

    public static final String                  XMPP_SECURITY_LEVEL_UNCLASSIFIED               = "unclassified";
    public static final String                  XMPP_SECURITY_LEVEL_RESTRICTED                 = "restricted";
    public static final String                  XMPP_SECURITY_LEVEL_SECRET                     = "secret";

    public static final String                  DEFAULT_SUBTAB_CONTACT_LOCAL                   = "Local";
    public static final String                  DEFAULT_SUBTAB_CONTACT_DIRECTORY               = "Directory";
    public static final String                  DEFAULT_SUBTAB_CONTACT_ALL                     = "All";
    public static final String                  DEFAULT_SUBTAB_CONTACT_ONLINE                  = "Online";

    /**
     * The constructor sets connectType to CONNECTYPE_UDP. setConnectType stores any string
     * unchecked, so values other than these two can be held.
     */
    public static final String                  CONNECTYPE_UDP                                 = "udp";
    public static final String                  CONNECTYPE_TCP                                 = "tcp";

    private boolean isDnsEnabled                                                               = false;
    private String name;
    private String sipUserName;
    private String sipPassword;
    private String xsiRoot;
    private String xsiActionsPath;
    private String xsiEventsPath;
    private String oldXsiRoot;
    private String phoneNumber;
    private String proxyHost;
    private int proxyPort;
    private String registerHost;
    private int registerPort;
    private String domain;
    private String connectType;
    private boolean rcsTelUri;
    private String sipUserAgent;
    private String groupServiceUri;
    private boolean mmtelEnabled;
    private String realm;
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean isCallPullEnabled;
    private boolean chatEnabled;
    private boolean chatTypingNotificationsEnabled;
    /**
     * Stays null until setOrderedTabsList runs. The list is kept by reference, so later changes
     * made through the caller's list are visible here.
     */
    private ArrayList<OrderedTab> orderedTabsList;
    /**
     * setTabSelectedOnLogin stores this lower-cased. It is null until that setter runs.
     */
    private String tabSelectedOnLogin;
    private boolean welcomeDialogEnabled = false;
    private boolean confirmationDialogEnabled = false;
    private boolean confirmationDialogRecurring = false;
    private boolean isVoipModeEnabled = false;
    /**
     * Given the same string at the declaration and again in the constructor. Because the
     * constructor runs after field initialisers, only the constructor value takes effect.
     */
    private String voipOverCellularState = "always-on";
    private boolean callLogsEnabled;
    private boolean enhancedCallLogsEnabled;
    private boolean addCallLogToBuddiesEnabled;
    private String icsiRef;
    private String iariRef;
    private String tags;
    private String recordName;
    /**
     * Written only by setLocalPort and read by getLocalPort. It is 0 until the setter runs.
     */
    private int mLocalPort;
    /**
     * The constructor stores 7 directly, while setRetentionDays stores its argument minus one. A
     * default of 7 and setRetentionDays(7) therefore read back as 7 and 6.
     */
    private int retentionDays;

    private String voicemailCenterNumber;

    private boolean isConferenceEnabled;

    private boolean isTransferEnabled;
    /**
     * Starts as TRANSFER_TYPE_FULL. With isTransferEnabled also true by default,
     * isFullTransferEnabled, isBlindTransferEnabled and isTalkFirstTransferEnabled all return true
     * until one of the two changes.
     */
    private String transferType;
    private boolean isTransferToCircuitSwitchEnabled;

    private boolean isCallParkEnabled;

    private boolean isCallsCircuitSwitchedEnabled;

    /**
     * Read by isConferenceEnabled together with myRoomType. A null, empty or bare "sip:" value
     * counts as no conference service there.
     */
    private String conferenceServiceUri;
    private String chatType;
    private boolean isDirectoryIntegrationEnabled;
    private boolean isDirectorySearchEnabled;
    private boolean isPreventDuplicationEnabled;
    private boolean isBroadworksAnywhereShown;
    private boolean isBroadworksAnywhereMandatory;
    private boolean isBroadworksAnywhereDescriptionShown;
    private boolean isBroadworksAnywhereCallControlShown;
    private boolean isBroadworksAnywhereDiversionInhibitorShown;
    private boolean isBroadworksAnywhereAnswerConfirmationShown;

    private boolean isBroadworksMobilityShown;
    private boolean isBroadworksMobilityCallControlShown;
    private boolean isBroadworksMobilityDiversionInhibitorShown;
    private boolean isBroadworksMobilityAnswerConfirmationShown;
    private boolean isBroadworksMobilityGroupPagingCallsShown;
    private boolean isBroadworksMobilityClickToDialCallsShown;
    private boolean isBroadworksMobilityPhonesToRingShown;
    private boolean isBroadworksMobilityPersonaManagementShown;

    // Call Settings
    private boolean isCallWaitingShown;
    private boolean isRemoteOfficeShown;
    private boolean isCallForwardingAlwaysShown;
    private boolean isCallForwardingBusyShown;
    private boolean isCallForwardingNotReachableShown;
    private boolean isCallForwardingNoAnswerShown;
    private boolean isCallingLineIdDeliveryBlockingShown;
    private boolean isDoNotDisturbShown;
    private boolean isSimultaneousRingPersonalShown;
    private boolean isConnectedLineIdentificationPresentationShown;
    private boolean isConnectedLineIdentificationRestrictionShown;
    private boolean isPersonalAssistantShown;
    private boolean isMyTelephoneNumberShown;

    private boolean isDefaultCallTypeShown;
    private boolean isMobileShown;
    private boolean isVoipShown;
    private boolean isCallBackShown;
    private boolean isCallThroughShown;
    private boolean isAlwaysAskShown;

    private boolean broadworksAnywhereCallControlDefault;
    private boolean broadworksAnywhereDiversionInhibitorDefault;
    private boolean broadworksAnywhereAnswerConfirmationDefault;

    private boolean isExtendedCallControlEnabled;
    private boolean isExtendedCallControlWindowEnabled;
    private String extendedCallControlDeploymentType;
    private String extendedCallDeviceTypeIncomingCalls;
    private String extendedCallDeviceTypeOutgoingCalls;

    /**
     * Defaults to 10000 in the constructor and is passed through unchanged by its accessors.
     */
    private int xsiChannelHeartbeat;
    private boolean xsiTransferCallEnabled;
    private boolean xsiConferenceCallEnabled;

    private boolean arePNEnabled;
    private boolean areMWIEnabled;
    private String rejectWithXSIMode;
    /**
     * Defaults to 1 in the constructor and is stored and returned unchanged.
     */
    private int rejectReason;

    private int xmppRegisterPort;
    private String xmppUserName;
    private String xmppPassword;
    private String xmppDomain;
    private String xmppHost;
    /**
     * The constructor does not set this, so getXmppSecurityLevel returns null until
     * setXmppSecurityLevel runs.
     */
    private String xmppSecurityLevel;
    private String xmppResource;
    private boolean isXmppSecurityLevelEnabled;
    private boolean isXmppChatRecordingEnabled;
    private boolean isXmppSSLEnabled;
    private boolean isXmppSASLEnabled;
    private boolean isXmppSrvEnabled;
    private boolean selfSignedCertificateEnabled;
    private boolean useDomainForSSLValidation;
    private boolean isXmppAutoSubscribeEnabled;
    /**
     * Only setKeepAliveInterval writes this. It is 0 before that call.
     */
    private int xmppKeepAliveIntervalSec;
    private boolean arePNforChatEnabled;
    private String umsHttpSRVName;
    private String umsHttpDomainAddress;
    private boolean umsHttpHostUseSsl;
    private String umsHttpSslPeerVerifyName;

    private boolean areRoomsEnabled;
    private boolean isMyRoomEnabled;
    private boolean areProjectRoomsEnabled;
    private boolean createProjectRooms;
    private boolean autodetectMyRoomConference;
    private boolean areCustomPresenceRulesEnabled;
    private int roomHistorySize;
    private boolean isGuestClientSupportEnabled;
    private String guestClientUri;
    private String guestClientDomain;
    private boolean isGuestClientAutoAccept;
    private String myRoomMediaType;
    private String myRoomType;
    private String defaultMyRoomBridge;
    private String myRoomConferenceTitle;

    private String dialingBehavior;
    /**
     * Compared against RECURRING_ALWAYS and RECURRING_ONE_TIME. Null or empty means no warning
     * dialog, and any other string also yields no dialog.
     */
    private String showDialog;
    /**
     * When this is null or empty, isEmergencyNumberFromConfig relies only on the platform's
     * emergency-number check.
     */
    private ArrayList<String> emergencyNumbersArray;
    /**
     * Matched without regard to case against "cs-first" and "voip-only" by the two
     * emergency-calling getters. Null matches neither, so both return false.
     */
    private String emergencyDialSequence;
    /**
     * Master switch for the restriction fields below. When it is false, every SIP and XMPP network
     * check reports "allowed" whatever code is stored.
     */
    private boolean networkRestrictionsEnabled;
    private boolean newtorkRestrictionsEditable;
    // 1 = no restriction, 2 = WiFi only, 3 = 3G only
    private int networkRestrictionsXmpp;
    /**
     * Uses the same 1/2/3 coding as networkRestrictionsXmpp, decoded from strings by
     * setNetworkRestrictionsSip.
     */
    private int networkRestrictionsSip;

    private boolean isCallCenterEnabled;
    private boolean isUpdateEmergencyLocationEnabled;
    private int updateEmergencyLocationVerificationTimeout;
    private String updateEmergencyLocationURL;
    private boolean enableUpdateEmergencyLocationAtLogin;
    private boolean updateEmergencyLocationRequired;
    private String updateEmergencyLocationRecurring;

    /**
     * Decides whether isEmergencyNumberFromConfig consults the platform after a number misses the
     * configured list. It defaults to true.
     */
    private boolean checkDeviceEmergencyNumbers;

    private boolean isScreenSharingEnabled;
    private String screenSharingAddress;
    private long vCardInterval;

    private String externalLink;

    private boolean isTestCallsEnabled;
    private boolean isTestCallsAddRemoveVideoEnabled;
    /**
     * Created in the constructor and never reassigned, so it is never null. addTestNumber appends
     * to it, and isTestCallsEnabled requires at least one entry.
     */
    private ArrayList<TestNumber> testNumberList;
    private boolean isUpdateLocationAtWill;
    private boolean isBasicAuthEnabled;

    private boolean isXsiCacheEnabled;
    private boolean isEnterpriseSourceEnabled;
    private boolean isEnterpriseCommonSourceEnabled;
    private boolean isPersonalSourceEnabled;
    private boolean isGroupCommonSourceEnabled;
    /**
     * Defaults to 1500 and is stored and returned unchanged.
     */
    private int     xsiSearchDelay;
    /**
     * Defaults to 3 and is stored and returned unchanged.
     */
    private int     xsiMininalSearchStringLength;

    private boolean showSortOrder;
    private String sortOrder;
    private boolean showDisplayOrder;
    private String displayOrder;
    private boolean showShortNames;
    private String shortNames;

    private boolean areHiraganaNamesEnabled;
    private boolean isContactTitleEnabled;
    private boolean isContactDepartmentEnabled;
    private boolean isGroupIdEnabled;
    /**
     * isAutomaticSyncEnabled compares this against "automatic", which is also the constructor
     * default.
     */
    private String contactCardSyncFrom;

    private String contactsDefaultSubTab;
    private String helpUrl;

    private boolean isPresenceAggregationEnabled;

    /**
     * Fills in defaults for most fields. Some fields already carry an initialiser at their
     * declaration and are set again here. The constructor runs after those initialisers, so to
     * change such a default this body must change.
     */
    public UCConfiguration() {
        areHiraganaNamesEnabled = false;

        welcomeDialogEnabled = false;
        confirmationDialogEnabled = false;
        confirmationDialogRecurring = false;

        isVoipModeEnabled = false;
        voipOverCellularState = "always-on";
        // UDP is the starting transport, and any later setConnectType call overrides it.
        connectType = CONNECTYPE_UDP;
        rcsTelUri = false;
        mmtelEnabled = false;
        audioEnabled = true;
        videoEnabled = true;
        chatEnabled = true;
        // "xmpp" is the starting chat type, and setChatType replaces it with any string.
        chatType = "xmpp";
        chatTypingNotificationsEnabled = false;

        callLogsEnabled = true;
        enhancedCallLogsEnabled = false;
        addCallLogToBuddiesEnabled = false;

        isCallPullEnabled = true;
        isConferenceEnabled = true;
        isTransferEnabled = true;
        transferType = TRANSFER_TYPE_FULL;
        isTransferToCircuitSwitchEnabled = false;
        isCallParkEnabled = false;
        // The field is declared further down beside its accessors. Java lets the constructor
        // assign it regardless of where the declaration sits.
        isSecurityClassificationEnabled = false;
        isCallRecordingEnabled = false;

        isXsiCacheEnabled = false;
        isEnterpriseSourceEnabled = true;
        isEnterpriseCommonSourceEnabled = false;
        isPersonalSourceEnabled = false;
        isGroupCommonSourceEnabled = false;
        // These two values pass unchanged through getXsiSearchDelay and
        // getXsiMininalSearchStringLength.
        xsiSearchDelay = 1500;
        xsiMininalSearchStringLength = 3;

        showSortOrder = false;
        sortOrder = "first";
        showDisplayOrder = false;
        displayOrder = "first";
        showShortNames = false;
        shortNames = "fullname";
        // "automatic" makes isAutomaticSyncEnabled return true until setContactCardSyncFrom stores
        // another value.
        contactCardSyncFrom = "automatic";
        checkDeviceEmergencyNumbers = true;
        isUpdateEmergencyLocationEnabled = false;
        // Stored and returned unchanged by the verification-timeout accessors.
        updateEmergencyLocationVerificationTimeout = 900;
        enableUpdateEmergencyLocationAtLogin = false;
        updateEmergencyLocationRequired = false;
        updateEmergencyLocationRecurring = RECURRING_ALWAYS;
        isUpdateLocationAtWill = false;

        // Set to the empty string, so isExternalLinkShown returns false until setExternalLink
        // stores a non-empty value.
        externalLink = "";
        isTestCallsEnabled = false;
        isTestCallsAddRemoveVideoEnabled = false;
        // Created here so that addTestNumber and isTestCallsEnabled always have a list to work on.
        // No setter replaces it.
        testNumberList = new ArrayList<TestNumber>();
        isDirectoryIntegrationEnabled = true;
        isDirectorySearchEnabled = true;
        isPreventDuplicationEnabled = false;
        isScreenSharingEnabled = false;

        isBroadworksAnywhereShown = true;
        isBroadworksAnywhereMandatory = false;
        isBroadworksAnywhereDescriptionShown = true;
        isBroadworksAnywhereCallControlShown = true;
        isBroadworksAnywhereDiversionInhibitorShown = true;
        isBroadworksAnywhereAnswerConfirmationShown = true;

        isBroadworksMobilityShown = true;
        isBroadworksMobilityCallControlShown = true;
        isBroadworksMobilityDiversionInhibitorShown = true;
        isBroadworksMobilityAnswerConfirmationShown = true;
        isBroadworksMobilityGroupPagingCallsShown = true;
        isBroadworksMobilityClickToDialCallsShown = true;
        isBroadworksMobilityPhonesToRingShown = true;
        // Unlike its sibling mobility flags, persona management starts hidden.
        isBroadworksMobilityPersonaManagementShown = false;

        // Call waiting starts hidden, while most other call-settings screens below start shown.
        isCallWaitingShown = false;
        isRemoteOfficeShown = true;
        isCallForwardingAlwaysShown = true;
        isCallForwardingBusyShown = true;
        isCallForwardingNotReachableShown = true;
        isCallForwardingNoAnswerShown = true;
        isCallingLineIdDeliveryBlockingShown = true;
        isDoNotDisturbShown = true;
        isSimultaneousRingPersonalShown = true;
        isConnectedLineIdentificationPresentationShown = true;
        isConnectedLineIdentificationRestrictionShown = true;
        isPersonalAssistantShown = false;
        isMyTelephoneNumberShown = true;

        isCallsCircuitSwitchedEnabled = true;
        isDefaultCallTypeShown = true;
        isMobileShown = true;
        isVoipShown = true;
        isCallBackShown = true;
        isCallThroughShown = true;
        isAlwaysAskShown = true;

        broadworksAnywhereCallControlDefault = false;
        broadworksAnywhereDiversionInhibitorDefault = false;
        broadworksAnywhereAnswerConfirmationDefault = false;

        isExtendedCallControlEnabled = true;
        isExtendedCallControlWindowEnabled = false;
        // "ott" makes isExtendedCallcontrolDeploymentOTT true and the SCF and SCA checks false
        // until the type is changed.
        extendedCallControlDeploymentType = "ott";
        extendedCallDeviceTypeIncomingCalls = "";
        extendedCallDeviceTypeOutgoingCalls = "";

        xsiChannelHeartbeat = 10000;
        xsiTransferCallEnabled = false;
        xsiConferenceCallEnabled = false;

        arePNEnabled = false;
        areMWIEnabled = true;
        rejectWithXSIMode = "decline_false";
        rejectReason = 1;

        // 5222 is the standard XMPP client port, used until setXmppRegisterPort changes it.
        xmppRegisterPort = 5222;
        xmppResource = "";
        isXmppSecurityLevelEnabled = false;
        isXmppChatRecordingEnabled = false;
        isXmppSSLEnabled = true;
        isXmppSASLEnabled = true;
        isXmppSrvEnabled = true;
        selfSignedCertificateEnabled = false;
        useDomainForSSLValidation = false;
        isXmppAutoSubscribeEnabled = false;

        arePNforChatEnabled = false;
        umsHttpSRVName = "";
        umsHttpDomainAddress = "";
        umsHttpSslPeerVerifyName = "";
        umsHttpHostUseSsl = true;
        // Stored directly as 7. setRetentionDays would store one less for the same input.
        retentionDays = 7;

        // Passed unchanged through getRoomHistorySize.
        roomHistorySize = 10;
        areRoomsEnabled = true;
        isMyRoomEnabled = true;
        areProjectRoomsEnabled = false;
        // createProjectRooms starts true, but canCreateProjectRooms still returns false by default
        // because areProjectRoomsEnabled starts false.
        createProjectRooms = true;
        autodetectMyRoomConference = false;
        isGuestClientSupportEnabled = false;
        isGuestClientAutoAccept = false;
        myRoomMediaType = "audio";
        // Stored raw rather than through setMyRoomType, so getMyRoomType returns "meetme" here,
        // not the "Meet-me" label the setter would produce.
        myRoomType = "meetme";
        defaultMyRoomBridge = "";
        myRoomConferenceTitle = "MyRoom";

        networkRestrictionsEnabled = false;
        newtorkRestrictionsEditable = false;
        // Code 1 means no restriction for either channel, and networkRestrictionsEnabled starts
        // false as well.
        networkRestrictionsXmpp = 1;
        networkRestrictionsSip = 1;

        isBasicAuthEnabled = false;

        isContactTitleEnabled = false;
        isContactDepartmentEnabled = false;
        isGroupIdEnabled = false;

        // An empty string, not null, so getHelpUrl returns "" until setHelpUrl runs.
        helpUrl = "";
    }

    /**
     * Returns the stored master switch as is. The channel checks below combine it with the
     * per-channel codes.
     */
    public boolean areNetworkRestrictionsEnabled() {
        return networkRestrictionsEnabled;
    }

    public void setNetworkRestrictionsEnabled(boolean networkRestrictionsEnabled) {
        this.networkRestrictionsEnabled = networkRestrictionsEnabled;
    }

    public boolean areNewtorkRestrictionsEditable() {
        // Editability is reported only when restrictions are enabled. With
        // networkRestrictionsEnabled false, setting the editable flag true still yields false
        // here.
        return networkRestrictionsEnabled && newtorkRestrictionsEditable;
    }

    public void setNewtorkRestrictionsEditable(boolean newtorkRestrictionsEditable) {
        this.newtorkRestrictionsEditable = newtorkRestrictionsEditable;
    }

    public boolean isXmppNetworkRestricted() {
        // True only when restrictions are on and the XMPP code is 2 or 3. With restrictions on and
        // code 3, this returns true and isXmppEnabledOnWiFi returns false.
        return networkRestrictionsEnabled && networkRestrictionsXmpp != 1;
    }

    public boolean isXmppEnabledOnWiFi() {
        // Allowed on Wi-Fi when restrictions are off or the code is 1 or 2. With restrictions on
        // and code 3 ("3G"), this returns false.
        return !networkRestrictionsEnabled || networkRestrictionsXmpp == 1
                || networkRestrictionsXmpp == 2;
    }

    public boolean isXmppEnabledOn3G() {
        // The mirror of the Wi-Fi check: allowed when restrictions are off or the code is 1 or 3.
        // Code 2 ("WiFi") with restrictions on gives false.
        return !networkRestrictionsEnabled || networkRestrictionsXmpp == 1
                || networkRestrictionsXmpp == 3;
    }

    public void setNetworkRestrictionsXmpp(String networkRestrictionsXmpp) {
        // Uses exact, case-sensitive matches. "3G" stores 3 and "WiFi" stores 2, while "wifi",
        // "3g", null or anything else falls through to 1, which means no restriction.
        if ("3G".equals(networkRestrictionsXmpp)) {
            this.networkRestrictionsXmpp = 3;
        } else if ("WiFi".equals(networkRestrictionsXmpp)) {
            this.networkRestrictionsXmpp = 2;
        } else {
            this.networkRestrictionsXmpp = 1;
        }
    }

    /**
     * Same rule as isXmppNetworkRestricted, applied to the SIP code.
     */
    public boolean isSipNetworkRestricted() {
        return networkRestrictionsEnabled && networkRestrictionsSip != 1;
    }

    public boolean isSipEnabledOnWiFi() {
        // SIP may run on Wi-Fi when restrictions are off or the code is 1 or 2.
        return !networkRestrictionsEnabled || networkRestrictionsSip == 1
                || networkRestrictionsSip == 2;
    }

    public boolean isSipEnabledOn3G() {
        // SIP may run on 3G when restrictions are off or the code is 1 or 3.
        return !networkRestrictionsEnabled || networkRestrictionsSip == 1
                || networkRestrictionsSip == 3;
    }

    public void setNetworkRestrictionsSip(String networkRestrictionsSip) {
        // Uses the same case-sensitive mapping as setNetworkRestrictionsXmpp, so unrecognised
        // strings and null store 1.
        if ("3G".equals(networkRestrictionsSip)) {
            this.networkRestrictionsSip = 3;
        } else if ("WiFi".equals(networkRestrictionsSip)) {
            this.networkRestrictionsSip = 2;
        } else {
            this.networkRestrictionsSip = 1;
        }
    }

    public boolean isTestCallsEnabled() {
        // Needs both the flag and at least one added test number. Enabling the flag with an empty
        // list still returns false.
        return isTestCallsEnabled && !testNumberList.isEmpty();
    }

    public boolean isExternalLinkShown() {
        // Shown only for a non-null, non-empty link. The constructor default "" gives false.
        return !TextUtils.isEmpty(externalLink);
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public void setTestCallsEnabled(boolean isTestCallsEnabled) {
        this.isTestCallsEnabled = isTestCallsEnabled;
    }

    public boolean isTestCallsAddRemoveVideoEnabled() {
        // Video add/remove for test calls needs the raw test-calls flag as well. Unlike
        // isTestCallsEnabled, this does not check whether any test number exists.
        return isTestCallsEnabled && isTestCallsAddRemoveVideoEnabled;
    }

    public void setTestCallsAddRemoveVideoEnabled(boolean isTestCallsAddRemoveVideoEnabled) {
        this.isTestCallsAddRemoveVideoEnabled = isTestCallsAddRemoveVideoEnabled;
    }

    public void addTestNumber(TestNumber testNumber) {
        // Appends without any duplicate check, so adding the same number twice keeps both entries.
        testNumberList.add(testNumber);
    }

    public ArrayList<TestNumber> getTestNumberList() {
        // Returns the live list rather than a copy. Changes made through it affect
        // isTestCallsEnabled.
        return testNumberList;
    }

    public boolean isWelcomeDialogEnabled() {
        return welcomeDialogEnabled;
    }

    public void setWelcomeDialogEnabled(boolean welcomeDialogEnabled) {
        this.welcomeDialogEnabled = welcomeDialogEnabled;
    }

    public boolean isConfirmationDialogEnabled() {
        return confirmationDialogEnabled;
    }

    public void setConfirmationDialogEnabled(boolean welcomeDialogEnabled) {
        this.confirmationDialogEnabled = welcomeDialogEnabled;
    }

    public boolean isConfirmationDialogRecurring() {
        return confirmationDialogRecurring;
    }

    public void setConfirmationDialogRecurring(boolean confirmationDialogRecurring) {
        this.confirmationDialogRecurring = confirmationDialogRecurring;
    }

    public String getTabSelectedOnLogin() {
        return tabSelectedOnLogin;
    }

    public void setTabSelectedOnLogin(String tabSelectedOnLogin) {
        // Stores the name lower-cased with the default locale, so "Chat" becomes "chat". A null
        // argument throws NullPointerException before anything is stored.
        this.tabSelectedOnLogin = tabSelectedOnLogin.toLowerCase();
    }

    public ArrayList<OrderedTab> getOrderedTabsList() {
        return orderedTabsList;
    }

    public void setOrderedTabsList(ArrayList<OrderedTab> orderedTabsList) {
        // Keeps the caller's list reference without copying it.
        this.orderedTabsList = orderedTabsList;
    }

    public boolean isDirectoryIntegrationEnabled() {
        return isDirectoryIntegrationEnabled;
    }

    public void setDirectoryIntegrationEnabled(boolean isDirectoryIntegrationEnabled) {
        this.isDirectoryIntegrationEnabled = isDirectoryIntegrationEnabled;
    }

    public boolean isDirectorySearchEnabled() {
        // Directory search counts only while directory integration is also on. Turning integration
        // off disables search even if its own flag is true.
        return isDirectorySearchEnabled && isDirectoryIntegrationEnabled;
    }

    public void setDirectorySearchEnabled(boolean isDirectorySearchEnabled) {
        this.isDirectorySearchEnabled = isDirectorySearchEnabled;
    }

    public boolean isPreventDuplicationEnabled() {
        return isPreventDuplicationEnabled;
    }

    public void setPreventDuplicationEnabled(boolean isPreventDuplicationEnabled) {
        this.isPreventDuplicationEnabled = isPreventDuplicationEnabled;
    }

    public boolean isBroadworksAnywhereShown() {
        return isBroadworksAnywhereShown;
    }

    public void setBroadworksAnywhereShown(boolean isBroadworksAnywhereShown) {
        this.isBroadworksAnywhereShown = isBroadworksAnywhereShown;
    }

    public boolean isBroadworksAnywhereMandatory() {
        return isBroadworksAnywhereMandatory;
    }

    public void setBroadworksAnywhereMandatory(boolean isBroadworksAnywhereMandatory) {
        this.isBroadworksAnywhereMandatory = isBroadworksAnywhereMandatory;
    }

    public boolean isBroadworksAnywhereDescriptionShown() {
        return isBroadworksAnywhereDescriptionShown;
    }

    public void setBroadworksAnywhereDescriptionShown(boolean isBroadworksAnywhereDescriptionShown) {
        this.isBroadworksAnywhereDescriptionShown = isBroadworksAnywhereDescriptionShown;
    }

    public boolean isBroadworksAnywhereCallControlShown() {
        return isBroadworksAnywhereCallControlShown;
    }

    public void setBroadworksAnywhereCallControlShown(boolean isBroadworksAnywhereCallControlShown) {
        this.isBroadworksAnywhereCallControlShown = isBroadworksAnywhereCallControlShown;
    }

    public boolean isBroadworksAnywhereDiversionInhibitorShown() {
        return isBroadworksAnywhereDiversionInhibitorShown;
    }

    public void setBroadworksAnywhereDiversionInhibitorShown(boolean isBroadworksAnywhereDiversionInhibitorShown) {
        this.isBroadworksAnywhereDiversionInhibitorShown = isBroadworksAnywhereDiversionInhibitorShown;
    }

    public boolean isBroadworksAnywhereAnswerConfirmationShown() {
        return isBroadworksAnywhereAnswerConfirmationShown;
    }

    public void setBroadworksAnywhereAnswerConfirmationShown(boolean isBroadworksAnywhereAnswerConfirmationShown) {
        this.isBroadworksAnywhereAnswerConfirmationShown = isBroadworksAnywhereAnswerConfirmationShown;
    }

    // Mobility
    public boolean isBroadworksMobilityShown() {
        return isBroadworksMobilityShown;
    }

    public void setBroadworksMobilityShown(boolean isBroadworksMobilityShown) {
        this.isBroadworksMobilityShown = isBroadworksMobilityShown;
    }

    public boolean isBroadworksMobilityCallControlShown() {
        return isBroadworksMobilityCallControlShown;
    }

    public void setBroadworksMobilityCallControlShown(boolean isBroadworksMobilityCallControlShown) {
        this.isBroadworksMobilityCallControlShown = isBroadworksMobilityCallControlShown;
    }

    public boolean isBroadworksMobilityDiversionInhibitorShown() {
        return isBroadworksMobilityDiversionInhibitorShown;
    }

    public void setBroadworksMobilityDiversionInhibitorShown(boolean isBroadworksMobilityDiversionInhibitorShown) {
        this.isBroadworksMobilityDiversionInhibitorShown = isBroadworksMobilityDiversionInhibitorShown;
    }

    public boolean isBroadworksMobilityAnswerConfirmationShown() {
        return isBroadworksMobilityAnswerConfirmationShown;
    }

    public void setBroadworksMobilityAnswerConfirmationShown(boolean isBroadworksMobilityAnswerConfirmationShown) {
        this.isBroadworksMobilityAnswerConfirmationShown = isBroadworksMobilityAnswerConfirmationShown;
    }

    public int getXsiChannelHeartbeat() {
        return xsiChannelHeartbeat;
    }

    public void setXsiChannelHeartbeat(int xsiChannelHeartbeat) {
        this.xsiChannelHeartbeat = xsiChannelHeartbeat;
    }

    public boolean isXsiTransferCallEnabled() {
        return xsiTransferCallEnabled;
    }

    public void setXsiTransferCallEnabled(boolean xsiTransferCallEnabled) {
        this.xsiTransferCallEnabled = xsiTransferCallEnabled;
    }

    public boolean isXsiConferenceCallEnabled() {
        return xsiConferenceCallEnabled;
    }

    public void setXsiConferenceCallEnabled(boolean xsiConferenceCallEnabled) {
        this.xsiConferenceCallEnabled = xsiConferenceCallEnabled;
    }

    public boolean isBroadworksMobilityGroupPagingCallsShown() {
        return isBroadworksMobilityGroupPagingCallsShown;
    }

    public void setBroadworksMobilityGroupPagingCallsShown(boolean isBroadworksMobilityGroupPagingCallsShown) {
        this.isBroadworksMobilityGroupPagingCallsShown = isBroadworksMobilityGroupPagingCallsShown;
    }

    public boolean isBroadworksMobilityClickToDialCallsShown() {
        return isBroadworksMobilityClickToDialCallsShown;
    }

    public void setBroadworksMobilityClickToDialCallsShown(boolean isBroadworksMobilityClickToDialCallsShown) {
        this.isBroadworksMobilityClickToDialCallsShown = isBroadworksMobilityClickToDialCallsShown;
    }

    public boolean isBroadworksMobilityPhonesToRingShown() {
        return isBroadworksMobilityPhonesToRingShown;
    }

    public void setBroadworksMobilityPhonesToRingShown(boolean isBroadworksMobilityPhonesToRingShown) {
        this.isBroadworksMobilityPhonesToRingShown = isBroadworksMobilityPhonesToRingShown;
    }

    public boolean isBroadworksMobilityPersonaManagementShown() {
        return isBroadworksMobilityPersonaManagementShown;
    }

    public void setBroadworksMobilityPersonaManagementShown(boolean isBroadworksMobilityPersonaManagementEnabled) {
        this.isBroadworksMobilityPersonaManagementShown = isBroadworksMobilityPersonaManagementEnabled;
    }

    // Call settings
    public boolean isCallWaitingShown() {
        return isCallWaitingShown;
    }

    public void setCallWaitingShown(boolean isCallWaitingShown) {
        this.isCallWaitingShown = isCallWaitingShown;
    }

    public boolean isRemoteOfficeShown() {
        return isRemoteOfficeShown;
    }

    public void setRemoteOfficeShown(boolean isRemoteOfficeShown) {
        this.isRemoteOfficeShown = isRemoteOfficeShown;
    }

    public boolean isCallForwardingAlwaysShown() {
        return isCallForwardingAlwaysShown;
    }

    public void setCallForwardingAlwaysShown(boolean isCallForwardingAlwaysSShown) {
        this.isCallForwardingAlwaysShown = isCallForwardingAlwaysSShown;
    }

    public boolean isPersonalAssistantShown() {
        return isPersonalAssistantShown;
    }

    public void setPersonalAssistantShown(boolean isPersonalAssistantShown) {
        this.isPersonalAssistantShown = isPersonalAssistantShown;
    }

    public boolean isMyTelephoneNumberShown() {
        return isMyTelephoneNumberShown;
    }

    public void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
        this.isMyTelephoneNumberShown = isMyTelephoneNumberShown;
        // Also forwards the value to the CallSettings instance from getInstance(), keeping that
        // object in step with this configuration on every call.
        CallSettings.getInstance().setMyTelephoneNumberShown(isMyTelephoneNumberShown);
    }

    public boolean isCallForwardingBusyShown() {
        return isCallForwardingBusyShown;
    }

    public void setCallForwardingBusyShown(boolean isCallForwardingBusyESShown) {
        this.isCallForwardingBusyShown = isCallForwardingBusyESShown;
    }

    public boolean isCallForwardingNotReachableShown() {
        return isCallForwardingNotReachableShown;
    }

    public void setCallForwardingNotReachableShown(boolean isCallForwardingNotReachableEShown) {
        this.isCallForwardingNotReachableShown = isCallForwardingNotReachableEShown;
    }

    public boolean isCallForwardingNoAnswerShown() {
        return isCallForwardingNoAnswerShown;
    }

    public void setCallForwardingNoAnswerShown(boolean isCallForwardingNoAnswerShown) {
        this.isCallForwardingNoAnswerShown = isCallForwardingNoAnswerShown;
    }

    public boolean isCallingLineIdDeliveryBlockingShown() {
        return isCallingLineIdDeliveryBlockingShown;
    }

    public void setCallingLineIdDeliveryBlockingShown(boolean isCallingLineIdDeliveryBlockingShown) {
        this.isCallingLineIdDeliveryBlockingShown = isCallingLineIdDeliveryBlockingShown;
    }

    public boolean isDoNotDisturbShown() {
        return isDoNotDisturbShown;
    }

    public void setDoNotDisturbShown(boolean isDoNotDisturbShown) {
        this.isDoNotDisturbShown = isDoNotDisturbShown;
    }

    public boolean isSimultaneousRingPersonalShown() {
        return isSimultaneousRingPersonalShown;
    }

    public void setSimultaneousRingPersonalShown(boolean isSimultaneousRingPersonalShown) {
        this.isSimultaneousRingPersonalShown = isSimultaneousRingPersonalShown;
    }

    public boolean isConnectedLineIdentificationPresentationShown() {
        return isConnectedLineIdentificationPresentationShown;
    }

    public void setConnectedLineIdentificationPresentationShown(boolean isConnectedLineIdentificationPresentationShown) {
        this.isConnectedLineIdentificationPresentationShown = isConnectedLineIdentificationPresentationShown;
    }

    public boolean isConnectedLineIdentificationRestrictionShown() {
        return isConnectedLineIdentificationRestrictionShown;
    }

    public void setConnectedLineIdentificationRestrictionShown(boolean isConnectedLineIdentificationRestrictionShown) {
        this.isConnectedLineIdentificationRestrictionShown = isConnectedLineIdentificationRestrictionShown;
    }

    public boolean isExtendedCallControlEnabled() {
        return isExtendedCallControlEnabled;
    }

    public void setExtendedCallControlEnabled(boolean isExtendedCallControlEnabled) {
        this.isExtendedCallControlEnabled = isExtendedCallControlEnabled;
    }

    public boolean isExtendedCallControlWindowEnabled() {
        return isExtendedCallControlWindowEnabled;
    }

    public void setExtendedCallControlWindowEnabled(boolean isExtendedCallControlWindowEnabled) {
        this.isExtendedCallControlWindowEnabled = isExtendedCallControlWindowEnabled;
    }

    public boolean isExtendedCallcontrolDeploymentOTT() {
        // Exact, case-sensitive comparison with "ott". A null deployment type makes all three
        // deployment checks false.
        return "ott".equals(extendedCallControlDeploymentType);
    }

    public boolean isExtendedCallcontrolDeploymentSCF() {
        // True only for the exact string "mno_scf".
        return "mno_scf".equals(extendedCallControlDeploymentType);
    }

    public boolean isExtendedCallcontrolDeploymentSCA() {
        // True only for the exact string "mno_sca". At most one of the three deployment checks can
        // be true at a time.
        return "mno_sca".equals(extendedCallControlDeploymentType);
    }

    public void setExtendedCallControlDeploymentType(String extendedCallControlDeploymentType) {
        // Stores the string unchecked. Values other than the three matched above make every
        // deployment check false.
        this.extendedCallControlDeploymentType = extendedCallControlDeploymentType;
    }

    public String getExtendedCallControlDeviceTypeIncomingCalls() {
        return extendedCallDeviceTypeIncomingCalls;
    }

    public void setExtendedCallControlDeviceTypeIncomingCalls(String extendedCallDeviceTypeIncomingCalls) {
        this.extendedCallDeviceTypeIncomingCalls = extendedCallDeviceTypeIncomingCalls;
    }

    public String getExtendedCallControlDeviceTypeOutgoingCalls() {
        return extendedCallDeviceTypeOutgoingCalls;
    }

    public void setExtendedCallControlDeviceTypeOutgoingCalls(String extendedCallDeviceTypeOutgoingCalls) {
        this.extendedCallDeviceTypeOutgoingCalls = extendedCallDeviceTypeOutgoingCalls;
    }

    // Call settings
    public boolean isDefaultCallTypeShown() {
        return isDefaultCallTypeShown;
    }

    public void setDefaultCallTypeShown(boolean isDefaultCallTypeShown) {
        this.isDefaultCallTypeShown = isDefaultCallTypeShown;
    }

    public boolean isMobileShown() {
        return isMobileShown;
    }

    public void setMobileShown(boolean isMobileShown) {
        this.isMobileShown = isMobileShown;
    }

    public boolean isVoipShown() {
        return isVoipShown;
    }

    public void setVoipShown(boolean isVoipShown) {
        this.isVoipShown = isVoipShown;
    }

    public boolean isCallBackShown() {
        return isCallBackShown;
    }

    public void setCallBackShown(boolean isCallBackShown) {
        this.isCallBackShown = isCallBackShown;
    }

    public boolean isCallThroughShown() {
        return isCallThroughShown;
    }

    public void setCallThroughShown(boolean isCallThroughShown) {
        this.isCallThroughShown = isCallThroughShown;
    }

    public boolean isAlwaysAskShown() {
        return isAlwaysAskShown;
    }

    public void setAlwaysAskShown(boolean isAlwaysAskShown) {
        this.isAlwaysAskShown = isAlwaysAskShown;
    }

    public boolean isCallsCircuitSwitchedEnabled() {
        return isCallsCircuitSwitchedEnabled;
    }

    public void setCallsCircuitSwitchedEnabled(boolean isCallsCircuitSwitchedEnabled) {
        this.isCallsCircuitSwitchedEnabled = isCallsCircuitSwitchedEnabled;
    }

    private ArrayList<String>                   audioCodecsArray;
    private ArrayList<String>                   videoCodecsArray;

    public ArrayList<String> getAudioCodecsArray() {
        // Null until setAudioCodecsArray runs, and returned by reference.
        return audioCodecsArray;
    }

    public void setAudioCodecsArray(ArrayList<String> codecsArray) {
        this.audioCodecsArray = codecsArray;
    }

    public ArrayList<String> getVideoCodecsArray() {
        // Null until setVideoCodecsArray runs, and returned by reference.
        return videoCodecsArray;
    }

    public void setVideoCodecsArray(ArrayList<String> codecsArray) {
        this.videoCodecsArray = codecsArray;
    }

    public boolean isXsiCacheEnabled() {
        return isXsiCacheEnabled;
    }

    public void setXsiCacheEnabled(boolean isXsiCacheEnabled) {
        this.isXsiCacheEnabled = isXsiCacheEnabled;
    }

    public boolean isEnterpriseSourceEnabled() {
        return isEnterpriseSourceEnabled;
    }

    public void setEnterpriseSourceEnabled(boolean isEnterpriseSourceEnabled) {
        this.isEnterpriseSourceEnabled = isEnterpriseSourceEnabled;
    }

    public boolean isEnterpriseCommonSourceEnabled() {
        return isEnterpriseCommonSourceEnabled;
    }

    public void setEnterpriseCommonSourceEnabled(boolean isEnterpriseCommonSourceEnabled) {
        this.isEnterpriseCommonSourceEnabled = isEnterpriseCommonSourceEnabled;
    }

    public boolean isPersonalSourceEnabled() {
        return isPersonalSourceEnabled;
    }

    public void setPersonalSourceEnabled(boolean isPersonalSourceEnabled) {
        this.isPersonalSourceEnabled = isPersonalSourceEnabled;
    }

    public boolean isGroupCommonSourceEnabled() {
        return isGroupCommonSourceEnabled;
    }

    public void setGroupCommonSourceEnabled(boolean isGroupCommonSourceEnabled) {
        this.isGroupCommonSourceEnabled = isGroupCommonSourceEnabled;
    }

    /**
     * Builds a new list on each call, in a fixed order: ENTERPRISE, PERSONAL, ENTERPRISE_COMMON,
     * GROUP_COMMON, each only if its flag is set. With the constructor defaults the result is just
     * [ENTERPRISE], and with every source off it is an empty list, not null.
     */
    public List<SubDirectoryTypes> getXsiDirectorySources() {
        List<SubDirectoryTypes> dirTypes = new ArrayList<SubDirectoryTypes>();
        if (isEnterpriseSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.ENTERPRISE);
        }

        if (isPersonalSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.PERSONAL);
        }

        if (isEnterpriseCommonSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.ENTERPRISE_COMMON);
        }

        if (isGroupCommonSourceEnabled()) {
            dirTypes.add(SubDirectoryTypes.GROUP_COMMON);
        }
        return dirTypes;
    }

    public int getXsiSearchDelay() {
        return xsiSearchDelay;
    }

    public void setXsiSearchDelay(int xsiSearchDelay) {
        this.xsiSearchDelay = xsiSearchDelay;
    }

    public int getXsiMininalSearchStringLength() {
        return xsiMininalSearchStringLength;
    }

    public void setXsiMininalSearchStringLength(int xsiMininalSearchStringLength) {
        this.xsiMininalSearchStringLength = xsiMininalSearchStringLength;
    }

    public boolean isShowSortOrder() {
        return showSortOrder;
    }

    public void setShowSortOrder(boolean showSortOrder) {
        this.showSortOrder = showSortOrder;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isShowDisplayOrder() {
        return showDisplayOrder;
    }

    public void setShowDisplayOrder(boolean showDisplayOrder) {
        this.showDisplayOrder = showDisplayOrder;
    }

    public String getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(String displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isShowShortNames() {
        return showShortNames;
    }

    public void setShowShortNames(boolean showShortNames) {
        this.showShortNames = showShortNames;
    }

    public String getShortNames() {
        return shortNames;
    }

    public void setShortNames(String shortNames) {
        this.shortNames = shortNames;
    }

    public boolean isAutomaticSyncEnabled() {
        // Compares exactly with "automatic", so "Automatic" or null gives false.
        return "automatic".equals(contactCardSyncFrom);
    }

    public void setContactCardSyncFrom(String contactCardSyncFrom) {
        this.contactCardSyncFrom = contactCardSyncFrom;
    }

    public void setCheckDeviceEmergencyNumbers(boolean checkDeviceEmergencyNumbers) {
        this.checkDeviceEmergencyNumbers = checkDeviceEmergencyNumbers;
    }

    /**
     * Checks the configured list first and falls back to the platform where allowed. For example,
     * with the list ["112"] and the input "1-1-2", stripSeparators yields "112", which matches and
     * returns true. An input that misses the list returns the platform's answer only when
     * checkDeviceEmergencyNumbers is true, and false otherwise.
     */
    public boolean isEmergencyNumberFromConfig(String number) {
        // An empty number, or no configured list, skips the list entirely. The platform check then
        // decides, even if checkDeviceEmergencyNumbers is false.
        if (TextUtils.isEmpty(number) || emergencyNumbersArray == null || emergencyNumbersArray.isEmpty()) {
            return PhoneNumberUtils.isEmergencyNumber(number);
        }
        // Separators are removed before comparing, so formatted input such as "1 1 2" can match a
        // bare "112" entry.
        String cleanNumber = PhoneNumberUtils.stripSeparators(number);
        for (String emNum : emergencyNumbersArray) {
            // Comparison ignores case, so entries containing letters match in either case.
            if (cleanNumber.equalsIgnoreCase(emNum)) {
                return true;
            }
        }
        
        // Reached only after the list missed. This flag decides whether the platform's own
        // emergency-number list is trusted as a second source.
        if(checkDeviceEmergencyNumbers) {
            return PhoneNumberUtils.isEmergencyNumber(number);
        }
        return false;
    }

    public void setEmergencyNumbersArray(ArrayList<String> emergencyNumbersArray) {
        // Stores the caller's list reference. Null or an empty list turns the configured check off
        // in isEmergencyNumberFromConfig.
        this.emergencyNumbersArray = emergencyNumbersArray;
    }

    /**
     * Decides the answer from showDialog and whether the one-time dialog was already accepted.
     * With showDialog "always" it returns true every time. With "one-time" it returns true until
     * the caller passes true for isOneTimeEmergencyDialogAccepted. Null, empty or any other value
     * always gives false.
     */
    public boolean shouldShowWarningDialogForEmergencyDialing(boolean isOneTimeEmergencyDialogAccepted) {
        if (TextUtils.isEmpty(showDialog)) {
            return false;
        }
        // Exact, case-sensitive comparison, so "Always" does not count as RECURRING_ALWAYS.
        if (RECURRING_ALWAYS.equals(showDialog)) {
            return true;
        } else if (RECURRING_ONE_TIME.equals(showDialog) && !isOneTimeEmergencyDialogAccepted) {
            return true;
        }
        return false;
    }

    public String getDialingBehavior() {
        return dialingBehavior;
    }

    public void setShowWarningDialogState(String showDialog) {
        // Stores the raw string that shouldShowWarningDialogForEmergencyDialing compares against
        // the RECURRING constants.
        this.showDialog = showDialog;
    }

    public void setDialingBehavior(String dialingBehavior) {
        this.dialingBehavior = dialingBehavior;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setDnsEnabled(boolean isDnsEnabled) {
        this.isDnsEnabled = isDnsEnabled;
    }

    public boolean isDnsEnabled() {
        return isDnsEnabled;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRegisterHost(String registerHost) {
        this.registerHost = registerHost;
    }

    public void setRegisterPort(int registerPort) {
        this.registerPort = registerPort;
    }

    public void setLocalPort(int localPort) {
        // Backs getLocalPort through the mLocalPort field.
        mLocalPort = localPort;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public void setRcsTelUri(boolean rcsTelUri) {
        this.rcsTelUri = rcsTelUri;
    }

    public void setSipUserAgent(String sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
    }

    public void setGroupServiceUri(String groupServiceUri) {
        this.groupServiceUri = groupServiceUri;
    }

    public void setMMTelEnabled(boolean enabled) {
        this.mmtelEnabled = enabled;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
    }

    public void setVideoEnabled(boolean enabled) {
        this.videoEnabled = enabled;
    }

    public void setCallPullEnabled(boolean enabled) {
        isCallPullEnabled = enabled;
    }

    public void setChatEnabled(boolean enabled) {
        this.chatEnabled = enabled;
    }

    public void setChatTypingNotificationsEnabled(boolean enabled) {
        this.chatTypingNotificationsEnabled = enabled;
    }

    public void setCallLogsEnabled(boolean enabled) {
        this.callLogsEnabled = enabled;
    }

    public void setEnhancedCallLogsEnabled(boolean enabled) {
        this.enhancedCallLogsEnabled = enabled;
    }

    public void setAddCallogToBuddiesEnabled(boolean enabled) {
        this.addCallLogToBuddiesEnabled = enabled;
    }

    public void setIcsiRef(String icsiRef) {
        this.icsiRef = icsiRef;
    }

    public void setIariRef(String iariRef) {
        this.iariRef = iariRef;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setOldXsiRoot(String xsiRoot) {
        // Stores the value in oldXsiRoot, which is separate from xsiRoot, and setXsiRoot leaves it
        // unchanged.
        oldXsiRoot = xsiRoot;
    }

    public void setVoicemailCenterNumber(String voicemailCenterNumber) {
        this.voicemailCenterNumber = voicemailCenterNumber;
    }

    public void setConferenceEnabled(boolean isConferenceEnabled) {
        this.isConferenceEnabled = isConferenceEnabled;
    }

    public void setTransferEnabled(boolean isTransferEnabled) {
        this.isTransferEnabled = isTransferEnabled;
    }

    public void setTransferType(String type) {
        this.transferType = type;
    }

    public void setTransferToCircuitSwitchEnabled(boolean isCircuitSwitchEnabled) {
        this.isTransferToCircuitSwitchEnabled = isCircuitSwitchEnabled;
    }

    public void setCallParkEnabled(boolean isCallParkEnabled) {
        this.isCallParkEnabled = isCallParkEnabled;
    }

    public void setConferenceServiceUri(String conferenceServiceUri) {
        this.conferenceServiceUri = conferenceServiceUri;
    }

    public String getName() {
        return name;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getRegisterHost() {
        return registerHost;
    }

    public int getRegisterPort() {
        return registerPort;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public String getDomain() {
        return domain;
    }

    public String getConnectType() {
        return connectType;
    }

    public boolean isRcsTelUri() {
        return rcsTelUri;
    }

    public String getSipUserAgent() {
        return sipUserAgent;
    }

    public String getGroupServiceUri() {
        return groupServiceUri;
    }

    public boolean isMMTelEnabled() {
        return mmtelEnabled;
    }

    public String getRealm() {
        return realm;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isCallPullEnabled() {
        return isCallPullEnabled;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isChatTypingNotificationsEnabled() {
        return chatTypingNotificationsEnabled;
    }

    public boolean isCallLogsEnabled() {
        return callLogsEnabled;
    }

    public boolean isEnhancedCallLogsEnabled() {
        return enhancedCallLogsEnabled;
    }

    public boolean isAddCallogToBuddiesEnabled() {
        return addCallLogToBuddiesEnabled;
    }

    public String getIcsiRef() {
        return icsiRef;
    }

    public String getIariRef() {
        return iariRef;
    }

    public String getTags() {
        return tags;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getOldXsiRoot() {
        return oldXsiRoot;
    }

    public String getVoicemailCenterNumber() {
        return voicemailCenterNumber;
    }

    public boolean isTransferEnabled() {
        return isTransferEnabled;
    }

    public boolean isFullTransferEnabled() {
        // True only when transfer is on and the type is "full" in any case. Blind or talk-first
        // alone does not count as full.
        return isTransferEnabled && TRANSFER_TYPE_FULL.equalsIgnoreCase(transferType);
    }

    public boolean isBlindTransferEnabled() {
        // Blind transfer is offered for type "blind" or "full". With transfer on and type
        // "talk-first" this is false, and a null type also gives false.
        return isTransferEnabled
                && (TRANSFER_TYPE_BLIND.equalsIgnoreCase(transferType) || TRANSFER_TYPE_FULL
                        .equalsIgnoreCase(transferType));
    }

    public boolean isTalkFirstTransferEnabled() {
        // Talk-first transfer is offered for type "talk-first" or "full". With type "blind" this
        // is false even when transfer is on.
        return isTransferEnabled
                && (TRANSFER_TYPE_TALK_FIRST.equalsIgnoreCase(transferType) || TRANSFER_TYPE_FULL
                        .equalsIgnoreCase(transferType));
    }

    public String getTransferType() {
        return transferType;
    }

    public boolean isTransferToCircuitSwitchEnabled() {
        return isTransferToCircuitSwitchEnabled;
    }

    public boolean isCallParkEnabled() {
        return isCallParkEnabled;
    }

    public boolean isSecurityClassificationEnabled() {
        return isSecurityClassificationEnabled;
    }

    public void setSecurityClassificationEnabled(boolean isSecurityClassificationEnabled) {
        this.isSecurityClassificationEnabled = isSecurityClassificationEnabled;
    }

    public boolean isCallRecordingEnabled() {
        return isCallRecordingEnabled;
    }

    public void setCallRecordingEnabled(boolean isCallsRecordingEnabled) {
        this.isCallRecordingEnabled = isCallsRecordingEnabled;
    }

    /**
     * Declared here beside its accessors; the constructor still assigns it false.
     */
    private boolean                             isSecurityClassificationEnabled;
    private boolean                             isCallRecordingEnabled;

    public String getConferenceServiceUri() {
        return conferenceServiceUri;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chattype) {
        chatType = chattype;
    }

    public boolean getBroadworksAnywhereCallControlDefault() {
        return broadworksAnywhereCallControlDefault;
    }

    public void setBroadworksAnywhereCallControlDefault(boolean defaultValue) {
        this.broadworksAnywhereCallControlDefault = defaultValue;
    }

    public boolean getBroadworksAnywhereDiversionInhibitorDefault() {
        return broadworksAnywhereDiversionInhibitorDefault;
    }

    public void setBroadworksAnywhereDiversionInhibitorDefault(boolean defaultValue) {
        this.broadworksAnywhereDiversionInhibitorDefault = defaultValue;
    }

    public boolean getBroadworksAnywhereAnswerConfirmationDefault() {
        return broadworksAnywhereAnswerConfirmationDefault;
    }

    public void setBroadworksAnywhereAnswerConfirmationDefault(boolean defaultValue) {
        this.broadworksAnywhereAnswerConfirmationDefault = defaultValue;
    }

    public boolean hasSipCredentials() {
        // Both the SIP user name and the password must be non-null and non-empty. Either one
        // missing gives false.
        return !TextUtils.isEmpty(sipUserName) && !TextUtils.isEmpty(sipPassword);
    }

    public boolean hasXmppCredentials() {
        // Same rule as hasSipCredentials, applied to the XMPP user name and password.
        return !TextUtils.isEmpty(xmppUserName) && !TextUtils.isEmpty(xmppPassword);
    }

    public void setXMPPUserName(String xmppUserName) {
        // Null or empty input is ignored and the previous user name is kept. Otherwise the name is
        // stored lower-cased, so "User@Host" becomes "user@host".
        if (!TextUtils.isEmpty(xmppUserName)) {
            this.xmppUserName = xmppUserName.toLowerCase();
        }
    }

    public void setXMPPPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    public void setXmppRegisterPort(int registerPort) {
        xmppRegisterPort = registerPort;
    }

    public void setXmppDomain(String domain) {
        // The domain is stored first, then this method may rewrite either the user name or the
        // domain. Because it reads xmppUserName, setXMPPUserName has to be called beforehand for
        // the stored name to be considered.
        xmppDomain = domain;

        String user = StringUtils.parseName(xmppUserName);
        String service = StringUtils.parseServer(xmppUserName);

        if (!TextUtils.isEmpty(domain)) {
            // With a domain given, a user name whose parseName part is empty is rebuilt as its
            // parseServer part plus "@" plus the domain. A user name with a non-empty name part is
            // left unchanged.
            if (TextUtils.isEmpty(user)) {
                xmppUserName = service + "@" + domain;
            }
        } else {
            // With no domain given, the domain is taken from the user name's parseServer part, but
            // only when that user name has a non-empty parseName part. Otherwise the empty or null
            // domain stays.
            if (!TextUtils.isEmpty(user)) {
                xmppDomain = service;
            }
        }
    }

    public void setResource(String resource) {
        xmppResource = resource;
    }

    public void setSecurityLevelEnabled(boolean enabled) {
        isXmppSecurityLevelEnabled = enabled;
    }

    public void setXmppSecurityLevel(String xmppSecurityLevel) {
        this.xmppSecurityLevel = xmppSecurityLevel;
    }

    public void setXmppChatRecordingEnabled(boolean enabled) {
        isXmppChatRecordingEnabled = enabled;
    }

    public void setSSLAuthenticationEnabled(boolean enabled) {
        isXmppSSLEnabled = enabled;
    }

    public void setSASLAuthenticationEnabled(boolean enabled) {
        isXmppSASLEnabled = enabled;
    }

    public void setSrvAuthenticationEnabled(boolean enabled) {
        isXmppSrvEnabled = enabled;
    }

    public boolean isSelfSignedCertificateEnabled() {
        return selfSignedCertificateEnabled;
    }

    public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled) {
        this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
    }

    public boolean isUseDomainForSSLValidation() {
        return useDomainForSSLValidation;
    }

    public void setUseDomainForSSLValidation(boolean useDomainForSSLValidation) {
        this.useDomainForSSLValidation = useDomainForSSLValidation;
    }

    public void setAutoSubscribeEnabled(boolean enabled) {
        isXmppAutoSubscribeEnabled = enabled;
    }

    public void setKeepAliveInterval(int keep_alive_interval_sec) {
        // Stored as given. The parameter name gives the unit as seconds, but nothing here converts
        // or checks it.
        xmppKeepAliveIntervalSec = keep_alive_interval_sec;
    }

    public String getXmppUserName() {
        return xmppUserName;
    }

    public String getXmppPassword() {
        return xmppPassword;
    }

    public int getXmppRegisterPort() {
        return xmppRegisterPort;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    /**
     * The host to connect to for XMPP when SRV lookup is off; when it is empty the domain is used.
     */
    public String getXmppHost() {
        return xmppHost;
    }

    public void setXmppHost(String xmppHost) {
        this.xmppHost = xmppHost;
    }

    public String getResource() {
        return xmppResource;
    }

    public boolean isXmppSecurityLevelEnabled() {
        return isXmppSecurityLevelEnabled;
    }

    public String getXmppSecurityLevel() {
        return xmppSecurityLevel;
    }

    public boolean isXmppChatRecordingEnabled() {
        return isXmppChatRecordingEnabled;
    }

    public boolean isXmppSSLEnabled() {
        return isXmppSSLEnabled;
    }

    public boolean isXmppSASLEnabled() {
        return isXmppSASLEnabled;
    }

    public boolean isXmppSrvEnabled() {
        return isXmppSrvEnabled;
    }

    public boolean isAutoSubscribeEnabled() {
        return isXmppAutoSubscribeEnabled;
    }

    public int getKeepAliveInterval() {
        return xmppKeepAliveIntervalSec;
    }

    public boolean isConferenceEnabled() {
        // Conferencing needs its own flag plus either a UVS room type or a real service URI. Here
        // && binds before ||, so the URI test is a unit on its own. With the flag on and
        // myRoomType "UVS", the result is true even with a null URI. With myRoomType "Meet-me" and
        // the URI "sip:", the result is false, and with "sip:conf@host" it is true.
        return isConferenceEnabled && ("UVS".equalsIgnoreCase(myRoomType)
                            || !TextUtils.isEmpty(conferenceServiceUri) && !"sip:".equalsIgnoreCase(conferenceServiceUri));
    }

    public boolean isAreCustomPresenceRulesEnabled() {
        return areCustomPresenceRulesEnabled;
    }

    public void setAreCustomPresenceRulesEnabled(boolean areCustomPresenceRulesEnabled) {
        this.areCustomPresenceRulesEnabled = areCustomPresenceRulesEnabled;
    }
    public boolean areRoomsEnabled() {
        return areRoomsEnabled;
    }

    public void setRoomsEnabled(boolean areRoomsEnabled) {
        this.areRoomsEnabled = areRoomsEnabled;
    }

    public boolean isMyRoomEnabled() {
        // My Room counts only while rooms as a whole are enabled.
        return isMyRoomEnabled && areRoomsEnabled;
    }

    public void setMyRoomEnabled(boolean isMyRoomEnabled) {
        this.isMyRoomEnabled = isMyRoomEnabled;
    }

    public int getRoomHistorySize() {
        return roomHistorySize;
    }

    public void setRoomHistorySize(int size) {
        roomHistorySize = size;
    }

    public boolean areProjectRoomsEnabled() {
        // Project rooms are likewise gated by the overall rooms flag.
        return areProjectRoomsEnabled && areRoomsEnabled;
    }

    public void setProjectRoomsEnabled(boolean areProjectRoomsEnabled) {
        this.areProjectRoomsEnabled = areProjectRoomsEnabled;
    }

    public boolean canCreateProjectRooms() {
        // Creation needs createProjectRooms plus the gated areProjectRoomsEnabled(), so turning
        // off rooms or project rooms disables creation too.
        return createProjectRooms && areProjectRoomsEnabled();
    }

    public void setCreateProjectRooms(boolean createProjectRooms) {
        this.createProjectRooms = createProjectRooms;
    }

    public boolean shouldAutodetectMyRoomConference() {
        return autodetectMyRoomConference;
    }

    public void setAutodetectMyRoomConference(boolean autodetectMeetmeConference) {
        this.autodetectMyRoomConference = autodetectMeetmeConference;
    }

    public boolean isMyRoomAudioOnly() {
        // Exact, case-sensitive match with "audio". The default is "audio", so this starts true,
        // and "Audio" would give false.
        return "audio".equals(myRoomMediaType);
    }

    public void setMyRoomMediaType(String myRoomMediaType) {
        this.myRoomMediaType = myRoomMediaType;
    }

    public String getMyRoomType() {
        return myRoomType;
    }

    public void setMyRoomType(String myRoomType) {
        // Maps the input to one of three labels. "uvs" in any case becomes "UVS", "meetme" in any
        // case becomes "Meet-me", and everything else, including null, becomes "Other".
        // isConferenceEnabled relies on the "UVS" label.
        if ("UVS".equalsIgnoreCase(myRoomType)) {
            this.myRoomType = "UVS";
        } else {
            if ("meetme".equalsIgnoreCase(myRoomType)) {
                this.myRoomType = "Meet-me";
            } else {
                this.myRoomType = "Other";
            }
        }
    }

    public String getMyRoomDefaultBridge() {
        return defaultMyRoomBridge;
    }

    public void setMyRoomDefaultBridge(String defaultMyRoomBridge) {
        this.defaultMyRoomBridge = defaultMyRoomBridge;
    }

    public String getMyRoomConferenceTitle() {
        return myRoomConferenceTitle;
    }

    public void setMyRoomConferenceTitle(String myRoomConferenceTitle) {
        this.myRoomConferenceTitle = myRoomConferenceTitle;
    }

    public boolean isGuestClientSupportEnabled() {
        return isGuestClientSupportEnabled;
    }

    public void setGuestClientSupportEnabled(boolean isGuestClientSupportEnabled) {
        this.isGuestClientSupportEnabled = isGuestClientSupportEnabled;
    }

    public String getGuestClientUri() {
        return guestClientUri;
    }

    public void setGuestClientUri(String guestClientUri) {
        this.guestClientUri = guestClientUri;
    }

    public String getGuestClientDomain() {
        return guestClientDomain;
    }

    public void setGuestClientDomain(String guestClientDomain) {
        this.guestClientDomain = guestClientDomain;
    }

    public boolean isGuestClientAutoAccept() {
        return isGuestClientAutoAccept;
    }

    public void setGuestClientAutoAccept(boolean isGuestClientAutoAccept) {
        this.isGuestClientAutoAccept = isGuestClientAutoAccept;
    }

    public boolean isCallCenterEnabled() {
        return isCallCenterEnabled;
    }

    public void setCallCenterEnabled(boolean isCallCenterEnabled) {
        this.isCallCenterEnabled = isCallCenterEnabled;
    }

    public boolean isUpdateEmergencyLocationEnabled() {
        return isUpdateEmergencyLocationEnabled;
    }

    public void setUpdateEmergencyLocationEnabled(boolean isUpdateEmergencyLocationEnabled) {
        this.isUpdateEmergencyLocationEnabled = isUpdateEmergencyLocationEnabled;
    }

    public int getUpdateEmergencyLocationVerificationTimeout() {
        return updateEmergencyLocationVerificationTimeout;
    }

    public void setUpdateEmergencyLocationVerificationTimeout(int updateEmergencyLocationVerificationTimeout) {
        this.updateEmergencyLocationVerificationTimeout = updateEmergencyLocationVerificationTimeout;
    }

    public String getUpdateEmergencyLocationURL() {
        return updateEmergencyLocationURL;
    }

    public void setUpdateEmergencyLocationURL(String updateEmergencyLocationURL) {
        this.updateEmergencyLocationURL = updateEmergencyLocationURL;
    }

    public boolean isEnableUpdateEmergencyLocationAtLogin() {
        return enableUpdateEmergencyLocationAtLogin;
    }

    public void setEnableUpdateEmergencyLocationAtLogin(boolean enableUpdateEmergencyLocationAtLogin) {
        this.enableUpdateEmergencyLocationAtLogin = enableUpdateEmergencyLocationAtLogin;
    }

    public boolean isUpdateEmergencyLocationRequired() {
        return updateEmergencyLocationRequired;
    }

    public void setUpdateEmergencyLocationRequired(boolean updateEmergencyLocationRequired) {
        this.updateEmergencyLocationRequired = updateEmergencyLocationRequired;
    }

    public String getUpdateEmergencyLocationRecurring() {
        return updateEmergencyLocationRecurring;
    }

    public void setUpdateEmergencyLocationRecurring(String updateEmergencyLocationRecurring) {
        this.updateEmergencyLocationRecurring = updateEmergencyLocationRecurring;
    }

    public boolean isEmergencyCallingCSFirstWithVoIPSuggestion() {
        // Case-insensitive match on "cs-first". A null sequence gives false.
        return "cs-first".equalsIgnoreCase(emergencyDialSequence);
    }

    public boolean isEmergencyCallingVoIPOnly() {
        // Case-insensitive match on "voip-only". Since the stored value is a single string, at
        // most one of these two emergency-sequence checks is true.
        return "voip-only".equalsIgnoreCase(emergencyDialSequence);
    }

    public void setEmergencyDialSequence(String emergencyDialSequence) {
        this.emergencyDialSequence = emergencyDialSequence;
    }

    public boolean isScreenSharingEnabled() {
        return isScreenSharingEnabled;
    }

    public void setScreenSharingEnabled(boolean isScreenSharingEnabled) {
        this.isScreenSharingEnabled = isScreenSharingEnabled;
    }

    public String getScreenSharingAddress() {
        return screenSharingAddress;
    }

    public void setScreenSharingAddress(String screenSharingAddress) {
        this.screenSharingAddress = screenSharingAddress;
    }

    public void setvCardInterval(long vCardInterval) {
        this.vCardInterval = vCardInterval;
    }

    public long getvCardInterval() {
        return vCardInterval;
    }

    public void setUpdateLocationAtWill(boolean isUpdateLocationAtWill) {
        this.isUpdateLocationAtWill = isUpdateLocationAtWill;
    }

    public boolean isUpdateLocationAtWill() {
        return isUpdateLocationAtWill;
    }

    public void setBasicAuthEnabled(boolean isBasicAuthEnabled) {
        this.isBasicAuthEnabled = isBasicAuthEnabled;
    }

    public boolean isBasicAuthEnabled() {
        return isBasicAuthEnabled;
    }

    public void setPNEnabled(boolean arePNEnabled) {
        this.arePNEnabled = arePNEnabled;
    }

    public boolean arePushNotificationsEnabled() {
        return arePNEnabled;
    }

    public void setMWIEnabled(boolean areMWIEnabled) {
        this.areMWIEnabled = areMWIEnabled;
    }

    public boolean areMWIEnabled() {
        return areMWIEnabled;
    }

    public String getRejectWithXSIMode() {
        return rejectWithXSIMode;
    }

    public void setRejectWithXSIMode(String rejectWithXSIMode) {
        this.rejectWithXSIMode = rejectWithXSIMode;
    }

    public int getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(int rejectReason) {
        this.rejectReason = rejectReason;
    }

    public boolean isVoipModeEnabled() {
        return isVoipModeEnabled;
    }

    public void setVoipModeEnabled(boolean isVoipModeEnabled) {
        this.isVoipModeEnabled = isVoipModeEnabled;
    }

    public String getVoipOverCellularState() {
        return voipOverCellularState;
    }

    public void setVoipOverCellularState(String voipOverCellularState) {
        this.voipOverCellularState = voipOverCellularState;
    }

    public void setPNforChatEnabled(boolean arePNforChatEnabled) {
        this.arePNforChatEnabled = arePNforChatEnabled;
    }

    public boolean arePushNotificationsForChatEnabled() {
        return arePNforChatEnabled;
    }

    public String getUmsHttpSRVName() {
        return umsHttpSRVName;
    }

    public void setUmsHttpSRVName(String umsHttpSRVName) {
        this.umsHttpSRVName = umsHttpSRVName;
    }

    public String getUmsHttpDomainAddress() {
        return umsHttpDomainAddress;
    }

    public void setUmsHttpDomainAddress(String umsHttpDomainAddress) {
        this.umsHttpDomainAddress = umsHttpDomainAddress;
    }

    public boolean isUmsHttpHostUseSsl() {
        return umsHttpHostUseSsl;
    }

    public void setUmsHttpHostUseSsl(boolean umsHttpHostUseSsl) {
        this.umsHttpHostUseSsl = umsHttpHostUseSsl;
    }

    public String getUmsHttpSslPeerVerifyName() {
        return umsHttpSslPeerVerifyName;
    }

    public void setUmsHttpSslPeerVerifyName(String umsHttpSslPeerVerifyName) {
        this.umsHttpSslPeerVerifyName = umsHttpSslPeerVerifyName;
    }

    public int getRetentionDays() {
        // Returns the stored value. After setRetentionDays(n) that is n minus one, while the
        // constructor default reads back as 7.
        return retentionDays;
    }

    public void setRetentionDays(int retentionDays) {
        // Stores one less than the argument. For example, 30 reads back as 29, and 0 becomes -1,
        // because nothing here guards the lower bound.
        this.retentionDays = retentionDays - 1;
    }

    public void setDefaultContactsSubTab(String defaultSubTab) {
        contactsDefaultSubTab = defaultSubTab;
    }

    public String getDefaultContactsSubTab() {
        // Null until setDefaultContactsSubTab runs, because the constructor does not assign it.
        return contactsDefaultSubTab;
    }

    public String getXsiRoot() {
        // Null until setXsiRoot runs. It is independent of oldXsiRoot.
        return xsiRoot;
    }

    public void setXsiRoot(String xsiRoot) {
        this.xsiRoot = xsiRoot;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    public String getXsiEventsPath() {
        return xsiEventsPath;
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
    }

    public void setHiraganaNamesEnabled(boolean areHiraganaNamesEnabled) {
        this.areHiraganaNamesEnabled = areHiraganaNamesEnabled;
    }

    public boolean areHiraganaNamesEnabled() {
        return areHiraganaNamesEnabled;
    }

    public void setContactTitleEnabled(boolean isContactTitleEnabled) {
        this.isContactTitleEnabled = isContactTitleEnabled;
    }

    public boolean isContactTitleEnabled() {
        return isContactTitleEnabled;
    }

    public void setContactDepartmentEnabled(boolean isContactDepartmentEnabled) {
        this.isContactDepartmentEnabled = isContactDepartmentEnabled;
    }

    public boolean isContactDepartmentEnabled() {
        return isContactDepartmentEnabled;
    }

    public void setGroupIdEnabled(boolean isGroupIdEnabled) {
        this.isGroupIdEnabled = isGroupIdEnabled;
    }

    public boolean isGroupIdEnabled() {
        return isGroupIdEnabled;
    }

    public boolean isPresenceAggregationEnabled() {
        // False by default, because the constructor leaves this flag at Java's zero value.
        return isPresenceAggregationEnabled;
    }

    public void setPresenceAggregationEnabled(boolean isPresenceAggregationEnabled) {
        this.isPresenceAggregationEnabled = isPresenceAggregationEnabled;
    }

    public String getHelpUrl() {
        // Returns "" rather than null until setHelpUrl stores another value, because the
        // constructor sets an empty string.
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }
}
