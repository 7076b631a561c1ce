/*
 * Turns the text of each XSI answer into the library's value objects. Every public method reads
 * the whole Reader into a string, parses it with a namespace-aware DOM builder, then pulls out
 * fields through getElement, getText, getBoolean and getInt. A missing element becomes null text,
 * false, or a number the caller chooses, so a partial document still yields an object. Only a null
 * or failing reader, or text that is not XML, raises an exception, and checkXsiResponse alone
 * turns server error documents into XsiRequestException. All fields are static constants, so no
 * state is kept between calls.
 */
package com.belrito.android.xsilibrary.parser;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallInfoData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.CallsCallData;
import com.belrito.android.xsilibrary.core.CallsCallDetailsData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.PersonalAssistantData;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XSI documents of the server into the library's data classes. Elements are found by
 * their local name anywhere below the element read, so namespaces and wrapping elements do not
 * matter. A null reader means the server sent no body, which is reported as a network problem.
 */
public class XsiParser {

    /**
     * Local name of the root of a server error document.
     */
    private static final String ERROR_INFO = "ErrorInfo";
    /**
     * Local name of the root that marks every call log read from the document as enhanced.
     */
    private static final String ENHANCED_CALL_LOGS = "EnhancedCallLogs";

    /** Time formats of XSI documents, with and without milliseconds. */
    private static final String[] TIME_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    /**
     * Checks the answer to a change request, or the body of an error answer: an ErrorInfo
     * document raises an XsiRequestException with its summary. An empty body or any other
     * document passes; a body that is not XML raises an XsiException.
     */
    public void checkXsiResponse(Reader reader) throws XsiException {
        // Reading the body raises NetworkProblemException for a null reader, so a missing body is
        // never taken as success.
        String body = readAll(reader);
        // A body of only whitespace counts as empty, so a success answer with no content passes
        // without being parsed.
        if (body.trim().length() == 0) {
            return;
        }
        Element root = parseDocument(body);
        // Only the root is checked; an ErrorInfo nested inside another document does not raise.
        if (ERROR_INFO.equals(localName(root))) {
            String summary = getText(root, "summaryEnglish");
            // An empty or missing summaryEnglish falls back to summary, which may itself be null
            // and then becomes the exception's message.
            throw new XsiRequestException(TextUtils.isEmpty(summary) ? getText(root, "summary") : summary);
        }
    }

    /**
     * Keeps every service name in document order, including names XsiServiceName does not map. A
     * service with no name element is skipped entirely.
     */
    public CallSettingsData parseServicesXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        CallSettingsData data = new CallSettingsData();
        ArrayList<String> serviceNames = new ArrayList<String>();
        for (Element service : getElements(root, "service")) {
            String name = getText(service, "name");
            if (name != null) {
                serviceNames.add(name);
                // A null code means the name has no mapping, so no feature flag is set for it,
                // though the name is still listed.
                Integer code = XsiServiceName.getServiceCode(name);
                if (code != null) {
                    data.setFeatureSupported(code, true);
                }
            }
        }
        data.setServiceNames(serviceNames);
        return data;
    }

    /**
     * Reads any forward-style service (codes 200-206). The number is the forward number or, for
     * remote office, the remote office number; services without rings give -1.
     */
    public CallForwardData parseCallForwardServicesXmlResponse(Reader reader, int type) throws XsiException {
        Element root = parseDocument(reader);
        // Only type 205 changes the element read; any other code, even one outside 200-206, reads
        // forwardToPhoneNumber, and a missing element gives a null number.
        String number = getText(root, type == 205 ? "remoteOfficeNumber" : "forwardToPhoneNumber");
        // A numberOfRings that is missing or not a whole number also gives -1; missing flags give
        // false.
        return new CallForwardData(getBoolean(root, "active"), number, getBoolean(root, "ringSplash"),
                getInt(root, "numberOfRings", -1));
    }

    /**
     * @param type the service code of the document read; each of these services tells its state
     *            in the same "active" element
     */
    public boolean parseBroadWorksEnabledServicesXmlResponse(Reader reader, int type) throws XsiException {
        // A missing active element, or any text other than true in some letter case, gives false.
        return getBoolean(parseDocument(reader), "active");
    }

    public boolean parseCallWaitingServicesXmlResponse(Reader reader) throws XsiException {
        // False when the active element is missing.
        return getBoolean(parseDocument(reader), "active");
    }

    /** @return never, always, always-pause-resume, on-demand or on-demand-user-start */
    public String parseCallRecordingServicesXmlResponse(Reader reader) throws XsiException {
        // Null when the recordingMode element is missing.
        return getText(parseDocument(reader), "recordingMode");
    }

    /** @return the IMRN number to dial for the call */
    public String parseCallSessionXmlResponse(Reader reader) throws XsiException {
        return getText(parseDocument(reader), "imrn");
    }

    public String parseXSILoginToken(Reader reader) throws XsiException {
        // Trimmed token text, or null when the document has no token element.
        return getText(parseDocument(reader), "token");
    }

    /** @return the name of the call center queue */
    public String parseCallCenterProfile(Reader reader) throws XsiException {
        // getElement checks direct children first, so a name on the root wins over any deeper name
        // element.
        return getText(parseDocument(reader), "name");
    }

    public BroadWorksVersion parseVersion(Reader reader) throws XsiException {
        // The raw version text, possibly null, goes straight to BroadWorksVersion.
        return new BroadWorksVersion(getText(parseDocument(reader), "version"));
    }

    public ArrayList<AccessDevice> parseDeviceXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<AccessDevice> devices = new ArrayList<AccessDevice>();
        // One AccessDevice for each accessDevice element at any depth, in document order; missing
        // fields stay null.
        for (Element device : getElements(root, "accessDevice")) {
            devices.add(new AccessDevice(getText(device, "deviceType"), getText(device, "deviceTypeUrl"),
                    getText(device, "deviceLinePort"), getText(device, "endpointType"),
                    getText(device, "userName"), getText(device, "password")));
        }
        return devices;
    }

    public UserProfileData parseProfileXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        Element serviceProvider = getElement(root, "serviceProvider");
        // isEnterprise is read from an attribute of serviceProvider, while the text of the same
        // element gives the provider's name; without the element the flag is false and the name
        // null.
        boolean isEnterprise = serviceProvider != null
                && Boolean.parseBoolean(serviceProvider.getAttribute("isEnterprise"));
        return new UserProfileData(getText(root, "firstName"), getText(root, "lastName"), getText(root, "number"),
                getText(root, "countryCode"), getText(root, "nationalPrefix"), getText(root, "groupId"),
                getText(root, "serviceProvider"), isEnterprise);
    }

    /**
     * Reads one page of a directory into contacts.
     *
     * @return the number of records that match the search on every page
     */
    public int parseSubDirTotalXmlResponse(Reader reader, ArrayList<ContactInfo> contacts, SubDirectoryTypes type)
            throws XsiException {
        Element root = parseDocument(reader);
        // Enterprise pages use the full directoryDetails reader; the other three types fill only
        // name and number.
        if (type == SubDirectoryTypes.ENTERPRISE) {
            readEnterpriseContacts(root, contacts);
        } else {
            // Personal directories list entry elements, and both common directories use
            // commonPhoneEntry.
            String entryName = type == SubDirectoryTypes.PERSONAL ? "entry" : "commonPhoneEntry";
            for (Element entry : getElements(root, entryName)) {
                ContactInfo contact = new ContactInfo();
                contact.setDisplayName(getText(entry, "name"));
                contact.setNumber(getText(entry, "number"));
                // Contacts are appended to the caller's list and never cleared, so pages read in
                // turn build up in one list.
                contacts.add(contact);
            }
        }
        // Without totalAvailableRecords the total is the list size after appending, which counts
        // contacts already held: for example, 50 held plus 20 read with no total gives 70.
        return getInt(root, "totalAvailableRecords", contacts.size());
    }

    /**
     * Reads an enterprise directory page into contacts.
     *
     * @return the number of records that match the search on every page
     */
    public int parseDirTotalXmlResponse(Reader reader, ArrayList<ContactInfo> contacts) throws XsiException {
        // Behaves exactly like the sub-directory reader for ENTERPRISE, so it also appends and
        // falls back to the list size.
        return parseSubDirTotalXmlResponse(reader, contacts, SubDirectoryTypes.ENTERPRISE);
    }

    public void parseContactInfoResponse(Reader reader, ArrayList<ContactInfo> contacts) throws XsiException {
        // Appends like the directory readers but returns no total.
        readEnterpriseContacts(parseDocument(reader), contacts);
    }

    /**
     * Reads the basic or the enhanced call logs. The entries of an EnhancedCallLogs document are
     * marked enhanced.
     *
     * @param ctx not read
     */
    public CallLogData parseCallLogXmlResponse(Reader reader, Context ctx) throws XsiException {
        Element root = parseDocument(reader);
        // The local name of the root alone decides enhancement, and it applies to all three lists.
        boolean isEnhanced = ENHANCED_CALL_LOGS.equals(localName(root));
        CallLogData data = new CallLogData();
        // A kind with no element of its name adds nothing to its list.
        readCallLogs(root, "placed", CallLogInfo.PLACED, isEnhanced, data.getPlacedCallLogs());
        readCallLogs(root, "received", CallLogInfo.RECEIVED, isEnhanced, data.getReceivedCallLogs());
        readCallLogs(root, "missed", CallLogInfo.MISSED, isEnhanced, data.getMissedCallLogs());
        return data;
    }

    /**
     * @return the counts of new and old, normal and urgent voice messages under the keys newVM,
     *         oldVM, newUrgentVM and oldUrgentVM
     */
    public HashMap<String, String> parsePendingVoiceMessagesRequest(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        HashMap<String, String> counts = new HashMap<String, String>();
        // Missing or non-numeric counts become 0 before being turned into strings, so all four
        // keys are always present.
        counts.put("newVM", String.valueOf(getInt(root, "newMessages", 0)));
        counts.put("oldVM", String.valueOf(getInt(root, "oldMessages", 0)));
        counts.put("newUrgentVM", String.valueOf(getInt(root, "newUrgentMessages", 0)));
        counts.put("oldUrgentVM", String.valueOf(getInt(root, "oldUrgentMessages", 0)));
        return counts;
    }

    public ArrayList<CallLogInfo> parseVoiceMessagesRequest(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<CallLogInfo> messages = new ArrayList<CallLogInfo>();
        for (Element info : getElements(root, "messageInfo")) {
            CallLogInfo message = new CallLogInfo();
            // Only a mediaType of video, in any letter case, makes a video message; any other
            // type, even a missing one, is audio.
            message.setType("video".equalsIgnoreCase(getText(info, "mediaType")) ? CallLogInfo.MESSAGE_VIDEO
                    : CallLogInfo.MESSAGE_AUDIO);
            message.setId(getText(info, "messageId"));
            message.setName(getText(info, "name"));
            message.setNumber(getText(info, "address"));
            // A missing or unreadable time becomes the epoch rather than null.
            message.setTime(parseTime(getText(info, "time")));
            message.setRead(getBoolean(info, "read"));
            // A missing or non-numeric duration gives 0.
            message.setVmDuration(getInt(info, "duration", 0));
            messages.add(message);
        }
        return messages;
    }

    /** @return the recorded message, decoded from its Base64 content */
    public byte[] parseMessageDataRequest(Reader reader) throws XsiException {
        String content = getText(parseDocument(reader), "content");
        // A missing content element gives an empty array rather than null; malformed Base64 comes
        // out as the IllegalArgumentException of Base64.decode.
        return content == null ? new byte[0] : Base64.decode(content, Base64.DEFAULT);
    }

    /**
     * Reads the mobility service, or with isV21 one mobile identity of it. The number is the
     * service's mobile phone number, or the identity's mobile number; an identity document also
     * gives the identity itself.
     */
    public BroadWorksMobilityData parseBroadWorksMobilityServicesXmlResponse(Reader reader, boolean isV21)
            throws XsiException {
        Element root = parseDocument(reader);
        BroadWorksMobilityData data = new BroadWorksMobilityData();
        // Each flag below is false when its element is missing.
        data.setActive(getBoolean(root, "active"));
        data.setPhonesToRing(getText(root, "phonesToRing"));
        data.setToAlertClickToDialCalls(getBoolean(root, "alertClickToDialCalls"));
        data.setToAlertGroupPagingCalls(getBoolean(root, "alertGroupPagingCalls"));
        data.setToUseDiversionInhibitor(getBoolean(root, "enableDiversionInhibitor"));
        data.setHasAnswerConfirmation(getBoolean(root, "requireAnswerConfirmation"));
        data.setHasCallControl(getBoolean(root, "broadworksCallControl"));
        // Version 21 documents name the number mobileNumber and may carry an identity; older ones
        // use mobilePhoneNumber.
        if (isV21) {
            data.setMobilePhoneNumber(getText(root, "mobileNumber"));
            // The identity is built only when identityUri exists, so otherwise it stays unset; it
            // is read from the root, sharing the root's mobileNumber.
            if (getElement(root, "identityUri") != null) {
                data.setMobileIdentity(readMobileIdentity(root));
            }
        } else {
            data.setMobilePhoneNumber(getText(root, "mobilePhoneNumber"));
        }
        return data;
    }

    public ArrayList<BroadWorksMobileIdentity> parseBroadWorksMobileIdentities(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<BroadWorksMobileIdentity> identities = new ArrayList<BroadWorksMobileIdentity>();
        // Each identity element is read on its own, so its fields come from its own children
        // first.
        for (Element identity : getElements(root, XsiServiceName.BROAD_WORKS_MOBILE_IDENTITY)) {
            identities.add(readMobileIdentity(identity));
        }
        return identities;
    }

    /**
     * Each id is null when its element is missing.
     */
    public CallInfoData parseCallStartInfoXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        return new CallInfoData(getText(root, "callId"), getText(root, "externalTrackingId"));
    }

    public CallsCallData parseRetreiveAllCallsXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<String> callIds = new ArrayList<String>();
        for (Element call : getElements(root, "call")) {
            // A call without a callId adds null, keeping one entry for each call element.
            callIds.add(getText(call, "callId"));
        }
        return new CallsCallData(callIds);
    }

    public CallsCallDetailsData parseRetreiveCallDetailsXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        return new CallsCallDetailsData(getText(root, "callId"), getText(root, "state"), getText(root, "address"));
    }

    public BroadWorksVoiceMailData parseVoiceMessagingServiceRequest(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        // Each redirect flag is false when its element is missing.
        return new BroadWorksVoiceMailData(getBoolean(root, "active"), getBoolean(root, "alwaysRedirectToVoiceMail"),
                getBoolean(root, "busyRedirectToVoiceMail"), getBoolean(root, "noAnswerRedirectToVoiceMail"));
    }

    public BroadWorksVoiceGreetingsData parseVoiceGreetingsServiceRequest(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        // A missing or non-numeric ring count gives -1.
        return new BroadWorksVoiceGreetingsData(getText(root, "busyAnnouncementSelection"),
                getText(root, "noAnswerAnnouncementSelection"), getInt(root, "noAnswerNumberOfRings", -1));
    }

    public SimRingData parseSimRingServicesXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<String> locations = new ArrayList<String>();
        // Only addresses are kept, and a location without one adds null.
        for (Element location : getElements(root, "simRingLocation")) {
            locations.add(getText(location, "address"));
        }
        // incomingCalls is kept as raw trimmed text, so it equals DO_NOT_RING_IF_ON_A_CALL only
        // when the server spells it exactly that way.
        return new SimRingData(getBoolean(root, "active"), getText(root, "incomingCalls"), locations);
    }

    public SequentialRingData parseSequentialRingServicesXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<String> locations = new ArrayList<String>();
        // location elements are searched at any depth below the root.
        for (Element location : getElements(root, "location")) {
            locations.add(getText(location, "address"));
        }
        // ringBaseLocationFirst is false when absent; the ring count is -1 when absent or not a
        // number.
        return new SequentialRingData(getBoolean(root, "ringBaseLocationFirst"),
                getInt(root, "baseLocationNumberOfRings", -1), locations);
    }

    /**
     * Reads the service and the number and description of each location. The other details of a
     * location come from its own document.
     */
    public BroadWorksAnywhereData parseBroadWorksAnywhereServicesXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();
        // Only the number and description are set here, so the other fields of each location keep
        // the defaults of BroadWorksAnywhereLocData.
        for (Element element : getElements(root, "location")) {
            BroadWorksAnywhereLocData location = new BroadWorksAnywhereLocData();
            location.setTelephoneNumber(getText(element, "phoneNumber"));
            location.setDescription(getText(element, "description"));
            locations.add(location);
        }
        return new BroadWorksAnywhereData(getBoolean(root, "alertAllLocationsForClickToDialCalls"),
                getBoolean(root, "alertAllLocationsForGroupPagingCalls"), locations);
    }

    public BroadWorksAnywhereLocData parseBroadWorksAnywhereLocServicesXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        BroadWorksAnywhereLocData location = new BroadWorksAnywhereLocData();
        location.setTelephoneNumber(getText(root, "phoneNumber"));
        location.setDescription(getText(root, "description"));
        // Each boolean below is false when its element is missing.
        location.setActive(getBoolean(root, "active"));
        location.setCallControl(getBoolean(root, "broadworksCallControl"));
        location.setUseDiversionInhibitor(getBoolean(root, "useDiversionInhibitor"));
        location.setAnswerConfirmation(getBoolean(root, "answerConfirmationRequired"));
        return location;
    }

    public SecurityClassificationData parseSecurityClassificationServicesXmlResponse(Reader reader)
            throws XsiException {
        Element root = parseDocument(reader);
        SecurityClassificationData data = new SecurityClassificationData();
        ArrayList<String> levels = new ArrayList<String>();
        for (Element level : getElements(root, "level")) {
            // getTextContent joins the text of any nested elements, and the trimmed result becomes
            // one allowed level.
            levels.add(level.getTextContent().trim());
        }
        data.setAllowedLevels(levels);
        data.setOverrideLevel(getText(root, "overrideLevel"));
        return data;
    }

    public FeatureAccessCodes parseFACXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        HashMap<String, String> codes = new HashMap<String, String>();
        for (Element code : getElements(root, "featureAccessCode")) {
            // A repeated codeName keeps the last code, and a missing codeName maps under the null
            // key, which HashMap allows.
            codes.put(getText(code, "codeName"), getText(code, "code"));
        }
        return new FeatureAccessCodes(codes);
    }

    /**
     * Each queue's availability and logoff flags default to false; agentACDState is taken from a
     * direct child of the root first.
     */
    public CallCenterData parseCallCenterServicesXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<CallCenterQueueData> queues = new ArrayList<CallCenterQueueData>();
        for (Element queue : getElements(root, "callCenterDetails")) {
            queues.add(new CallCenterQueueData(getText(queue, "serviceUserId"), getText(queue, "phoneNumber"),
                    getBoolean(queue, "available"), getBoolean(queue, "logoffAllowed")));
        }
        return new CallCenterData(getText(root, "agentACDState"), queues);
    }

    public CallCenterUnavailableCodesData parseCallCenterUnavailableCodeXmlResponse(Reader reader)
            throws XsiException {
        Element root = parseDocument(reader);
        // LinkedHashMap keeps the server's order of codes; a repeated code keeps its first
        // position but takes the last description.
        LinkedHashMap<String, String> descriptions = new LinkedHashMap<String, String>();
        for (Element code : getElements(root, "unavailableCode")) {
            descriptions.put(getText(code, "code"), getText(code, "description"));
        }
        return new CallCenterUnavailableCodesData(descriptions);
    }

    public PersonalAssistantData parsePersonalAssistantXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        // expirationTime is kept as text and never parsed, unlike call log times.
        return new PersonalAssistantData(getText(root, "presence"), getBoolean(root, "enableTransferToAttendant"),
                getText(root, "attendantNumber"), getBoolean(root, "ringSplash"),
                getBoolean(root, "enableExpirationTime"), getText(root, "expirationTime"));
    }

    public UVSData parseUVSDataXmlResponse(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        // Bridge fields come from the bridge info element when it exists, otherwise from the root,
        // so either layout works.
        Element bridge = getElement(root, XsiServiceName.BRIDGE_INFO);
        if (bridge == null) {
            bridge = root;
        }
        ArrayList<UVSRoom> rooms = new ArrayList<UVSRoom>();
        // Rooms are collected from the whole document, not only from below the bridge element.
        for (Element room : getElements(root, XsiServiceName.ROOM)) {
            rooms.add(new UVSRoom(getText(room, XsiServiceName.ROOM_ID), getText(room, XsiServiceName.ROOM_NAME),
                    getText(room, XsiServiceName.ROOM_TYPE)));
        }
        return new UVSData(getText(bridge, XsiServiceName.BRIDGE_ID), getText(bridge, XsiServiceName.BRIDGE_ADDRESS),
                getText(bridge, XsiServiceName.BRIDGE_EXTENSION), rooms);
    }

    public ArrayList<MeetMeConferenceBridgeData> parseMeetMeConferenceBridgeData(Reader reader) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<MeetMeConferenceBridgeData> bridges = new ArrayList<MeetMeConferenceBridgeData>();
        // One bridge for each conferenceBridge element; active is false when missing.
        for (Element bridge : getElements(root, "conferenceBridge")) {
            bridges.add(new MeetMeConferenceBridgeData(getText(bridge, "phoneNumber"), getText(bridge, "name"),
                    getText(bridge, "bridgeId"), getText(bridge, "extension"), getText(bridge, "bridgeUri"),
                    getBoolean(bridge, "active")));
        }
        return bridges;
    }

    public ArrayList<MeetMeConferenceRoomData> parseMeetMeConferenceRoomData(Reader reader,
            MeetMeConferenceBridgeData bridge) throws XsiException {
        Element root = parseDocument(reader);
        ArrayList<MeetMeConferenceRoomData> rooms = new ArrayList<MeetMeConferenceRoomData>();
        for (Element conference : getElements(root, "conference")) {
            // Each room's title comes from its own title element, while the create path uses the
            // title the caller passes.
            rooms.add(readConference(conference, bridge, getText(conference, "title")));
        }
        return rooms;
    }

    /**
     * Fills in the PINs and the state of the room from its own document.
     */
    public void parseMeetMeConferenceRoomDetails(Reader reader, MeetMeConferenceRoomData room) throws XsiException {
        Element root = parseDocument(reader);
        // Both PINs are overwritten even when the document lacks them, which leaves them null.
        room.setModeratorPin(getText(root, "moderatorPin"));
        room.setSecurityPin(getText(root, "securityPin"));
        // The room is activated only when it goes from inactive to active, so a room already
        // active keeps its start time, and an inactive answer never deactivates it.
        if (getBoolean(root, "active") && !room.isActive()) {
            room.activateRoom(getText(root, "startTime"));
        }
    }

    /**
     * Reads the conference the server created for a create request.
     *
     * @param title the title the conference was created with
     * @param startTime when the conference was created, as yyyy-MM-dd'T'HH:mm:ss
     */
    public MeetMeConferenceRoomData parseCreateMeetMeConferenceXmlResponce(String title,
            MeetMeConferenceBridgeData bridge, Reader reader, String startTime) throws XsiException {
        // The whole answer is read as the conference element; its active flag is read, but the
        // room is then activated with the caller's start time either way.
        MeetMeConferenceRoomData room = readConference(parseDocument(reader), bridge, title);
        room.activateRoom(startTime);
        return room;
    }

    private MeetMeConferenceRoomData readConference(Element conference, MeetMeConferenceBridgeData bridge,
            String title) {
        return new MeetMeConferenceRoomData(bridge, getText(conference, "conferenceId"), title,
                getText(conference, "conferenceUri"), getBoolean(conference, "active"),
                getText(conference, "moderatorPin"), getText(conference, "securityPin"));
    }

    private BroadWorksMobileIdentity readMobileIdentity(Element element) {
        // mobileNumber and identityUri come from the element's direct children first, so a
        // mobility document's own mobileNumber becomes its identity's number.
        BroadWorksMobileIdentity identity = new BroadWorksMobileIdentity(getText(element, "mobileNumber"),
                getText(element, "identityUri"), getBoolean(element, "enableAlerting"));
        identity.setUseMobilityCallingLineID(getBoolean(element, "useMobilityCallingLineID"));
        return identity;
    }

    private void readEnterpriseContacts(Element root, ArrayList<ContactInfo> contacts) {
        // directoryDetails are found at any depth; every field is trimmed text or null, and each
        // contact is appended.
        for (Element details : getElements(root, "directoryDetails")) {
            ContactInfo contact = new ContactInfo();
            contact.setFirstName(getText(details, "firstName"));
            contact.setLastName(getText(details, "lastName"));
            contact.setHgFirstName(getText(details, "hiraganaFirstName"));
            contact.setHgLastName(getText(details, "hiraganaLastName"));
            contact.setNumber(getText(details, "number"));
            contact.setExtension(getText(details, "extension"));
            contact.setMobile(getText(details, "mobileNo"));
            contact.setEmailAddress(getText(details, "emailAddress"));
            contact.setImpId(getText(details, "impId"));
            contact.setBridgeId(getText(details, "bridgeId"));
            contact.setRoomId(getText(details, "roomId"));
            contacts.add(contact);
        }
    }

    /**
     * Reads the entries of one kind of call log. The far end of an enhanced placed call is its
     * called directory name and dialed number.
     */
    private void readCallLogs(Element root, String kind, int type, boolean isEnhanced, ArrayList<CallLogInfo> logs) {
        // The kind's list is found through getElement, which prefers a direct child of the root
        // and searches deeper only when there is none.
        Element list = getElement(root, kind);
        if (list == null) {
            return;
        }
        // callLogsEntry is searched only below the kind's element, which keeps placed, received
        // and missed entries apart.
        for (Element entry : getElements(list, "callLogsEntry")) {
            CallLogInfo log = new CallLogInfo();
            log.setType(type);
            log.setEnhanced(isEnhanced);
            log.setId(getText(entry, "callLogId"));
            log.setName(getText(entry, "name"));
            log.setNumber(getText(entry, "phoneNumber"));
            log.setTime(parseTime(getText(entry, "time")));
            // Enhanced fields are read only for enhanced documents; plain ones leave them at the
            // defaults of CallLogInfo.
            if (isEnhanced) {
                log.setDialedNumber(getText(entry, "dialedNumber"));
                log.setCalledDirectoryName(getText(entry, "calledDirectoryName"));
                log.setRedirectingReason(getText(entry, "redirectingReason"));
            }
            logs.add(log);
        }
    }

    /**
     * @return the time, or the epoch when it is missing or unreadable, so that every entry has one
     */
    private static Date parseTime(String time) {
        if (time != null) {
            // Each try builds a fresh SimpleDateFormat, so no formatter is shared between calls;
            // Locale.US keeps parsing independent of the device locale.
            for (String format : TIME_FORMATS) {
                try {
                    // DateFormat.parse accepts a match at the start of the text, so characters
                    // after a valid time are ignored.
                    return new SimpleDateFormat(format, Locale.US).parse(time);
                } catch (ParseException e) {
                    // try the next format
                }
            }
        }
        return new Date(0);
    }

    private static Element parseDocument(Reader reader) throws XsiException {
        return parseDocument(readAll(reader));
    }

    private static Element parseDocument(String xml) throws XsiException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness gives elements a local name and lets the "*" namespace lookups
            // in getElements match.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            // Any failure while building or parsing, configuration errors included, becomes an
            // XsiException; the cause survives only as message text.
            throw new XsiException("Not an XSI document: " + e.getMessage());
        }
    }

    private static String readAll(Reader reader) throws XsiException {
        // A null reader is how a missing body arrives, and it is reported as a network problem
        // rather than as a parse error.
        if (reader == null) {
            throw new NetworkProblemException();
        }
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[1024];
        try {
            int read;
            // Reads in chunks of 1024 chars until read returns -1 at the end of the stream.
            while ((read = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException e) {
            // An I/O failure partway through is reported like a missing body, and the partial text
            // is dropped.
            throw new NetworkProblemException();
        }
        return sb.toString();
    }

    private static String localName(Element element) {
        // getLocalName is null for nodes made without namespaces, so the node name is used then.
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    /** @return the elements of the given local name below parent, in document order */
    private static ArrayList<Element> getElements(Element parent, String name) {
        // "*" matches every namespace, so an element is found by its local name whatever its
        // prefix, at any depth and not only among the children.
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        ArrayList<Element> elements = new ArrayList<Element>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /**
     * @return the child of the given local name, else the first element of that name further
     *         below parent, else null. Children come first, so the own fields of an element are
     *         not taken from the elements it lists.
     */
    private static Element getElement(Element parent, String name) {
        // Direct children are scanned first, so an element's own field wins over a same-named
        // field of a nested element, such as a root name over a service's name.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(localName((Element) child))) {
                return (Element) child;
            }
        }
        // The fallback searches all descendants and takes the first in document order.
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /** @return the trimmed text of the first element of the given name below parent, or null */
    private static String getText(Element parent, String name) {
        Element element = getElement(parent, name);
        // getTextContent joins all nested text, so an element with children returns their text run
        // together, then trimmed.
        return element == null ? null : element.getTextContent().trim();
    }

    private static boolean getBoolean(Element parent, String name) {
        // Only "true" in any letter case gives true; a missing element or any other text gives
        // false.
        return Boolean.parseBoolean(getText(parent, name));
    }

    private static int getInt(Element parent, String name, int defaultValue) {
        String text = getText(parent, name);
        try {
            // Missing or non-numeric text gives defaultValue; the text is already trimmed, so " 3
            // " gives 3 while "three" gives the default.
            return text == null ? defaultValue : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
