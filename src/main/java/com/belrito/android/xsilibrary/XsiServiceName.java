/*
 * Gathers the string names used for XSI service and resource paths, plus two lookups between them
 * and numeric service codes. featureNames maps readable feature titles to codes, and
 * getServiceCode reads it. getNameForType maps a code back to a service constant. The two
 * directions do not cover the same codes: 207–213 and 216–219 appear only in the map, while 220
 * and 221 appear only in the switch.
 */
package com.belrito.android.xsilibrary;

import java.util.HashMap;

public class XsiServiceName {
    /**
     * Same text that getNameForType returns for any code it does not list.
     */
    public final static String UNKNOWN     = "Unknown";
	public final static String DO_NOT_DISTURB                       = "DoNotDisturb";
	public final static String REMOTE_OFFICE                        = "RemoteOffice";
	public final static String SIM_RING_PERSONAL                    = "SimultaneousRingPersonal";
	public final static String VOICE_MESSAGING                      = "VoiceMessaging";
	public final static String CALLING_LINE_ID_DELIVERY_BLOCKING    = "CallingLineIDDeliveryBlocking";
	public final static String BROAD_WORKS_ANYWHERE                 = "BroadWorksAnywhere";
	public final static String BROAD_WORKS_MOBILITY                 = "BroadWorksMobility";
	public final static String BROAD_WORKS_MOBILITY_MOBILE_IDENTITY = "BroadWorksMobilityMobileIdentity";
	public final static String CALL_FORWARDING_ALWAYS               = "CallForwardingAlways";
	public final static String CALL_FORWARDING_NO_ANSWER            = "CallForwardingNoAnswer";
	public final static String CALL_FORWARDING_BUSY                 = "CallForwardingBusy";
	public final static String CALL_FORWARDING_NOT_REACHABLE        = "CallForwardingNotReachable";
	public final static String THIRD_PARTY_VOICE_MAIL_SUPPORT       = "ThirdpartyVoiceMailSupport";
	public final static String CALL_RECORDING                       = "CallRecording";
	public final static String PERSONAL_ASSISTANT                   = "personalassistant";
	public final static String CALL_WAITING                         = "CallWaiting";
	public final static String SEQUENTIAL_RING                      = "SequentialRing";
	public final static String SECURITY_CLASSIFICATION              = "SecurityClassification";
	public final static String COLLABORATE                          = "Collaborate";
	/**
	 * Differs from COLLABORATE only in letter case, so the two are distinct under case-sensitive
	 * comparison.
	 */
	public final static String BROAD_WORKS_COLLABORATE              = "collaborate";
	public final static String BROAD_WORKS_COLLABORATE_ROOM         = "collaborate/room";
	public final static String COLLABORATE_ROOM_INFO                = "CollaborateRoomInfo";
	public final static String BROAD_WORKS_MOBILE_IDENTITY          = "mobileIdentity";
	public final static String MAX_PARTICIPANTS                     = "maxParticipants";
	public final static String CALL_CENTER                          = "callcenter";

	public final static String J_LOGOUT = "j_logout";

	public final static String GREETINGS                     = "Greetings";
	public final static String FAC                           = "FAC";
	public final static String RETRIEVE_ALL_CALLS            = "Calls";

	public final static String ROOMS     = "rooms";
	public final static String ROOM      = "room";
	public final static String ROOM_ID   = "roomId";
	public final static String ROOM_NAME = "name";
	public final static String ROOM_TYPE = "roomType";


	public final static String BRIDGE_INFO    = "bridgeInfo";
	public final static String BRIDGE_ID      = "bridgeID";
	public final static String BRIDGE_ADDRESS = "phonenumber";
	public final static String BRIDGE_EXTENSION = "extension";


	public final static String VOICE_MESSAGES          = "VoiceMessagingMessages";
	public final static String VOICE_MESSAGE           = "VoiceMessage";

	public final static String VERSIONS                = "Versions";
	public final static String CALL_DETAILS            = "Call";

	public final static String MEET_ME_CONFERENCE      = "meetmeconference";
	public final static String PORTAL = "Portal";

    /**
     * Contains a slash, so it is a relative path rather than a single segment name.
     */
    public final static String PENDING_VOICE_MESSAGES = "calls/MessageSummary";

	/**
	 * Filled by an instance initializer of an anonymous HashMap subclass; the serialVersionUID is
	 * present because HashMap is Serializable. Codes are not unique: the three call-center titles
	 * all map to 216.
	 */
	final static HashMap<String, Integer> featureNames = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 2759054726481952459L;
		{
			put("Do Not Disturb", 200);
			put("Call Forwarding Always", 201);
			put("Call Forwarding No Answer", 202);
			put("Call Forwarding Busy", 203);
			put("Call Forwarding Not Reachable", 204);
			put("Remote Office", 205);
			put("Calling Line ID Delivery Blocking", 206);
			put("BroadWorks Anywhere", 207);
			put("BroadWorks Mobility", 208);
			put("Simultaneous Ring Personal", 211);
			put("Call Waiting", 212);
			put("Sequential Ring", 213);
			put("Voice Messaging User", 214);
			put("Third-Party Voice Mail Support", 215);
			put("Call Center - Basic", 216);
			put("Call Center - Standard", 216);
			put("Call Center - Premium", 216);
			put("Basic Call Logs", 217);
			put("Enhanced Call Logs", 218);
			put("Call Recording", 219);
			put("Client License 19", 210);
			put("Personal Assistant", 222);
		}
	};

	/**
	 * Example: 201 gives CallForwardingAlways, 220 gives Greetings, and 207 has no case, so it
	 * yields Unknown even though featureNames holds a title for 207.
	 */
	public static String getNameForType (int type) {

		String result = "Unknown";
		switch (type) {

			case 200:
				result = DO_NOT_DISTURB;
				break;
			case 201:
				result = CALL_FORWARDING_ALWAYS;
				break;
			case 202:
				result = CALL_FORWARDING_NO_ANSWER;
				break;
			case 203:
				result = CALL_FORWARDING_BUSY;
				break;
			case 204:
				result = CALL_FORWARDING_NOT_REACHABLE;
				break;
			case 205:
				result = REMOTE_OFFICE;
				break;
			case 206:
				result = CALLING_LINE_ID_DELIVERY_BLOCKING;
				break;
			case 214:
				result = VOICE_MESSAGING;
				break;
			case 220:
				result = GREETINGS;
				break;
			case 221:
				result = VOICE_MESSAGES;
				break;
			case 215:
				result = THIRD_PARTY_VOICE_MAIL_SUPPORT;
				break;
			case 222:
				result = PERSONAL_ASSISTANT;
				break;
		}

		return result;
	}

	/**
	 * Needs an exact, case-sensitive title; an unknown title returns null, not a default, so
	 * unboxing the result unchecked throws.
	 */
	public static Integer getServiceCode (String name) {
		return featureNames.get(name);
	}
}
