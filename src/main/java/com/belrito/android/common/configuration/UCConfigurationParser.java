/*
 * Turns the configuration text into a DOM tree in one step, then fills a new UCConfiguration by
 * reading one setting after another through four small readers. The readers share one rule: the
 * first element with the name wins, its text is trimmed, and only a missing element yields the
 * given default. Booleans and numbers are read as strings first, so a malformed number falls back
 * to its default instead of failing the load. Test numbers, emergency numbers and tabs are
 * gathered from every matching element, and the proxy and registrar addresses are split into host
 * and port before they are stored.
 */
package com.belrito.android.common.configuration;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the device's configuration document into a UCConfiguration. Each setting is one element,
 * found by its name anywhere in the document, so the sections that group them (xsi, sip, xmpp,
 * ...) are free. A setting that is absent gets its value from UCConfigurationDefaults; the few
 * without a default there keep the value UCConfiguration starts with. The SIP engine reads the
 * sip-user, sip-password, sip-domain and sip-proxy elements from the same text.
 */
public class UCConfigurationParser {

    /**
     * @return the configuration the document gives
     * @throws IOException if the text is not an XML document
     */
    public static UCConfiguration loadConfigFromString(String xml) throws IOException {
        // Parsing completes before any setting is read, so a broken document never yields a partly
        // filled configuration.
        Document document;
        try {
            // The factory keeps its defaults, which are not namespace-aware, so
            // getElementsByTagName matches the tag as written: a prefixed tag such as x:sip-user
            // does not match sip-user.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Every failure here, including a null or empty text, a syntax error or a parser
            // set-up problem, becomes one IOException with the cause kept, so callers handle a
            // single checked type.
            throw new IOException("The configuration is not an XML document", e);
        }
        // Searches run below the root, so the root element itself is never read as a setting,
        // whatever its name.
        Element root = document.getDocumentElement();
        // Setters that are never reached, such as the proxy ones when no sip-proxy element exists,
        // leave the values this new object starts with.
        UCConfiguration config = new UCConfiguration();

        // XSI
        config.setXsiRoot(getString(root, "xsi-root", null));
        config.setXsiActionsPath(getString(root, "xsi-actions-path", null));
        config.setXsiEventsPath(getString(root, "xsi-events-path", null));
        config.setOldXsiRoot(getString(root, "old-xsi-root", null));
        // A heartbeat that is missing or not a whole number, e.g. "30s", takes the default instead
        // of failing the load.
        config.setXsiChannelHeartbeat(getInt(root, "xsi-channel-heartbeat", UCConfigurationDefaults.XSI_CHANNEL_HEARTBEAT));
        // A present flag counts as true only for the text true in any letter case; "yes" or "1"
        // store false, not the default, because the default applies only when the element is
        // missing.
        config.setXsiTransferCallEnabled(getBoolean(root, "xsi-transfer-call-enabled",
                UCConfigurationDefaults.XSI_TRANSFER_CALL_ENABLED));
        config.setXsiConferenceCallEnabled(getBoolean(root, "xsi-conference-call-enabled",
                UCConfigurationDefaults.XSI_CONFERENCE_CALL_ENABLED));

        // SIP account and calls
        config.setSipUserName(getString(root, "sip-user", null));
        config.setSipPassword(getString(root, "sip-password", null));
        config.setDomain(getString(root, "sip-domain", null));
        config.setRealm(getString(root, "sip-realm", null));
        config.setPhoneNumber(getString(root, "phone-number", null));
        config.setVoicemailCenterNumber(getString(root, "voicemail-number", null));
        config.setConferenceServiceUri(getString(root, "conference-service-uri", null));
        config.setSipUserAgent(getString(root, "sip-user-agent", null));
        // The proxy is kept as one string for now because it also serves as the registrar's
        // fallback below.
        String proxy = getString(root, "sip-proxy", null);
        // Only a present proxy is split: "proxy:5060" gives host "proxy" and port 5060, while
        // "proxy" alone gives host "proxy" and port 0.
        if (proxy != null) {
            config.setProxyHost(getHost(proxy));
            config.setProxyPort(getPort(proxy));
        }
        // The registrar falls back to the proxy text, so with only sip-proxy present both host and
        // port pairs come out equal; with neither element present the register fields keep their
        // starting values.
        String registrar = getString(root, "sip-registrar", proxy);
        if (registrar != null) {
            config.setRegisterHost(getHost(registrar));
            config.setRegisterPort(getPort(registrar));
        }
        // Transport and transfer type take their defaults from UCConfiguration constants, not from
        // UCConfigurationDefaults.
        config.setConnectType(getString(root, "sip-transport", UCConfiguration.CONNECTYPE_UDP));
        config.setAudioEnabled(getBoolean(root, "audio-enabled", UCConfigurationDefaults.AUDIO_ENABLED));
        config.setVideoEnabled(getBoolean(root, "video-enabled", UCConfigurationDefaults.VIDEO_ENABLED));
        config.setCallsCircuitSwitchedEnabled(getBoolean(root, "calls-cs-enabled",
                UCConfigurationDefaults.CALLS_CS_ENABLED));
        config.setVoipModeEnabled(getBoolean(root, "voip-mode-enabled", UCConfigurationDefaults.VOIP_MODE_ENABLED));
        config.setVoipOverCellularState(getString(root, "voip-over-cellular",
                UCConfigurationDefaults.CELLULAR_DATA_VOIP_CALLS_STATE));
        config.setNetworkRestrictionsEnabled(getBoolean(root, "network-restrictions-enabled",
                UCConfigurationDefaults.NETWROK_RESTRICTIONS_ENABLED));
        // The network restriction lists store null when missing, while the flag above keeps its
        // own default.
        config.setNetworkRestrictionsSip(getString(root, "network-restrictions-sip", null));
        config.setNetworkRestrictionsXmpp(getString(root, "network-restrictions-xmpp", null));
        config.setConferenceEnabled(getBoolean(root, "conference-enabled", UCConfigurationDefaults.CONFERENCE_ENABLED));
        config.setTransferEnabled(getBoolean(root, "transfer-enabled", UCConfigurationDefaults.TRANSFER_ENABLED));
        config.setTransferType(getString(root, "transfer-type", UCConfiguration.TRANSFER_TYPE_FULL));
        config.setTransferToCircuitSwitchEnabled(getBoolean(root, "transfer-to-cs-enabled",
                UCConfigurationDefaults.TRANSFER_TO_CS_ENABLED));
        config.setCallParkEnabled(getBoolean(root, "call-park-enabled", UCConfigurationDefaults.CALL_PARK_ENABLED));
        config.setCallPullEnabled(getBoolean(root, "call-pull-enabled", UCConfigurationDefaults.CALL_PULL_ENABLED));
        config.setCallRecordingEnabled(getBoolean(root, "call-recording-enabled",
                UCConfigurationDefaults.CALL_RECORDING_ENABLED));
        config.setSecurityClassificationEnabled(getBoolean(root, "security-classification-enabled",
                UCConfigurationDefaults.SECURITY_CLASSIFICATION_ENABLED));
        config.setExtendedCallControlEnabled(getBoolean(root, "extended-call-control-enabled",
                UCConfigurationDefaults.EXTENDED_CALL_CONTROL_ENABLED));
        config.setExtendedCallControlWindowEnabled(getBoolean(root, "extended-call-control-window-enabled",
                UCConfigurationDefaults.EXTENDED_CALL_CONTROL_WINDOW_ENABLED));
        config.setExtendedCallControlDeploymentType(getString(root, "extended-call-control-deployment",
                UCConfigurationDefaults.EXTENDED_CALL_DEPLOYMENT_TYPE));
        // The device types default to an empty string, so after loading they are never null,
        // whether the element is present or not.
        config.setExtendedCallControlDeviceTypeIncomingCalls(getString(root, "sca-device-type-incoming", ""));
        config.setExtendedCallControlDeviceTypeOutgoingCalls(getString(root, "sca-device-type-outgoing", ""));
        config.setTestCallsEnabled(getBoolean(root, "test-calls-enabled", UCConfigurationDefaults.TEST_CALLS_ENABLED));
        config.setTestCallsAddRemoveVideoEnabled(getBoolean(root, "test-calls-add-remove-video-enabled",
                UCConfigurationDefaults.TEST_CALLS_ADD_REMOVE_VIDEO_ENABLED));
        // Every test-number element anywhere in the document becomes one entry, in document order
        // with duplicates kept; its trimmed text is the number and its language attribute the
        // language, which DOM returns as an empty string when the attribute is absent.
        NodeList testNumbers = root.getElementsByTagName("test-number");
        for (int i = 0; i < testNumbers.getLength(); i++) {
            // getElementsByTagName returns only elements, so the cast always holds.
            Element testNumber = (Element) testNumbers.item(i);
            config.addTestNumber(new TestNumber(testNumber.getTextContent().trim(), testNumber.getAttribute("language")));
        }

        // Emergency calls
        ArrayList<String> emergencyNumbers = getStrings(root, "emergency-number");
        if (!emergencyNumbers.isEmpty()) {
            config.setEmergencyNumbersArray(emergencyNumbers);
        }
        // The dial sequence and the warning dialog state store null when missing.
        config.setEmergencyDialSequence(getString(root, "emergency-dial-sequence", null));
        config.setShowWarningDialogState(getString(root, "emergency-dialog", null));
        config.setCheckDeviceEmergencyNumbers(getBoolean(root, "check-device-emergency-numbers",
                UCConfigurationDefaults.CHECK_DEVICE_EMERGENCY_NUMBERS));
        config.setUpdateEmergencyLocationEnabled(getBoolean(root, "update-emergency-location-enabled",
                UCConfigurationDefaults.IS_UPDATE_EMERGENCY_LOCATION_ENABLED));
        config.setUpdateEmergencyLocationURL(getString(root, "update-emergency-location-url", null));
        config.setEnableUpdateEmergencyLocationAtLogin(getBoolean(root, "update-emergency-location-at-login",
                UCConfigurationDefaults.ENABLE_UPDATE_EMERGENCY_LOCATION_AT_LOGIN));
        config.setUpdateEmergencyLocationRequired(getBoolean(root, "update-emergency-location-required",
                UCConfigurationDefaults.UPDATE_EMERGENCY_LOCATION_REQUIRED));
        config.setUpdateEmergencyLocationRecurring(getString(root, "update-emergency-location-recurring",
                UCConfigurationDefaults.UPDATE_EMERGENCY_LOCATION_RECURRING));
        // The verification timeout follows the getInt rule, so text such as "abc" or an
        // overflowing number leaves the default.
        config.setUpdateEmergencyLocationVerificationTimeout(getInt(root, "update-emergency-location-timeout",
                UCConfigurationDefaults.UPDATE_EMERGENCY_LOCATION_VERIFICATION_TIMEOUT));
        config.setUpdateLocationAtWill(getBoolean(root, "update-location-at-will",
                UCConfigurationDefaults.ENABLE_UPDATE_LOCATION_AT_WILL));
        // Dialing behavior has no default and stores null when missing.
        config.setDialingBehavior(getString(root, "dialing-behavior", null));
        config.setBasicAuthEnabled(getBoolean(root, "basic-auth-enabled", UCConfigurationDefaults.IS_BASIC_AUTH_ENABLED));

        // XMPP chat; the user name goes first, because the domain is checked against it
        config.setChatEnabled(getBoolean(root, "chat-enabled", UCConfigurationDefaults.CHAT_ENABLED));
        // Chat type is read as plain text and stored unchecked, with the named default only when
        // the element is missing.
        config.setChatType(getString(root, "chat-type", UCConfigurationDefaults.CHAT_TYPE));
        config.setXMPPUserName(getString(root, "xmpp-user", null));
        config.setXMPPPassword(getString(root, "xmpp-password", null));
        config.setXmppDomain(getString(root, "xmpp-domain", null));
        config.setXmppHost(getString(root, "xmpp-host", null));
        // The XMPP port falls back to its default both when missing and when its text is not a
        // whole number.
        config.setXmppRegisterPort(getInt(root, "xmpp-port", UCConfigurationDefaults.XMPP_REGISTER_PORT));
        // The resource defaults to an empty string rather than null.
        config.setResource(getString(root, "xmpp-resource", ""));
        config.setSrvAuthenticationEnabled(getBoolean(root, "xmpp-srv-enabled", UCConfigurationDefaults.XMPP_SRV_ENABLED));
        config.setSSLAuthenticationEnabled(getBoolean(root, "xmpp-ssl-enabled", UCConfigurationDefaults.XMPP_SSL_ENABLED));
        config.setSASLAuthenticationEnabled(getBoolean(root, "xmpp-sasl-enabled",
                UCConfigurationDefaults.XMPP_SASL_ENABLED));
        config.setSelfSignedCertificateEnabled(getBoolean(root, "self-signed-certificate-enabled",
                UCConfigurationDefaults.SELF_SIGNED_CERTIFICATE_ENABLED));
        config.setAutoSubscribeEnabled(getBoolean(root, "xmpp-auto-subscribe-enabled",
                UCConfigurationDefaults.XMPP_AUTO_SUBSCRIBE_ENABLED));
        // The keep-alive interval falls back to the literal 0, not a named default, both when
        // missing and when not a number.
        config.setKeepAliveInterval(getInt(root, "xmpp-keep-alive-interval", 0));
        config.setUseDomainForSSLValidation(getBoolean(root, "use-domain-for-ssl-validation",
                UCConfigurationDefaults.USE_DOMAIN_FOR_SSL_VALIDATION));
        config.setPresenceAggregationEnabled(getBoolean(root, "presence-aggregation-enabled",
                UCConfigurationDefaults.PRESENCE_AGGREGATION_ENABLED));
        config.setChatTypingNotificationsEnabled(getBoolean(root, "chat-typing-notifications-enabled",
                UCConfigurationDefaults.CHAT_TYPING_NOTIFCATIONS_ENABLED));
        config.setRoomsEnabled(getBoolean(root, "rooms-enabled", UCConfigurationDefaults.ROOMS_ENABLED));
        config.setProjectRoomsEnabled(getBoolean(root, "project-rooms-enabled",
                UCConfigurationDefaults.PROJECT_ROOMS_ENABLED));

        // Push notifications and message waiting
        config.setPNEnabled(getBoolean(root, "pn-enabled", UCConfigurationDefaults.PN_ENABLED));
        config.setPNforChatEnabled(getBoolean(root, "chat-pn-enabled", UCConfigurationDefaults.PN_FOR_CHAT_ENABLED));
        config.setMWIEnabled(getBoolean(root, "mwi-enabled", UCConfigurationDefaults.MWI_ENABLED));
        // The UMS strings default to empty strings, so none of them is null after loading.
        config.setUmsHttpDomainAddress(getString(root, "ums-domain", ""));
        config.setUmsHttpSRVName(getString(root, "ums-srv-name", ""));
        config.setUmsHttpHostUseSsl(getBoolean(root, "ums-use-ssl", UCConfigurationDefaults.UMS_HTTP_HOST_USE_SSL));
        config.setUmsHttpSslPeerVerifyName(getString(root, "ums-ssl-peer-verify-name", ""));

        // Call settings shown to the user
        config.setDoNotDisturbShown(getBoolean(root, "dnd-shown", UCConfigurationDefaults.DND_SHOWN));
        config.setCallForwardingAlwaysShown(getBoolean(root, "call-forwarding-always-shown",
                UCConfigurationDefaults.CALL_FORWARDING_ALWAYS_SHOWN));
        config.setCallForwardingBusyShown(getBoolean(root, "call-forwarding-busy-shown",
                UCConfigurationDefaults.CALL_FORWARDING_BUSY_SHOWN));
        config.setCallForwardingNoAnswerShown(getBoolean(root, "call-forwarding-no-answer-shown",
                UCConfigurationDefaults.CALL_FORWARDING_NO_ANSWER_SHOWN));
        config.setCallForwardingNotReachableShown(getBoolean(root, "call-forwarding-not-reachable-shown",
                UCConfigurationDefaults.CALL_FORWARDING_NOT_REACHABLE_SHOWN));
        config.setRemoteOfficeShown(getBoolean(root, "remote-office-shown", UCConfigurationDefaults.REMOTE_OFFICE_SHOWN));
        config.setCallingLineIdDeliveryBlockingShown(getBoolean(root, "clid-blocking-shown",
                UCConfigurationDefaults.CALLING_LINE_ID_DELIVERY_BLOCKING_SHOWN));
        config.setCallWaitingShown(getBoolean(root, "call-waiting-shown", UCConfigurationDefaults.CALL_WAITING_SHOWN));
        config.setPersonalAssistantShown(getBoolean(root, "personal-assistant-shown",
                UCConfigurationDefaults.PERSONAL_ASSISTANT_SHOWN));
        config.setSimultaneousRingPersonalShown(getBoolean(root, "sim-ring-shown",
                UCConfigurationDefaults.SIM_RING_PERSONAL_SHOWN));
        config.setBroadworksMobilityShown(getBoolean(root, "mobility-shown", UCConfigurationDefaults.BW_MOBILITY_SHOWN));
        config.setBroadworksAnywhereShown(getBoolean(root, "anywhere-shown", UCConfigurationDefaults.BW_ANYWHERE_SHOWN));
        config.setBroadworksMobilityPersonaManagementShown(getBoolean(root, "mobility-persona-management-shown",
                UCConfigurationDefaults.BW_MOBILITY_PERSONA_MANAGEMENT_MOBILE_SHOWN));
        config.setBroadworksAnywhereMandatory(getBoolean(root, "anywhere-mandatory",
                UCConfigurationDefaults.BW_ANYWHERE_MANDATORY));
        config.setConnectedLineIdentificationPresentationShown(getBoolean(root,
                "connected-line-identification-presentation-shown",
                UCConfigurationDefaults.CONNECTED_LINE_IDENTIFICATION_PRESENTATION_SHOWN));
        config.setConnectedLineIdentificationRestrictionShown(getBoolean(root,
                "connected-line-identification-restriction-shown",
                UCConfigurationDefaults.CONNECTED_LINE_IDENTIFICATION_RESTRICITION_SHOWN));
        config.setMyTelephoneNumberShown(getBoolean(root, "my-number-shown",
                UCConfigurationDefaults.MY_TELEPHONE_NUMBER_SHOWN));
        config.setMobileShown(getBoolean(root, "mobile-shown", UCConfigurationDefaults.MOBILE_SHOWN));
        config.setVoipShown(getBoolean(root, "voip-shown", UCConfigurationDefaults.VOIP_SHOWN));
        config.setCallBackShown(getBoolean(root, "call-back-shown", UCConfigurationDefaults.CALL_BACK_SHOWN));
        config.setCallThroughShown(getBoolean(root, "call-through-shown", UCConfigurationDefaults.CALL_THROUGH_SHOWN));
        config.setAlwaysAskShown(getBoolean(root, "always-ask-shown", UCConfigurationDefaults.ALWAYS_ASK_SHOWN));
        config.setDefaultCallTypeShown(getBoolean(root, "default-call-type-shown",
                UCConfigurationDefaults.DEFAULT_CALL_TYPE_SHOWN));
        // Call center support falls back to the literal false, so only an explicit true turns it
        // on.
        config.setCallCenterEnabled(getBoolean(root, "call-center-enabled", false));

        // Call logs and directories
        config.setCallLogsEnabled(getBoolean(root, "call-logs-enabled", UCConfigurationDefaults.CALL_LOGS_ENABLED));
        config.setEnhancedCallLogsEnabled(getBoolean(root, "enhanced-call-logs-enabled",
                UCConfigurationDefaults.ENHANCED_CALL_LOGS_ENABLED));
        // Retention days follow the getInt rule: missing or non-numeric text gives the default.
        config.setRetentionDays(getInt(root, "retention-days", UCConfigurationDefaults.DEFAULT_RETENTION_DAYS));
        config.setDirectoryIntegrationEnabled(getBoolean(root, "directory-enabled",
                UCConfigurationDefaults.DIRECTORY_INTEGRATION_ENABLED));
        config.setDirectorySearchEnabled(getBoolean(root, "directory-search-enabled",
                UCConfigurationDefaults.DIRECTORY_SEARCH_ENABLED));
        config.setXsiCacheEnabled(getBoolean(root, "directory-cache-enabled", UCConfigurationDefaults.XSI_CACHE_ENABLED));
        config.setEnterpriseSourceEnabled(getBoolean(root, "enterprise-directory-enabled",
                UCConfigurationDefaults.XSI_SOURCE_ENTERPRISE_ENABLED));
        config.setEnterpriseCommonSourceEnabled(getBoolean(root, "enterprise-common-directory-enabled",
                UCConfigurationDefaults.XSI_SOURCE_ENTERPRISE_COMMON_ENABLED));
        config.setGroupCommonSourceEnabled(getBoolean(root, "group-common-directory-enabled",
                UCConfigurationDefaults.XSI_SOURCE_GROUP_COMMON_ENABLED));
        config.setPersonalSourceEnabled(getBoolean(root, "personal-directory-enabled",
                UCConfigurationDefaults.XSI_SOURCE_PERSONAL_ENABLED));
        // Search delay and minimum search length also fall back to their defaults on missing or
        // non-numeric text, e.g. "2.5".
        config.setXsiSearchDelay(getInt(root, "directory-search-delay", UCConfigurationDefaults.XSI_SEARCH_DELAY));
        config.setXsiMininalSearchStringLength(getInt(root, "directory-min-search-length",
                UCConfigurationDefaults.XSI_MIN_SEARCH_STRING_LENGTH));

        // Names of contacts
        config.setShowDisplayOrder(getBoolean(root, "show-display-order", UCConfigurationDefaults.SHOW_DISPLAY_ORDER));
        // Display and sort order are stored as read, with their named defaults only when the
        // elements are missing.
        config.setDisplayOrder(getString(root, "display-order", UCConfigurationDefaults.DISPLAY_ORDER));
        config.setShowSortOrder(getBoolean(root, "show-sort-order", UCConfigurationDefaults.SHOW_SORT_ORDER));
        config.setSortOrder(getString(root, "sort-order", UCConfigurationDefaults.SORT_ORDER));
        config.setShowShortNames(getBoolean(root, "show-short-names", UCConfigurationDefaults.SHOW_SHORT_NAMES));
        config.setShortNames(getString(root, "short-names", UCConfigurationDefaults.SHORT_NAMES));
        config.setHiraganaNamesEnabled(getBoolean(root, "hiragana-names-enabled",
                UCConfigurationDefaults.ARE_HIRAGANA_NAMES_ENABLED));
        config.setContactCardSyncFrom(getString(root, "contact-card-sync-from",
                UCConfigurationDefaults.CONTACT_CARD_SYNC_FROM));

        // Rooms and conferences
        config.setMyRoomEnabled(getBoolean(root, "my-room-enabled", UCConfigurationDefaults.MY_ROOM_ENABLED));
        // The my-room strings take named defaults when missing; the guest client and
        // screen-sharing addresses below store null instead.
        config.setMyRoomType(getString(root, "my-room-type", UCConfigurationDefaults.MY_ROOM_TYPE));
        config.setMyRoomConferenceTitle(getString(root, "my-room-title", UCConfigurationDefaults.MY_ROOM_CONFERENCE_TITLE));
        config.setMyRoomDefaultBridge(getString(root, "my-room-bridge", UCConfigurationDefaults.MY_ROOM_BRIDGE));
        config.setMyRoomMediaType(getString(root, "my-room-media-type", UCConfigurationDefaults.MY_ROOM_MEDIA_TYPE));
        config.setAutodetectMyRoomConference(getBoolean(root, "my-room-autodetect",
                UCConfigurationDefaults.AUTODETECT_MY_ROOM_CONFERENCE));
        config.setGuestClientSupportEnabled(getBoolean(root, "guest-client-enabled",
                UCConfigurationDefaults.GUEST_CLIENT_ENABLED));
        config.setGuestClientUri(getString(root, "guest-client-uri", null));
        config.setGuestClientDomain(getString(root, "guest-client-domain", null));
        config.setScreenSharingEnabled(getBoolean(root, "screen-sharing-enabled",
                UCConfigurationDefaults.IS_SCREEN_SHARING_ENABLED));
        config.setScreenSharingAddress(getString(root, "screen-sharing-address", null));

        // Screens
        ArrayList<String> tabs = getStrings(root, "tab");
        if (!tabs.isEmpty()) {
            ArrayList<OrderedTab> orderedTabs = new ArrayList<OrderedTab>();
            for (String tab : tabs) {
                orderedTabs.add(new OrderedTab(tab));
            }
            config.setOrderedTabsList(orderedTabs);
        }
        // tab-on-login is applied only when the element is present; an empty element still sets an
        // empty name, because trimmed text is never null.
        String tabOnLogin = getString(root, "tab-on-login", null);
        if (tabOnLogin != null) {
            config.setTabSelectedOnLogin(tabOnLogin);
        }
        config.setWelcomeDialogEnabled(getBoolean(root, "welcome-dialog-enabled",
                UCConfigurationDefaults.WELCOME_DIALOG_ENABLED));
        config.setConfirmationDialogEnabled(getBoolean(root, "confirmation-dialog-enabled",
                UCConfigurationDefaults.CONFIRMATION_DIALOG_ENABLED));
        config.setConfirmationDialogRecurring(getBoolean(root, "confirmation-dialog-recurring",
                UCConfigurationDefaults.CONFIRMATION_DIALOG_RECURRING));
        config.setExternalLink(getString(root, "external-link", UCConfigurationDefaults.EXTERNAL_LINK));
        // The help address defaults to an empty string rather than null.
        config.setHelpUrl(getString(root, "help-url", ""));
        // A new object is built on every call; nothing is cached between loads.
        return config;
    }

    /** @return the host of a "host:port" or "host" address */
    private static String getHost(String address) {
        // The last colon splits host from port, e.g. "proxy:5060" gives "proxy", and an address
        // without a colon is returned whole.
        int colon = address.lastIndexOf(':');
        return colon == -1 ? address : address.substring(0, colon);
    }

    /** @return the port of a "host:port" address, or 0 when it names none */
    private static int getPort(String address) {
        // Any text after the last colon that is not a whole number gives 0: "proxy:" and
        // "proxy:abc" both yield 0, as does "proxy" without a colon.
        int colon = address.lastIndexOf(':');
        try {
            return colon == -1 ? 0 : Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** @return the trimmed text of the first element of the name, or defaultValue when there is none */
    private static String getString(Element root, String name, String defaultValue) {
        // The search covers all descendants in document order, so the first match wins wherever it
        // sits and later duplicates are ignored; text of nested elements is included, and
        // whitespace-only content becomes "", which is returned instead of the default.
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? defaultValue : nodes.item(0).getTextContent().trim();
    }

    /**
     * Collects the trimmed text of every element with the name in document order; the list is
     * empty, never null, when there is none, which is what the callers test.
     */
    private static ArrayList<String> getStrings(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent().trim());
        }
        return values;
    }

    /**
     * "TRUE" and "true" give true; any other present text, including an empty element, gives
     * false; only a missing element gives the default.
     */
    private static boolean getBoolean(Element root, String name, boolean defaultValue) {
        String value = getString(root, name, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * The text is already trimmed, so " 30 " gives 30, while "30.5", "", "abc" or a value beyond
     * the int range such as "9999999999" give the default instead of an exception.
     */
    private static int getInt(Element root, String name, int defaultValue) {
        String value = getString(root, name, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
