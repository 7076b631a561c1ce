package com.belrito.android.common.configuration;

/**
 * Constants for unified configuration elements used in all project configuration files.
 */
public interface UCConfigurationElements {

    /** Warn prompt on usage of mobile call signaling on cellular Data signaling. */
    public static final String TAG_ALWAYS_ASK = "always-ask";

    /** Call Back prompt for usage of call back feature on outgoing calls. */
    public static final String TAG_CALL_BACK = "call-back";

    /** Call Through prompt for usage of  call through feature on outgoing calls. */
    public static final String TAG_CALL_THROUGH = "call-through";

    /** The call signaling mode is set over Cellular Data. */
    public static final String TAG_MOBILE_CALL = "mobile-call";

    /** The call signaling mode is set over IP mode. */
    public static final String TAG_SIP_CALL = "sip-call";

    /** Universal Video Server conference service type. */
    public static final String UVS_CONFERENCE_TYPE = "UVS";

    /** Meet-me conference service type. */
    public static final String MEET_ME_CONFERENCE_TYPE = "Meet-me";

    /** Other conference service type. */
    public static final String OTHER_CONFERENCE_TYPE = "Other";

    /** SIP URI prefix, as specified in RFC 3261. */
    public static final String SIPURI_PREFIX = "sip:";
}
