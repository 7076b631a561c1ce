/*
 * Builds the XML request bodies that change a user's XSI service settings, one public method per
 * service. Each method follows the same sequence: open starts the builder with the XML declaration
 * and root tag, element adds one child at a time, and close ends the root and returns the string.
 * Children whose value is null are left out, so a document carries only the settings that are set.
 * No whitespace or indentation is written. Text values are escaped, but element and root names are
 * written as given.
 */
package com.belrito.android.xsilibrary.writer;

import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.util.XMLHelper;

/**
 * Writes the XSI documents that change a service. A document holds only the elements to change;
 * the server keeps the others.
 */
public class XsiWriter {

    /**
     * Every document begins with this declaration, added by open.
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Root element name shared by the create and activate meet-me writers.
     */
    private static final String MEET_ME_CONFERENCE = "MeetMeConferenceConference";
    /**
     * Root element name shared by the three mobile identity writers.
     */
    private static final String MOBILITY_IDENTITY = XsiServiceName.BROAD_WORKS_MOBILITY_MOBILE_IDENTITY;

    /**
     * Writes a forward-style service (codes 200-206): its state, plus the number, rings and ring
     * splash the service has.
     */
    public String writeCallForwardServicesXml(int type, CallForwardData data) {
        // The type gives the root name for both open and close, so the start and end tags match.
        // Worked cases: type 200 writes active and ringSplash only; type 202 with number "123" and
        // 3 rings writes active, forwardToPhoneNumber and numberOfRings; type 206 writes active
        // only.
        StringBuilder sb = open(XsiServiceName.getNameForType(type));
        element(sb, "active", data.isActive());
        // Types 201 to 204 write the number as forwardToPhoneNumber; type 205 writes the same
        // getter as remoteOfficeNumber. A null number is left out here rather than relying on
        // element.
        if (type >= 201 && type <= 204 && data.getForwardNumber() != null) {
            element(sb, "forwardToPhoneNumber", data.getForwardNumber());
        }
        if (type == 205 && data.getForwardNumber() != null) {
            element(sb, "remoteOfficeNumber", data.getForwardNumber());
        }
        if (type == 200 || type == 201) {
            element(sb, "ringSplash", data.isRingSplashEnabled());
        }
        // Zero or a negative count is left out, so the server's ring count is unchanged.
        if (type == 202 && data.getNbRings() > 0) {
            element(sb, "numberOfRings", String.valueOf(data.getNbRings()));
        }
        return close(sb, XsiServiceName.getNameForType(type));
    }

    public String writeCallWaitingServicesXml(boolean active) {
        StringBuilder sb = open(XsiServiceName.CALL_WAITING);
        element(sb, "active", active);
        return close(sb, XsiServiceName.CALL_WAITING);
    }

    public String writeSimultaneousRingServicesXml(SimRingData data) {
        StringBuilder sb = open(XsiServiceName.SIM_RING_PERSONAL);
        element(sb, "active", data.isActive());
        // If getIncomingCalls returns null, element leaves out incomingCalls.
        element(sb, "incomingCalls", data.getIncomingCalls());
        // The wrapper is always written, so an empty list gives an empty simRingLocations element.
        // getLocations must not return null, or the loop throws NullPointerException.
        sb.append("<simRingLocations>");
        for (String address : data.getLocations()) {
            sb.append("<simRingLocation>");
            element(sb, "address", address);
            sb.append("</simRingLocation>");
        }
        sb.append("</simRingLocations>");
        return close(sb, XsiServiceName.SIM_RING_PERSONAL);
    }

    public String writeSequentialRingServicesXml(SequentialRingData data) {
        StringBuilder sb = open(XsiServiceName.SEQUENTIAL_RING);
        element(sb, "ringBaseLocationFirst", data.isRingBaseLocationFirst());
        // Always written, even when it is 0, unlike numberOfRings for forward type 202.
        element(sb, "baseLocationNumberOfRings", String.valueOf(data.getBaseLocationNumberOfRings()));
        // An empty location list still writes an empty locations wrapper.
        sb.append("<locations>");
        for (String address : data.getLocations()) {
            sb.append("<location>");
            element(sb, "address", address);
            sb.append("</location>");
        }
        sb.append("</locations>");
        return close(sb, XsiServiceName.SEQUENTIAL_RING);
    }

    public String writeBroadWorksAnywhereServicesXml(BroadWorksAnywhereData data) {
        StringBuilder sb = open(XsiServiceName.BROAD_WORKS_ANYWHERE);
        element(sb, "alertAllLocationsForClickToDialCalls", data.isAlertAllLocationsForClickToDialCalls());
        element(sb, "alertAllLocationsForGroupPagingCalls", data.isAlertAllLocationsForGroupPagingCalls());
        return close(sb, XsiServiceName.BROAD_WORKS_ANYWHERE);
    }

    /**
     * @param isNew true to add the location; an existing location is named by the request URL, so
     *            its number is not written
     */
    public String writeBroadWorksAnywhereLocServicesXml(BroadWorksAnywhereLocData location, boolean isNew) {
        StringBuilder sb = open("BroadWorksAnywhereLocation");
        if (isNew) {
            // Only an added location carries its number; any null field below is left out.
            element(sb, "phoneNumber", location.getTelephoneNumber());
        }
        element(sb, "description", location.getDescription());
        element(sb, "active", location.isActive());
        element(sb, "broadworksCallControl", location.hasCallControl());
        element(sb, "useDiversionInhibitor", location.useDiversionInhibitor());
        element(sb, "answerConfirmationRequired", location.hasAnswerConfirmation());
        return close(sb, "BroadWorksAnywhereLocation");
    }

    /**
     * @param isAboveR20 true to also write the alerting, diversion inhibitor, answer confirmation
     *            and call control settings, which servers before R20 do not have
     */
    public String writeBroadWorksMobilityServicesXml(BroadWorksMobilityData data, boolean isAboveR20) {
        StringBuilder sb = open(XsiServiceName.BROAD_WORKS_MOBILITY);
        element(sb, "active", data.isActive());
        element(sb, "phonesToRing", data.getPhonesToRing());
        element(sb, "mobilePhoneNumber", data.getMobilePhoneNumber());
        if (isAboveR20) {
            // Adds the five option elements after the basic mobility settings.
            writeMobilityOptions(sb, data);
        }
        return close(sb, XsiServiceName.BROAD_WORKS_MOBILITY);
    }

    /**
     * Writes the settings of the data's mobile identity.
     */
    public String writeBroadWorksMobilityServicesXmlV21(BroadWorksMobilityData data) {
        // Uses the mobile identity root, not the mobility root, and writes the same options as the
        // R20 mobility writer.
        StringBuilder sb = open(MOBILITY_IDENTITY);
        writeMobilityOptions(sb, data);
        BroadWorksMobileIdentity identity = data.getMobileIdentity();
        // Without a mobile identity, only the five options are written.
        if (identity != null) {
            element(sb, "enableAlerting", identity.isEnableAlerting());
            element(sb, "useMobilityCallingLineID", identity.isUseMobilityCallingLineID());
        }
        return close(sb, MOBILITY_IDENTITY);
    }

    public String writeBroadWorksMobilityCallingLineIdXml(boolean useMobilityCallingLineId) {
        StringBuilder sb = open(MOBILITY_IDENTITY);
        element(sb, "useMobilityCallingLineID", useMobilityCallingLineId);
        return close(sb, MOBILITY_IDENTITY);
    }

    public String writeBroadWorksMobilityAlertingXml(boolean enableAlerting) {
        StringBuilder sb = open(MOBILITY_IDENTITY);
        element(sb, "enableAlerting", enableAlerting);
        return close(sb, MOBILITY_IDENTITY);
    }

    public String writeVoiceMessagingServiceRequest(BroadWorksVoiceMailData data) {
        StringBuilder sb = open(XsiServiceName.VOICE_MESSAGING);
        element(sb, "active", data.isActive());
        element(sb, "alwaysRedirectToVoiceMail", data.isAlwaysRedirectToVoiceMail());
        element(sb, "busyRedirectToVoiceMail", data.isBusyRedirectToVoiceMail());
        element(sb, "noAnswerRedirectToVoiceMail", data.isNoAnswerRedirectToVoiceMail());
        return close(sb, XsiServiceName.VOICE_MESSAGING);
    }

    public String writeVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData data) {
        StringBuilder sb = open(XsiServiceName.GREETINGS);
        element(sb, "busyAnnouncementSelection", data.getBusyAnnouncementSelection());
        element(sb, "noAnswerAnnouncementSelection", data.getNoAnswerAnnouncementSelection());
        // The ring count is always written, while the two selections are left out when null.
        element(sb, "noAnswerNumberOfRings", String.valueOf(data.getNoAnswerNumberOfRings()));
        return close(sb, XsiServiceName.GREETINGS);
    }

    public String writeSecurityClassificationServiceXml(String overrideLevel) {
        StringBuilder sb = open(XsiServiceName.SECURITY_CLASSIFICATION);
        element(sb, "overrideLevel", overrideLevel);
        return close(sb, XsiServiceName.SECURITY_CLASSIFICATION);
    }

    /**
     * Writes the agent's state and whether the agent takes the calls of each queue.
     */
    public String writeCallCenterServicesXml(CallCenterData data) {
        StringBuilder sb = open("CallCenter");
        // A null state is left out, but the callCenters wrapper is always written.
        element(sb, "agentACDState", data.getAgentACDState());
        sb.append("<callCenters>");
        // One callCenterDetails element per queue, pairing the queue's service user id with the
        // agent's availability in it.
        for (CallCenterQueueData queue : data.getCallCenterQueues()) {
            sb.append("<callCenterDetails>");
            element(sb, "serviceUserId", queue.getServiceUserId());
            element(sb, "available", queue.isAvailable());
            sb.append("</callCenterDetails>");
        }
        sb.append("</callCenters>");
        return close(sb, "CallCenter");
    }

    public String writePersonalAssistantXml(PersonalAssistantData data) {
        StringBuilder sb = open("PersonalAssistant");
        element(sb, "presence", data.getPresence());
        element(sb, "enableTransferToAttendant", data.isTransferToAttendantEnabled());
        element(sb, "attendantNumber", data.getAttendantNumber());
        element(sb, "ringSplash", data.isRingSplash());
        element(sb, "enableExpirationTime", data.isExpirationTimeEnabled());
        // The expiration time is passed through as text, with no check of its format.
        element(sb, "expirationTime", data.getExpirationTime());
        return close(sb, "PersonalAssistant");
    }

    /**
     * @param startTime yyyy-MM-dd'T'HH:mm:ss
     */
    public String writeCreateMeetMeConferenceXml(String title, String startTime) {
        StringBuilder sb = open(MEET_ME_CONFERENCE);
        element(sb, "title", title);
        element(sb, "startTime", startTime);
        // Both meet-me writers always set active to true.
        element(sb, "active", true);
        return close(sb, MEET_ME_CONFERENCE);
    }

    /**
     * @param startTime yyyy-MM-dd'T'HH:mm:ss
     */
    public String writeActivateMeetMeConferenceXml(String startTime) {
        StringBuilder sb = open(MEET_ME_CONFERENCE);
        element(sb, "startTime", startTime);
        element(sb, "active", true);
        return close(sb, MEET_ME_CONFERENCE);
    }

    /**
     * Asks for a room that exists until its last participant leaves.
     */
    public String writeUVSInstantRoomXml() {
        StringBuilder sb = open(XsiServiceName.COLLABORATE_ROOM_INFO);
        // Both the element name and its value are constants; there are no inputs.
        element(sb, XsiServiceName.ROOM_TYPE, "Instant");
        return close(sb, XsiServiceName.COLLABORATE_ROOM_INFO);
    }

    public String writeUpdatePassword(String oldPassword, String newPassword) {
        StringBuilder sb = open("PortalPassword");
        // Both passwords are escaped like any other text, and a null one is left out.
        element(sb, "oldPassword", oldPassword);
        element(sb, "newPassword", newPassword);
        return close(sb, "PortalPassword");
    }

    /**
     * Shared by the R20 mobility writer and the V21 identity writer. The diversion inhibitor and
     * answer confirmation names differ from the ones the location writer uses.
     */
    private static void writeMobilityOptions(StringBuilder sb, BroadWorksMobilityData data) {
        element(sb, "alertClickToDialCalls", data.toAlertClickToDialCalls());
        element(sb, "alertGroupPagingCalls", data.toAlertGroupPagingCalls());
        element(sb, "enableDiversionInhibitor", data.toUseDiversionInhibitor());
        element(sb, "requireAnswerConfirmation", data.hasAnswerConfirmation());
        element(sb, "broadworksCallControl", data.hasCallControl());
    }

    private static StringBuilder open(String root) {
        // Returns a builder that already holds the declaration and the root start tag; close must
        // be called with the same root.
        return new StringBuilder(XML_HEADER).append('<').append(root).append('>');
    }

    private static String close(StringBuilder sb, String root) {
        // Ends the root element and produces the final string.
        return sb.append("</").append(root).append('>').toString();
    }

    /** Writes the element unless value is null. */
    private static void element(StringBuilder sb, String name, String value) {
        // Only the value is escaped; the name is written raw. For example, name "description" and
        // value "A&B" give <description>A&amp;B</description>.
        if (value != null) {
            sb.append('<').append(name).append('>').append(XMLHelper.escapeForXML(value))
                    .append("</").append(name).append('>');
        }
    }

    private static void element(StringBuilder sb, String name, boolean value) {
        // A boolean is written as the text "true" or "false", so it is never left out.
        element(sb, name, String.valueOf(value));
    }
}
