package com.belrito.android.common.configuration;

/**
 * Default values for all configuration settings
 */
public interface UCConfigurationDefaults {
    /** Indicates if an Always ask prompt should be displayed */
    public static final boolean ALWAYS_ASK_SHOWN = true;

    /** Indicates if an call recording should be enabled or not */
    public static final boolean CALL_RECORDING_ENABLED = false;

    /** Indicates if Do Not Disturb should be shown */
    public static final boolean DND_SHOWN = true;

    /** Indicates if CLID Delivery and Blocking should be shown */
    public static final boolean CALLING_LINE_ID_DELIVERY_BLOCKING_SHOWN = true;

    /** Indicates if Connected Line Identification Presentation should be shown */
    public static final boolean CONNECTED_LINE_IDENTIFICATION_PRESENTATION_SHOWN = true;

    /**
     * Indicates if Connected Line Identification Restriction should be shown
     */
    public static final boolean CONNECTED_LINE_IDENTIFICATION_RESTRICITION_SHOWN = true;

    /** Indicates if Remote Office should be shown */
    public static final boolean REMOTE_OFFICE_SHOWN = true;

    /** Indicates if Call Back should be shown */
    public static final boolean CALL_BACK_SHOWN = true;

    /** Indicates if Call Through should be shown */
    public static final boolean CALL_THROUGH_SHOWN = true;

    /** Indicates if Mobile should be shown */
    public static final boolean MOBILE_SHOWN = true;

    /** Indicates if VOIP should be shown */
    public static final boolean VOIP_SHOWN = true;

    /** Indicates to show the VOIP mode in ongoing call screen */
    public static final boolean VOIP_MODE_ENABLED = false;

    /** Indicates if Mobility should be shown */
    public static final boolean BW_MOBILITY_SHOWN = true;

    /** Indicates if Mobility Call Control should be shown */
    public static final boolean BW_MOBILITY_CALL_CONTROL_SHOWN = true;

    /** Indicates if Mobility Anwer Confirmation should be shown */
    public static final boolean BW_MOBILITY_ANSWER_CONFIRMATION_SHOWN = true;

    /** Indicates if Mobility Diversion Inhibitor should be shown */
    public static final boolean BW_MOBILITY_DIVERSION_INHIBITOR_SHOWN = true;

    /** Indicates if Mobility Phones to Ring should be shown */
    public static final boolean BW_MOBILITY_PHONES_TO_RING_SHOWN = true;

    /** Indicates if Mobility Group Paging Calls should be shown */
    public static final boolean BW_MOBILITY_GROUP_PAGING_CALLS_SHOWN = true;

    /** Indicates if Mobility Click to Dial Calls should be shown */
    public static final boolean BW_MOBILITY_CLICK_TO_DIAL_CALLS_SHOWN = true;

    /** Indicates if Mobility Persona Management Mobile should be shown */
    public static final boolean BW_MOBILITY_PERSONA_MANAGEMENT_MOBILE_SHOWN = false;

    /** Indicates if BW Anywhere should be shown */
    public static final boolean BW_ANYWHERE_SHOWN = true;

    /** Indicates if BW Anywhere Description should be shown */
    public static final boolean BW_ANYWHERE_DESCRIPTION_SHOWN = true;

    /** Indicates if BW Anywhere Mandatory or not */
    public static final boolean BW_ANYWHERE_MANDATORY = false;

    /** Indicates if BW Anywhere Anwer Confirmation should be shown */
    public static final boolean BW_ANYWHERE_ANSWER_CONFIRMATION_SHOWN = true;

    /** Indicates if BW Anywhere Call Control should be shown */
    public static final boolean BW_ANYWHERE_CALL_CONTROL_SHOWN = true;

    /** Indicates if BW Anywhere Confirmation should be enabled */
    public static final boolean BW_ANYWHERE_CONFIRMATION_ENABLED = false;

    /** Indicates if BW Anywhere Call Control should be enabled or not */
    public static final boolean BW_ANYWHERE_CALL_CONTROL_ENABLED = false;

    /** Indicates if BW Anywhere Diversion Inhibitor should be shown */
    public static final boolean BW_ANYWHERE_DIVERSION_INHIBITOR_SHOWN = true;

    /** Indicates if BW Anywhere Diversion should be enabled */
    public static final boolean BW_ANYWHERE_DIVERSION_INHIBITOR_ENABLED = false;

    /** Indicates if My Telephone Number should be shown */
    public static final boolean MY_TELEPHONE_NUMBER_SHOWN = true;

    /** Indicates if SIM Ring Personal should be shown */
    public static final boolean SIM_RING_PERSONAL_SHOWN = true;

    /** Indicates if Personal Assistant should be shown */
    public static final boolean PERSONAL_ASSISTANT_SHOWN = false;

    /** Indicates if Call Waiting should be shown */
    public static final boolean CALL_WAITING_SHOWN = false;

    /** Indicates if Call Forwarding Always should be shown */
    public static final boolean CALL_FORWARDING_ALWAYS_SHOWN = true;

    /** Indicates if Call Forwarding Busy should be shown */
    public static final boolean CALL_FORWARDING_BUSY_SHOWN = true;

    /** Indicates if Call Forwarding Not Reachable should be shown */
    public static final boolean CALL_FORWARDING_NOT_REACHABLE_SHOWN = true;

    /** Indicates if Call Forwarding No Answer should be shown */
    public static final boolean CALL_FORWARDING_NO_ANSWER_SHOWN = true;

    /** Indicates if Confirmation dialog should be enabled */
    public static final boolean CONFIRMATION_DIALOG_ENABLED = false;

    /** Indicates if Confirmation dialog will appear recurringly */
    public static final boolean CONFIRMATION_DIALOG_RECURRING = false;

    /** Indicates if Welcome dialog should be enabled */
    public static final boolean WELCOME_DIALOG_ENABLED = false;

    /** Indicates if hiragana names view is enabled */
    public static final boolean ARE_HIRAGANA_NAMES_ENABLED = false;

    /** Indicates if chat is enabled */
    public static final boolean CHAT_ENABLED = true;

    /** Indicates if audio calls should be enabled */
    public static final boolean AUDIO_ENABLED = true;

    /** Indicates if video calls should be enabled */
    public static final boolean VIDEO_ENABLED = true;

    /** Indicates if CS calls should be enabled */
    public static final boolean CALLS_CS_ENABLED = true;

    /** Indicates if transfer should be enabled */
    public static final boolean TRANSFER_ENABLED = true;

    /** Default external link */
    public static final String EXTERNAL_LINK = "";

    /** Indicates if conference should be enabled */
    public static final boolean CONFERENCE_ENABLED = true;

    /** Indicates if transfer to CS should be enabled */
    public static final boolean TRANSFER_TO_CS_ENABLED = false;

    /** Indicates if adding calllog record for buddy should be enabled */
    public static final boolean ADD_CALL_LOG_TO_BUDDIES_ENABLED = false;

    /** Indicates if self-signed certificates should be enabled */
    public static final boolean SELF_SIGNED_CERTIFICATE_ENABLED = false;

    /** Indicates if network restrictions feature should be enabled */
    public static final boolean NETWROK_RESTRICTIONS_ENABLED = false;

    /** Indicates if the user should able to change the restrictions settings */
    public static final boolean NETWROK_RESTRICTIONS_EDITABLE = false;

    /**
     * Network restrictions level that indicates that there are no restrictions
     * for particular network
     */
    public static final int NETWORK_RESTRICTION_NONE = 1;

    /** Network restricitons for Wi-Fi network */
    public static final int NETWORK_RESTRICTION_WIFI = 2;

    /** Network restricitons for 3G network */
    public static final int NETWORK_RESTRICTION_3G = 3;

    /** Default network restriction value for SIP mode */
    public static final int NETWORK_RESTRICTIONS_SIP = NETWORK_RESTRICTION_NONE;

    /** Default network restriction value for XMPP chat mode */
    public static final int NETWORK_RESTRICTIONS_XMPP = NETWORK_RESTRICTION_NONE;

    /** Default chat type */
    public static final String CHAT_TYPE = "xmpp";

    /** Indicates if XMPP server SRV lookup is enabled */
    public static final boolean XMPP_SRV_ENABLED = true;

    /** Indicates if XMPP server SSL is enabled */
    public static final boolean XMPP_SSL_ENABLED = true;

    /** Indicates if XMPP server security level is enabled */
    public static final boolean XMPP_SECURITY_LEVEL_ENABLED = false;

    /** Indicates if XMPP server SASL is enabled */
    public static final boolean XMPP_SASL_ENABLED = true;

    /**
     * Indicates if auto subscription to the new contacts presence state should
     * be enabled
     */
    public static final boolean XMPP_AUTO_SUBSCRIBE_ENABLED = false;

    /** XMPP server port to register on */
    public static final int XMPP_REGISTER_PORT = 5222;

    /** Indicates if service discovery is enabled */
    public static final boolean DNS_ENABLED = false;

    /** Indicates if push notifications should be enabled */
    public static final boolean PN_ENABLED = false;

    /** Indicates if push notifications for chat should be enabled */
    public static final boolean PN_FOR_CHAT_ENABLED = false;

    /** Virtual or CS */
    public static final String EXTENDED_CALL_DEPLOYMENT_TYPE = "ott";

    /** Indicates if MMTEL should be enabled */
    public static final boolean MMTEL_ENABLED = false;

    /** Indicates if Security Classification is enabled */
    public static final boolean SECURITY_CLASSIFICATION_ENABLED = false;

    /** Indicates if the device emergency numbers should be checked */
    public static final boolean CHECK_DEVICE_EMERGENCY_NUMBERS = true;

    /** Indicates if Directory integration should be enabled */
    public static final boolean DIRECTORY_INTEGRATION_ENABLED = true;

    /** Indicates if Directory search should be enabled */
    public static final boolean DIRECTORY_SEARCH_ENABLED = true;

    /** Treats "Reject" key press in the Calls Notification as "Ignore" */
    public static final String IGNORE_REJECT = "ignore";

    /** Indicates default reject reason busy code */
    public static final int REJECT_REASON_BUSY_CODE = 1;

    /** Indicates default reject reason not available code */
    public static final int REJECT_REASON_NOT_AVAILABLE_CODE = 2;

    /** Indicates default ignore call code */
    public static final int REJECT_REASON_IGNORE_CODE = 0;

    /** Default reject reason code for XMPP */
    public static final String REJECT_REASON_BUSY = "busy";

    /** Reject With XSI mode configuration */
    public static final String REJECT_WITH_XSI_MODE = "decline_false";

    /** Xmpp chat recording */
    public static final boolean XMPP_CHAT_RECORDING_ENABLED = false;

    /** Enables MWI service (messages checkWaiting) */
    public static final boolean MWI_ENABLED = true;

    /** Enable TEST Calls */
    public static final boolean TEST_CALLS_ENABLED = false;

    /** Enable Add/Remove video on an ongoing call */
    public static final boolean TEST_CALLS_ADD_REMOVE_VIDEO_ENABLED = false;

    /**
     * Enable option of sorting order of contacts </br>
     * Possible values: </br>
     * first - sort by first name </br>
     * last - sort by last name
     */
    public static final String SORT_ORDER = "first";

    /**
     * Enable option of contact display name order </br>
     * Possible values: </br>
     * first - display first name </br>
     * last - display last name
     */
    public static final String DISPLAY_ORDER = "first";

    /** Enable option of short names for Broadworks Call Logs */
    public static final String SHORT_NAMES = "fullname";

    /** Enable option of preventing duplication */
    public static final boolean PREVENT_DUPLICATION_ENABLED = false;

    /** Enable to show if sort order is visible in About screen */
    public static final boolean SHOW_SORT_ORDER = false;

    /** Enable to show if display order is visible in About screen */
    public static final boolean SHOW_DISPLAY_ORDER = false;

    /** Enable to show if short names is visible in About screen */
    public static final boolean SHOW_SHORT_NAMES = false;

    /** Call Park */
    public static final boolean CALL_PARK_ENABLED = false;

    /** Indicates if Default call type should be shown */
    public static final boolean DEFAULT_CALL_TYPE_SHOWN = true;

    /** Enables Call Pull */
    public static final boolean CALL_PULL_ENABLED = true;

    /** Enables View Call Logs */
    public static final boolean CALL_LOGS_ENABLED = true;

    /** Indicates if updating the emergency location is enabled */
    public static final boolean IS_UPDATE_EMERGENCY_LOCATION_ENABLED = false;

    /** Cellular Call signaling default condition for Edge, 3G, 4G */
    public static final String CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_OFF = "always-off";

    /** Cellular Call signaling default condition for Edge, 3G, 4G */
    public static final String CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON = "always-on";

    /**
     * If "always-on" is not set, Warn user that using VoIP Call signaling on
     * cellular network might cause costs
     */
    public static final String CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON_WARN = "always-on-warn";

    /** Cellular Call signaling default condition for Edge, 3G, 4G */
    public static final String CELLULAR_DATA_VOIP_CALLS_STATE_USER_CONTROL = "user-control";

    /** Define the default value for Cellular */
    public static final String CELLULAR_DATA_VOIP_CALLS_STATE = CELLULAR_DATA_VOIP_CALLS_STATE_ALLWAYS_ON;

    /** Define the default number of days for retention */
    public static final int DEFAULT_RETENTION_DAYS = 7;

    /** Define the minimum number of days for retention */
    public static final int MINIMUM_RETENTION_DAYS = 1;

    /** Define the maximum number of days for retention */
    public static final int MAXIMUM_RETENTION_DAYS = 4000;

    /** Enable or disable XSI source for enterprise contacts */
    public static final boolean XSI_SOURCE_ENTERPRISE_ENABLED = true;

    /** Enable or disable XSI source for department and enterprise common contacts */
    public static final boolean XSI_SOURCE_ENTERPRISE_COMMON_ENABLED = false;

    /** Enable or disable XSI source for group contacts */
    public static final boolean XSI_SOURCE_GROUP_COMMON_ENABLED = false;

    /** Enable or disable XSI source for personal contacts */
    public static final boolean XSI_SOURCE_PERSONAL_ENABLED = false;

    /** Enable or disable XSI support for conference calls */
    public static final boolean XSI_CONFERENCE_CALL_ENABLED = false;

    /** Enable or disable XSI support for call transfer (consult/blind/search)  */
    public static final boolean XSI_TRANSFER_CALL_ENABLED = false;

    /** Xsi event channel heartbeat value in milliseconds */
    public static final int XSI_CHANNEL_HEARTBEAT = 10000;

    /** Enable or disable XSI source cache for enterprise contacts */
    public static final boolean XSI_CACHE_ENABLED = false;

    /** Minimum value for XSI search with autocomplete option. */
    public static final int XSI_MIN_SEARCH_STRING_LENGTH = 3;

    /** Waiting time before actual XSI search with autocomplete option. */
    public static final int XSI_SEARCH_DELAY = 1500;

    /** Contact card sync from */
    public static final String CONTACT_CARD_SYNC_FROM = "automatic";

    /** Contact name format enabled/disabled */
    public static final String CONTACT_NAME_FORMAT_FULLNAME = "fullname";

    /** Contact name format given-name-first */
    public static final String CONTACT_NAME_FORMAT_FIRSTONLY = "firstonly";
    
    /** Contact name format given-name-with-last-name-initial */
    public static final String CONTACT_NAME_FORMAT_FIRSTINIT = "firstinit";
    
    /** Contact name format last-name-first */
    public static final String CONTACT_NAME_FORMAT_LASTONLY = "lastonly";
    
    /** Contact name format last-name-with-given-name-initial */
    public static final String CONTACT_NAME_FORMAT_LASTINIT = "lastinit";

    /** Contact order first */
    public static final String CONTACT_ORDER_FIRST = "first";
    
    /** Contact order last */
    public static final String CONTACT_ORDER_LAST = "last";

    /** Indicates if presence rules feature should be enabled */
    public static final boolean PRESENCE_RULES_ENABLED = false;

    /** Indicates if rooms feature should be enabled. */
    public static final boolean ROOMS_ENABLED = true;

    /** Indicates if presence aggregation feature should be enabled */
    public static final boolean PRESENCE_AGGREGATION_ENABLED = false;

    /** Defines the maximum number of rooms in the chat screen tab history */
    public static final int ROOM_HISTORY_SIZE = 10;

    /** Indicates if the chat feature should notify correspondents in real time about user typing */
    public static final boolean CHAT_TYPING_NOTIFCATIONS_ENABLED = false;
    
    /** Indicates if the personal room feature should be displayed and accessed */
    public static final boolean MY_ROOM_ENABLED = true;

    /** Indicates if rcs tel uris should be shown */
    public static final boolean RCS_TEL_URI_ENABLED = false;

    /** Default type of bridge to be used for a Conference request in a UC chat/call. */
    public static final String MY_ROOM_TYPE = "meetme";

    /** Default bridge used for the personal room. */
    public static final String MY_ROOM_BRIDGE = "";

    /** In the case the client selects automatically the bridge then a conference title alias should be added. */
    public static final String MY_ROOM_CONFERENCE_TITLE = "MyRoom";

    /** The desired media type of conference */
    public static final String MY_ROOM_MEDIA_TYPE = "audio";

    /** Disables/Enables the detection of urls linking to conferences. */
    public static final boolean AUTODETECT_MY_ROOM_CONFERENCE = false;

    /** Enable/disable project rooms feature */
    public static final boolean PROJECT_ROOMS_ENABLED = false;

    /** Indicates if project rooms can be created */
    public static final boolean CREATE_PROJECT_ROOMS = true;

    /** Defines the period of refresh of the user location in milliseconds */
    public static final int GPS_LOCATION_UPDATE_INTERVAL = 120000;

    /** Indicates if ums should use SSL or not */
    public static final boolean UMS_HTTP_HOST_USE_SSL = true;

    /** Indicates if the client should check the vCard every X days. A value of 0 forces the vcard to be updated at every login */
    public static final long VCARD_UPDATE_INTERVAL = 0;

    /** Indicates whether domain should be used when validating server certificate or not */
    public static final boolean USE_DOMAIN_FOR_SSL_VALIDATION = false;

    /** Indicates if group id settings should be enabled */
    public static final boolean IS_GROUP_ID_ENABLED = false;

    /** Indicates if contact title settings should be enabled */
    public static final boolean IS_CONTACT_TITLE_ENABLED = false;

    /** Indicates if contact department settings should be enabled */
    public static final boolean IS_CONTACT_DEPARTMENT_ENABLED = false;

    /** Indicates if PANI is enabled */
    public static final boolean PANI_ENABLED = false;

    /** Enables updating the emergency location at login */
    public static final boolean ENABLE_UPDATE_EMERGENCY_LOCATION_AT_LOGIN = false;

    /** Enables user's ability to update their emergency address at any time */
    public static final boolean ENABLE_UPDATE_LOCATION_AT_WILL = false;

    /** Indicates if updating the emergency location is required */
    public static final boolean UPDATE_EMERGENCY_LOCATION_REQUIRED = false;

    /** Specifies if the update emergency location modal should be presented at every application startup */
    public static final String UPDATE_EMERGENCY_LOCATION_RECURRING = "always";

    /** Timeout in seconds within which the verification of the location update should be performed and confirmed */
    public static final int UPDATE_EMERGENCY_LOCATION_VERIFICATION_TIMEOUT = 15 * 60;

    /** Enables general call control for CS/OTT */
    public static final boolean EXTENDED_CALL_CONTROL_ENABLED = true;

    /** Enables call control window/popup in Calls view */
    public static final boolean EXTENDED_CALL_CONTROL_WINDOW_ENABLED = false;

    /** Indicates if screen sharing is enabled */
    public static final boolean IS_SCREEN_SHARING_ENABLED = false;

    /** Indicates if call logs should be enhanced or not */
    public static final boolean ENHANCED_CALL_LOGS_ENABLED = false;

    /**
     * Feature not enabled by entitlements and only usable with Test Servers for basic authentication purposes
     * This is weak authentication and not recommended for real-life usage!
     */
    public static final boolean IS_BASIC_AUTH_ENABLED = false;

    /** Enable guest client */
    public static final boolean GUEST_CLIENT_ENABLED = false;

    /** Auto accept guest client */
    public static final boolean GUEST_CLIENT_AUTOACCEPT_ENABLED = false;
}
