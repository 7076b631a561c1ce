/*
 * Wraps a BroadWorks Xsi server behind synchronous request methods, plus asynchronous directory
 * searches. Almost every public method follows the same path: it calls checkCredentials and builds
 * a URL with URLGenerator. Where needed it renders an XML body with XsiWriter. It then sends the
 * request through HttpRetriever with the held username, password, token flag and a protocol
 * version from BroadWorksProtocolVersion. Finally it hands the returned Reader to XsiParser, or to
 * checkXsiResponse when no data is expected back. Protocol versions follow whatever server version
 * was last given to getVersion or setVersion, so that call belongs before version-sensitive
 * requests. Directory searches run as DirectorySearchTask objects on one Timer, each new search
 * cancels the previous one, and the cached search shares globalContacts under globalContactsLock.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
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
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.http.BroadWorksProtocolVersion;
import com.belrito.android.xsilibrary.http.HttpRetriever;
import com.belrito.android.xsilibrary.http.URLGenerator;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.android.xsilibrary.sso.SsoIdp;
import com.belrito.android.xsilibrary.util.CryptoUtils;
import com.belrito.android.xsilibrary.writer.XsiWriter;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager responsible to send and parse requests to BroadWorks Xsi
 * 
 */
public class XsiRequestManager {

    /**
     * HTTPS and PREFIX are joined to give a bare host a scheme; the constructor, isValidURL and
     * getSsoIdpList all test for PREFIX before prepending, so a value that already has any scheme
     * is left alone.
     */
    private final static String HTTPS = "https";
    private final static String PREFIX = "://";

    /**
     * Accepts only digits, '-', '(', ')', '.', space and '+'. The '*' quantifier would also match
     * an empty string, which isGlobalPhoneNumber rejects before matching.
     */
    private static final Pattern GLOBAL_PHONE_NUMBER_PATTERN = Pattern.compile("^[0-9-(). \\+]*$");

    private XsiParser xsiParser;
    private XsiWriter xsiWriter;

    /**
     * Supplies the version string sent with each request, chosen per feature (devices, mobility,
     * profile, UVS, directory type or the general server version). getVersion and setVersion
     * reconfigure it, and every later request picks up the change.
     */
    private BroadWorksProtocolVersion broadWorksProtocolVersion;

    /**
     * Performs every HTTP call of the instance methods and receives the listener passed to the
     * constructor; release, internetAvailable and internetUnavailable only forward to it.
     */
    private HttpRetriever httpRetriever;

    /**
     * Read once from the credentials in the constructor and passed, together with isToken, to
     * HttpRetriever on every request; checkCredentials requires username and password to be
     * non-empty.
     */
    private String username;

    private String password;

    private boolean isToken;

    /**
     * Normalized in the constructor to carry a scheme and no trailing slash before URLGenerator
     * receives it, so generated URLs never start with a bare host or a double slash from this
     * value.
     */
    private String domain;

    private String actionsPath;

    private URLGenerator urlGenerator;

    /**
     * A java.util.Timer runs its tasks one after another on a single background thread, so
     * searches from one manager never overlap and listener callbacks arrive on that thread, not
     * the caller's.
     */
    private Timer searchTimer = new Timer();

    /**
     * The most recently scheduled search; cancelPreviousSearch stops it before a new task takes
     * its place.
     */
    private DirectorySearchTask dirContactsListProvider;

    private Context ctx;

    /**
     * Results of the full-directory load done by the first cached search. It stays null until a
     * load succeeds and is assigned only while null, so every later cached search filters this
     * same list.
     */
    private ArrayList<ContactInfo> globalContacts;
    
    // synchronizes all reads/writes from/to globalContacts
    private ReentrantLock globalContactsLock = new ReentrantLock();

    // hold contactInfo's to not request
    // bridge details each time
    private HashMap<String, ContactInfo> contactInfoMap = new HashMap<String, ContactInfo>();

    /**
     * The credential values are read here once; the fields keep what the getters returned at
     * construction. URLGenerator is created last so it receives the normalized domain.
     */
    public XsiRequestManager(Context ctx, XsiCredentials credentials, XsiListener listener, String userAgent) {
        this.ctx = ctx;
        broadWorksProtocolVersion = new BroadWorksProtocolVersion();
        httpRetriever = new HttpRetriever(userAgent, credentials.areAllHttpsCertificatesAllowed(), listener);
        username = credentials.getUsername();
        password = credentials.getPassword();
        isToken = credentials.isUsingToken();
        domain = credentials.getDomain();
        if (domain != null) {
            if (!domain.contains(PREFIX)) {
                domain = HTTPS + PREFIX + domain;
            }
            if (domain.endsWith("/")) {
                domain = domain.substring(0, domain.length() - 1);
            }
        }
        actionsPath = credentials.getXsiActionsPath();
        xsiParser = new XsiParser();
        xsiWriter = new XsiWriter();
        urlGenerator = new URLGenerator(ctx, username, domain, actionsPath);
    }

    /**
     * Cleanup
     */
    public void release() {
        if (httpRetriever != null) {
            httpRetriever.release();
        }
    }

    /**
     * Network state changes are only forwarded; any reaction to them is decided inside
     * HttpRetriever.
     */
    public void internetAvailable() {
        if (httpRetriever != null) {
            httpRetriever.networkAvailable();
        }
    }

    public void internetUnavailable() {
        if (httpRetriever != null) {
            httpRetriever.networkUnavailable();
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUsingToken() {
        return isToken;
    }

    /**
     * Returns the normalized domain, with scheme and without trailing slash, not the string
     * originally supplied.
     */
    public String getDomain() {
        return domain;
    }

    public String getActionsPath() {
        return actionsPath;
    }

    /**
     * Sends an HTTP Request to get a Call Session
     * 
     * @param callingPartyNumber
     *            the calling party number
     * @param calledPartyNumber
     *            the called party number
     * @throws XsiException
     */
   public String getCallingPartyNumberRequest(String callingPartyNumber, String calledPartyNumber)
    		throws XsiException {
    	// POST with a null body: both numbers travel only in the URL built by generateImrnUrl, and
    	// the parser extracts the returned string from the call-session XML.
    	checkCredentials();
        String url = urlGenerator.generateImrnUrl(callingPartyNumber, calledPartyNumber);
   
        Reader httpResult = httpRetriever.post(url, username, password, isToken, null, broadWorksProtocolVersion.getSupportedServerVersion());
    
        return xsiParser.parseCallSessionXmlResponse(httpResult);
    }

    public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber)
            throws XsiException {
    	
    	// A plain callback: no conference id or pin, and not a UVS call.
    	return startNewCallbackServiceRequest(calledPartyNumber, null,null, false);
    }

    /**
     * Sends an HTTP Request to start a new CallBack.
     * 
     * @param calledPartyNumber
     *            The number to call
     * @param conferenceId
     *            The conference id, if any
     * @param pin
     *            The conference pin, if any
     * @param isUVS
     *            Whether the call is for UVS
     * @return CallStartInfo The information about the event
     * @throws XsiException
     */
    public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber, String conferenceId, String pin, boolean isUVS)
            throws XsiException {
        // The mobility lookup is a separate GET made before the call. If it throws an XsiException
        // the call still goes ahead and the URL is built as if mobility were not supported.
        boolean isBroadWorksMobilityFeatureSupported = false;
        try {
            isBroadWorksMobilityFeatureSupported = isBroadWorksMobilityFeatureSupported();
        } catch (XsiException e) {
            // ignore failed retrieving mobility data
        }
        checkCredentials();
        // Every call parameter, including the mobility result, is carried in the URL; the POST
        // body stays null.
        String url = urlGenerator.generateNewCallUrl(calledPartyNumber, conferenceId,pin, isBroadWorksMobilityFeatureSupported, isUVS);

        Reader httpResult = httpRetriever.post(url, username, password, isToken, null, broadWorksProtocolVersion.getSupportedServerVersion());
        return xsiParser.parseCallStartInfoXmlResponse(httpResult);
    }

    /**
     * Sends an HTTP Request to get a list of user's personal devices
     * 
     * @return the user's access devices
     * @throws XsiException
     */
    public ArrayList<AccessDevice> getAccessDevices() throws XsiException {
    	checkCredentials();
        String url = urlGenerator.generateAccessDevicesUrl();
        
        // Devices use their own protocol version from getVersionForDevices rather than the general
        // server version.
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getVersionForDevices());

        return xsiParser.parseDeviceXmlResponse(httpResult);
    }

    /**
     * Only checks the characters. Examples: "(123) 456-7890" and "+49.1" match, "12a" does not,
     * and null or "" return false without touching the pattern. Strings such as "+" or "()" also
     * count as phone numbers.
     */
    public static boolean isGlobalPhoneNumber(String potentialGlobalNumber) {
        if (TextUtils.isEmpty(potentialGlobalNumber)) {
            return false;
        }
        Matcher m = GLOBAL_PHONE_NUMBER_PATTERN.matcher(potentialGlobalNumber);
        return m.matches();
    }

    /**
     * Search only in the cached directory. It means that info for contacts previously found will be cached, otherwise remote directory search is
     * processed.
     */
    public void searchCachedDirectory(String searchString, DirectoryContactsSearchListener searchListener, List<SubDirectoryTypes> directoryTypes) {
        // Delay 0 means the task runs as soon as the timer thread is free. This path filters the
        // cached full directory instead of sending the search text to the server.
        cancelPreviousSearch();
        dirContactsListProvider = new DirectorySearchTask(searchString, null, true, searchListener, directoryTypes, true);
        searchTimer.schedule(dirContactsListProvider, 0);
    }

    /**
     * The timeout argument is the schedule delay: the task starts only after that many
     * milliseconds, and a newer call inside that window cancels it before it sends anything. This
     * overload always searches numbers and sets no sort column.
     */
    public void searchDirectory(String searchString, DirectoryContactsSearchListener searchListener, long timeout, List<SubDirectoryTypes> directoryTypes) {
        cancelPreviousSearch();
        dirContactsListProvider = new DirectorySearchTask(searchString, null, true, searchListener, directoryTypes, false);
        searchTimer.schedule(dirContactsListProvider, timeout);
    }

    public void searchDirectory(String searchString, String sortColumn, DirectoryContactsSearchListener searchListener, long timeout, List<SubDirectoryTypes> directoryTypes) {
        cancelPreviousSearch();
        // Number search is enabled only when the text looks like a phone number, e.g. "555-01"
        // turns it on and "smith" leaves it off.
        boolean shouldSearchNumber = isGlobalPhoneNumber(searchString);
        dirContactsListProvider = new DirectorySearchTask(searchString, sortColumn, shouldSearchNumber, searchListener, directoryTypes, false);
        searchTimer.schedule(dirContactsListProvider, timeout);
    }

    /**
     * Cancels current search request in directory (if such exists).
     */
    private void cancelPreviousSearch() {
        // Both steps are needed. TimerTask.cancel keeps a task that is still queued from ever
        // running. stopSearch sets the flag that a task already running checks between requests
        // and before reporting results. purge only drops cancelled tasks from the queue.
        if (dirContactsListProvider != null) {
            dirContactsListProvider.cancel();
            dirContactsListProvider.stopSearch();
            searchTimer.purge(); // Removes cancelled tasks from the queue
        }
    }

    /**
     * Sync method for searching a contact by its number
     * 
     * @param number
     * @return the contact or null if not found or more than one result is found.
     * @throws XsiException
     */
    public ArrayList<ContactInfo> getContactInfoByNumber(String number, List<SubDirectoryTypes> directoryTypes) throws XsiException {
    	checkCredentials();
    	// Directory types are tried in list order, and the first type yielding a unique match
    	// wins. Example: if the first type returns three contacts and exactly one has number,
    	// extension or mobile equal to the argument, that one-element list is returned without
    	// querying later types.
    	ArrayList<ContactInfo> exactContactsData = null;
        for(SubDirectoryTypes directoryType : directoryTypes) {
	        StringBuilder phoneUrlStringBuilder = urlGenerator.generatePhoneSearchDirectoryUrlStringBuilder(number, directoryType);	        
	        Reader httpResult = httpRetriever.get(phoneUrlStringBuilder.toString(), username, password, isToken, broadWorksProtocolVersion.getDirectoryVersion(directoryType));
	        // A fresh list per type, so hits from one type never mix with hits from the next.
	        exactContactsData = new ArrayList<ContactInfo>();
	        xsiParser.parseSubDirTotalXmlResponse(httpResult, exactContactsData, directoryType);
	        if(exactContactsData.size() == 1) {
	        	return exactContactsData;
	        }
	        // With several hits, only exact string equality on number, extension or mobile counts;
	        // zero or two or more exact matches move on to the next type.
	        if(exactContactsData.size() > 1) {
	            ArrayList<ContactInfo> tmp = new ArrayList<ContactInfo>();	            
	        	for (ContactInfo contactData : exactContactsData) {
	        		if ((number.equals(contactData.getNumber())) || (number.equals(contactData.getExtension()))
	        				|| (number.equals(contactData.getMobile())))  {
	        			tmp.add(contactData);
	        		}	        		
	        	}
	        	if(tmp.size() == 1) {
	        		return tmp;
	        	}
	        }
        }
        // Reached when no type gave a unique match, including when directoryTypes is empty.
        return null;
    }

    public ArrayList<ContactInfo> getBridgeNumberFromDefaultId(String defaultId) throws XsiException{
        ArrayList<ContactInfo> tempContactsData = null;
        // A null or empty id returns null before any credential check or request.
        if (TextUtils.isEmpty(defaultId)) {
            return tempContactsData;
        }

        checkCredentials();
        StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateEnterpriseUserIdUrlStringBuilder(defaultId);
        Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder.toString(), username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());              
        tempContactsData = new ArrayList<ContactInfo>();
        // Unlike getContactInfoByNumber, every parsed contact is returned, so the result may be an
        // empty list.
        xsiParser.parseDirTotalXmlResponse(httpResult, tempContactsData);
        return tempContactsData;
    }
    
    /**
     * Find a specific room on the meet me bridges.
     * 
     * @param myRoomName
     *            Name of the specific room to find.
     * @return a MeetMeConferenceRoomInfo or null if it does not exist
     * @throws XsiException
     */
    public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String myRoomName) throws XsiException {	   	
	    checkCredentials();		
		// Bridges are fetched fresh on every call and the first active one in server order is
		// used; if none is active NoActiveMeetMeBridgeException is thrown before any room request.
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			if (bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		
		return getMeetMeConferenceRoomData(usedBridge, myRoomName);
    }

    public MeetMeConferenceRoomData getMeetMeConferenceRoomData(String myRoomName, String defaultBridgeId) throws XsiException {
    	checkCredentials();		
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// The default bridge wins only if it is also active; otherwise the first active bridge
			// with any id is used. defaultBridgeId must not be null because equals is called on
			// it.
			if (defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		if (usedBridge == null) {
			for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
				if (bridge.isActive()) {
					usedBridge = bridge;
					break;
				}
			}
			
			if (usedBridge == null) {
				throw new NoActiveMeetMeBridgeException();
			}
		}
		return getMeetMeConferenceRoomData(usedBridge, myRoomName);
    }
    
    public ArrayList<MeetMeConferenceBridgeData> getMeetMeConferenceBridgeData()
			throws XsiException {
		checkCredentials();
		String meetmeConferenceBridgeUrl = urlGenerator
				.generateMeetMeConferencePath();
		Reader httpResult = httpRetriever.get(meetmeConferenceBridgeUrl, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
		return xsiParser.parseMeetMeConferenceBridgeData(httpResult);
	}

	public MeetMeConferenceRoomData getMeetMeConferenceRoomData(MeetMeConferenceBridgeData bridgeData, String myRoomName)
			throws XsiException {
		checkCredentials();
		// Two requests at most: one listing the bridge's rooms, and one for details of the matched
		// room only.
		ArrayList<MeetMeConferenceRoomData> roomDataArray = getMeetMeConferenceRoomData(bridgeData);
		MeetMeConferenceRoomData searchedRoom = null;
		for (MeetMeConferenceRoomData room : roomDataArray) {
			String roomTitle = room.getTitle();
			// A case-sensitive substring test on the title: asking for "Team" picks the first room
			// titled "Team Sync" or "My Team", in server order. Rooms without a title are skipped.
			if ((roomTitle != null) && (roomTitle.contains(myRoomName))) {
				searchedRoom = room;
				break;
			}
		}

		if (searchedRoom != null) {
			String specificRoomUrl = urlGenerator
					.generateMeetMeConferenceRoomDetailsUrl(searchedRoom);
			Reader httpResult = httpRetriever.get(specificRoomUrl, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
			// The parser writes the details into the matched room object itself, which is then
			// returned; null is returned when no title matched.
			xsiParser.parseMeetMeConferenceRoomDetails(httpResult, searchedRoom);
		}
		
		return searchedRoom;
	}
	
	private ArrayList<MeetMeConferenceRoomData> getMeetMeConferenceRoomData(
			MeetMeConferenceBridgeData bridgeData) throws XsiException {
		checkCredentials();
		String meetmeConferenceRoomDataUrl = urlGenerator.generateMeetMeConferenceRoomUrl(bridgeData);
		Reader httpResult = httpRetriever.get(meetmeConferenceRoomDataUrl, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
		// The bridge is passed to the parser along with the response, so each parsed room is built
		// with the bridge it belongs to.
		return xsiParser.parseMeetMeConferenceRoomData(httpResult, bridgeData);
	}
	
	/**
	 * Creates a MeetMe conference room on the user's default bridge. The
	 * bridge matching the given default bridge ID must be active, otherwise
	 * a NoActiveMeetMeBridgeException is thrown.
	 * 
	 * @return the created MeetMe conference room data
	 * @throws XsiException
	 */
    public MeetMeConferenceRoomData setMeetMeConferenceRoomData(String myRoomName, String defaultBridgeId) throws XsiException{
    	    	
		checkCredentials();		
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// Unlike the getter taking a default id, there is no fallback here: if the default
			// bridge is missing or inactive, creation fails with NoActiveMeetMeBridgeException.
			if (defaultBridgeId.equals(bridge.getBridgeId()) && bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}		
		return createMeetMeConference(myRoomName, usedBridge);
    }
    
    public MeetMeConferenceRoomData setMeetMeConferenceRoomData(String myRoomName) throws XsiException{
    	
		checkCredentials();		
		ArrayList<MeetMeConferenceBridgeData> bridgeDataArray = getMeetMeConferenceBridgeData();
		MeetMeConferenceBridgeData usedBridge = null;
		for (MeetMeConferenceBridgeData bridge : bridgeDataArray) {
			// Without a default id the room is created on the first active bridge in server order.
			if (bridge.isActive()) {
				usedBridge = bridge;
				break;
			}
		}
		
		if (usedBridge == null) {
			throw new NoActiveMeetMeBridgeException();
		}
		
		return createMeetMeConference(myRoomName, usedBridge);
    }
    
    private MeetMeConferenceRoomData createMeetMeConference(String myRoomName, MeetMeConferenceBridgeData usedBridge) throws XsiException{
		String url = urlGenerator.generateCreateMeetMeConferenceRoomUrl(usedBridge);
		// Local time, to the second, with no zone offset. The same string goes into the XML body
		// and to the parser, so the returned room carries exactly the timestamp that was sent.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String date = dateFormat.format(new Date());
		String httpBody = xsiWriter.writeCreateMeetMeConferenceXml(myRoomName, date);	
		Reader httpResult = httpRetriever.post(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());			    
		return xsiParser.parseCreateMeetMeConferenceXmlResponce(myRoomName, usedBridge, httpResult, date); 
    }
    
    public void activateMeetMeConference(MeetMeConferenceRoomData roomData) throws XsiException{
    	
    	checkCredentials();
    	String url = urlGenerator.generateMeetMeConferenceRoomDetailsUrl(roomData);
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String date = dateFormat.format(new Date());
		String httpBody = xsiWriter.writeActivateMeetMeConferenceXml(date);
		
		// The local object is marked active, with the same timestamp sent to the server, only
		// after checkXsiResponse passes, so a failed or missing response leaves roomData
		// unchanged.
		Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());	
		checkXsiResponse(httpResult);
		
		roomData.activateRoom(date);	
	}
    
    /**
     * Sync method for getting contact by email Enterprise/im-address directory
     * sub-type
     * 
     * @param email
     * @return the found contacts
     * @throws XsiException
     */
    public ArrayList<ContactInfo> getContactInfoByEmail(String email) throws XsiException {
    	checkCredentials();
        StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateEnterpriseImpIdUrlStringBuilder(email);   
        // Uses the ENTERPRISE directory version, since the email lookup goes to the enterprise
        // directory URL.
        Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder.toString(), username, password, isToken, broadWorksProtocolVersion.getDirectoryVersion(SubDirectoryTypes.ENTERPRISE));
        ArrayList<ContactInfo> data = new ArrayList<ContactInfo>();
        xsiParser.parseContactInfoResponse(httpResult, data);
        return data;
    }

    /**
     * Sync method for getting bridge contact by bridge id, using a cache.
     * 
     * @param bridgeId
     * @return the found contact or null if it wasn't found
     * @throws XsiException
     */
    public ContactInfo getCachedBridgeNumber(String bridgeId) throws XsiException {
        ContactInfo result = null;
        // Only found contacts are served from the map afterwards. A stored null still fails this
        // get() == null test, so an id that yielded nothing is requested again on each call. A
        // null or empty id reaches getBridgeNumberFromDefaultId, which returns null without a
        // request.
        if (contactInfoMap.get(bridgeId) == null) {
            ArrayList<ContactInfo> data = getBridgeNumberFromDefaultId(bridgeId);
            if (data != null && !data.isEmpty()) {
                // When the lookup returns several contacts, only the first one is kept and cached.
                result = data.get(0);
                contactInfoMap.put(bridgeId, result);
            } else {
                contactInfoMap.put(bridgeId, null);
            }
        } else {
            result = contactInfoMap.get(bridgeId);
        }

        return result;
    }
    
    /**
     * Always asks with bAboveR20 set to true. The result is true only when mobility is active and
     * phones-to-ring is "Both" or "Mobile", ignoring case; a null value gives false because
     * equalsIgnoreCase(null) is false.
     */
    private boolean isBroadWorksMobilityFeatureSupported() throws XsiException {
        BroadWorksMobilityData mobData = getBroadWorksMobilityServicesRequest(true);
        return mobData.isActive() && ("Both".equalsIgnoreCase(mobData.getPhonesToRing()) || "Mobile".equalsIgnoreCase(mobData.getPhonesToRing()));
    }

    /**
     * Sync method for getting enabled remote office, mobility and anywhere services
     */
    public BroadWorksServiceInfo getBroadWorksEnabledServicesRequest(CallSettingsData settingsData, boolean bAboveR20) {
        // Each feature is queried only if the settings report it. A failure in one never stops the
        // others, so this method itself throws nothing even when every lookup fails.
        BroadWorksServiceInfo serviceInfo = new BroadWorksServiceInfo();
        // 205: remote office
        if (settingsData.isFeatureSupported(205)) {
            try {
                // Failure falls back to false, so the remote office flag is set on every path.
                serviceInfo.setHasRemoteOffice(getBroadWorksRemoteOfficeEnabledServiceRequest());
            } catch (XsiException e) {
                // assume false
                serviceInfo.setHasRemoteOffice(false);
            }
        } else {
            serviceInfo.setHasRemoteOffice(false);
        }
        // 208: mobility
        if (settingsData.isFeatureSupported(208)) {
            try {
                // Unlike remote office, nothing is set when the feature is unsupported, the
                // request fails or the result is null, leaving the mobility field at
                // BroadWorksServiceInfo's own default.
                BroadWorksMobilityData mobilityData = getBroadWorksMobilityServicesRequest(bAboveR20);
                if (mobilityData != null) {
                    serviceInfo.setBroadWorksMobilityData(mobilityData);
                }
            } catch (XsiException e) {
                // mobility data stays unset
            }
        }
        // 207: anywhere
        if (settingsData.isFeatureSupported(207)) {
            try {
                // A failure in any per-location lookup inside getBroadWorksAnywhereServicesRequest
                // also lands in this catch, so anywhere data is either complete or unset.
                BroadWorksAnywhereData anywhereData = getBroadWorksAnywhereServicesRequest();
                serviceInfo.setBroadWorksAnywhereData(anywhereData);
            } catch (XsiException e) {
                // assume false
            }
        }
        return serviceInfo;
    }

    public boolean getBroadWorksRemoteOfficeEnabledServiceRequest() throws XsiException {
    	checkCredentials();
        String url = urlGenerator.generateRemoteOfficeUrl();
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
        // 205 is passed to the parser, the same number that gates the remote office query in
        // getBroadWorksEnabledServicesRequest.
        return xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult, 205);
    }

    public BroadWorksVoiceMailData getVoiceMessagingServiceRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateVoiceMessagingUrl();
  
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseVoiceMessagingServiceRequest(httpResult);
    }

    public BroadWorksVoiceGreetingsData getVoiceGreetingsServiceRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateVoiceGreetingsUrl();
        
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseVoiceGreetingsServiceRequest(httpResult);
    }

    public HashMap<String, String> getPendingVoiceMessagesRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generatePendingVoiceMessgingUrl();

        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        // The parsed values come back as a string map keyed by the parser.
        HashMap<String, String> bundle = xsiParser.parsePendingVoiceMessagesRequest(httpResult);
        // Added after parsing, replacing any parsed entry named "user", so the map always names
        // the account it was fetched for.
        bundle.put("user", username);
        return bundle;
    }

    public ArrayList<CallLogInfo> getVoiceMessagesRequest() throws XsiException {
        checkCredentials();
        // A null id makes the generator return the messages collection URL; with an id the same
        // generator gives the single-message URL used by the fetch, delete and mark methods below.
        String url = urlGenerator.generateVoiceMessagingMessagesUrl(null);
        
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseVoiceMessagesRequest(httpResult);
    }

    public byte[] getVoiceMessagesRequest(String messageId) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
    
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        // Same URL helper as the list request, but with an id, and the parser returns the message
        // data as raw bytes.
        return xsiParser.parseMessageDataRequest(httpResult);
    }

    public boolean deleteVoiceMessagesRequest(String messageId) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
     
        // Returns HttpRetriever's own success flag instead of parsing a response body.
        return httpRetriever.delete(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public void markAsReadVoiceMessagesRequest(String messageId) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
        // A non-null id marks one message; null marks all of them, e.g. null gives the collection
        // URL followed by "/MarkAllAsRead". The PUT has no body, but its response is still
        // checked.
        if (messageId != null) {
        	url += "/MarkAsRead";
        } else
        	url += "/MarkAllAsRead";
        Reader httpResult = httpRetriever.put(url, username, password, isToken, null, broadWorksProtocolVersion.getSupportedServerVersion());
    

        checkXsiResponse(httpResult);
    }

    public void markAsUnreadVoiceMessagesRequest(String messageId) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateVoiceMessagingMessagesUrl(messageId);
        // Mirrors markAsReadVoiceMessagesRequest: one message when an id is given, all messages
        // when it is null.
        if (messageId != null) {
            url += "/MarkAsUnread";
        } else
            url += "/MarkAllAsUnread";
        Reader httpResult = httpRetriever.put(url, username, password, isToken, null, broadWorksProtocolVersion.getSupportedServerVersion());

        checkXsiResponse(httpResult);
    }
    
    public SimRingData getSimRingServicesRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateSimRingPersonalUrl();
   
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
 
        return xsiParser.parseSimRingServicesXmlResponse(httpResult);
    }

    public boolean getCallWaitingServicesRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateCallWaitingUrl();
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseCallWaitingServicesXmlResponse(httpResult);
    }

    /**
     * Retrieves the BroadWorks Anywhere data and then refreshes each location
     * with the details from its own location request.
     * 
     * @throws XsiException
     */
    public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();
    
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
        // The parsed locations are then refreshed one by one below, so the caller gets server-side
        // details for each location.
        BroadWorksAnywhereData anywhereData = xsiParser.parseBroadWorksAnywhereServicesXmlResponse(httpResult);

        if (anywhereData != null) {
            ArrayList<BroadWorksAnywhereLocData> locations = anywhereData.getLocations();
            // Each location costs its own GET keyed by its telephone number, so N locations mean N
            // + 1 requests. An exception from any of them aborts the method and the partly
            // refreshed data is discarded.
            for (BroadWorksAnywhereLocData location : locations) {
                BroadWorksAnywhereLocData serverData = getBroadWorksAnywhereLocServicesRequest(location.getTelephoneNumber());
                location.setActive(serverData.isActive());
                location.setAnswerConfirmation(serverData.hasAnswerConfirmation());
                location.setCallControl(serverData.hasCallControl());
                location.setDescription(serverData.getDescription());
                // The number is replaced by the server's value, which need not equal the one used
                // for the lookup.
                location.setTelephoneNumber(serverData.getTelephoneNumber());
                location.setUseDiversionInhibitor(serverData.useDiversionInhibitor());
            }
        }

        return anywhereData;
    }

    public CallSettingsData getCallSettingsSupportedServicesRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateCallSettingsSupportedServicesUrl();
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseServicesXmlResponse(httpResult);
    }

    public CallForwardData getCallForwardServicesRequest(int type) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateCallSettingsServicesUrl(type);
 
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
 
        // The type selects both the URL and how the parser reads the response, so get and put for
        // one forward type must use the same value.
        return xsiParser.parseCallForwardServicesXmlResponse(httpResult, type);
    }

    public BroadWorksAnywhereLocData getBroadWorksAnywhereLocServicesRequest(String anywhereId) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(anywhereId);

        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseBroadWorksAnywhereLocServicesXmlResponse(httpResult);
    }

    public void putBroadWorksAnywhereLocServicesRequest(String anywhereId, BroadWorksAnywhereLocData anywhereLocationData) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl(anywhereId);
        // The writer gets false here and true in the POST variant, so create and update produce
        // different XML from the same location data.
        String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(anywhereLocationData, false);
     
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
 
        checkXsiResponse(httpResult);
    }

    /**
     * Sends an HTTP GET Request to retrieve Call Log Service Request.
     * 
     * @return The collection of call log records available.
     * @throws XsiException
     */
    public CallLogData getCallLogServiceRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateBasicCallLogServiceUrl();
        
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
  
        // ctx goes to the parser with the response; the enhanced call log request uses the same
        // parser method.
        return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
    }

    /**
     * Sends an HTTP Request to Delete Call Log Service Request.
     * 
     * @return true if successful.
     * @throws XsiException
     * @throws MissingCredentialsException
     */
    public boolean deleteCallLogRequest() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
    	checkCredentials();
    	
        String url = urlGenerator.generateBasicCallLogServiceUrl();
         
        // Deletes the whole basic call log with one DELETE; deleteUserCallLogRequest below removes
        // a single entry.
        return httpRetriever.delete(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public boolean deleteUserCallLogRequest(CallLogInfo callLog) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();
       
        String url = urlGenerator.generateCallLogDeleteUrl(callLog);

        return httpRetriever.delete(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    /**
     * Sends an HTTP Request to get Enhanced Call Log Service Request.
     * 
     * @return The collection of enhanced call log records available.
     * @throws XsiException
     */
    public CallLogData getEnhancedCallLogRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateEnhancedCallLogServiceUrl();
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseCallLogXmlResponse(httpResult, ctx);
    }

    public boolean deleteEnhancedCallLogRequest(int enhancedType) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();

        String url = urlGenerator.generateEnhancedCallLogDeleteUrl(enhancedType);
        return httpRetriever.delete(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public boolean deleteAllEnhancedCallLogRequest() throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();
 
        // Three enhanced log types are deleted in fixed order: 64, then 32, then 128. The &&
        // short-circuits, so after the first failed delete the remaining ones are not sent and
        // false is returned.
        boolean allSuccess = httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(64), username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
        allSuccess = allSuccess && httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(32), username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
        allSuccess = allSuccess && httpRetriever.delete(urlGenerator.generateEnhancedCallLogDeleteUrl(128), username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
        return allSuccess;
    }

    public void postBroadWorksAnywhereLocServicesRequest(BroadWorksAnywhereLocData anywhereLocationData) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateBroadWorksAnywhereLocServicesUrl();
        String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(anywhereLocationData, true);
   
        Reader httpResult = httpRetriever.post(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
       
        checkXsiResponse(httpResult);
    }

    public boolean deleteBroadWorksAnywhereLocServicesRequest(String anywhereLocationId) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();
        String url = urlGenerator.generateBroadWorksAnywhereLocDeleteUrl(anywhereLocationId);
        
        return httpRetriever.delete(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public BroadWorksMobilityData getBroadWorksMobilityServicesRequest(boolean bAboveR20) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateBroadWorksMobilityUrl();
           
        // The protocol version depends on bAboveR20. The parser flag is false here, while the V21
        // variant below uses true with the persona-management version.
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getVersionForMobility(bAboveR20));
           
        return xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult, false);
    }

    public BroadWorksMobilityData getBroadWorksMobilityServicesRequestV21(String mobileIdentityUri) throws XsiException {
        checkCredentials();
        
        // The URL is derived from the given mobile identity URI, not from the user's mobility
        // service path.
        String url = urlGenerator.getMobileIdentityUrl(mobileIdentityUri);
           
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getVersionForPersonaManagement());
           
        return xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult, true);
    }

    public void putBroadWorksAnywhereServicesRequest(BroadWorksAnywhereData broadWorksAnywhereData) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateBroadWorksAnywhereServicesUrl();
        String httpBody = xsiWriter.writeBroadWorksAnywhereServicesXml(broadWorksAnywhereData);
     
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
     
        checkXsiResponse(httpResult);
    }

    public void putBroadWorksMobilityServicesRequest(BroadWorksMobilityData broadWorksMobilityData, boolean bAboveR20) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateBroadWorksMobilityUrl();
        String httpBody = xsiWriter.writeBroadWorksMobilityServicesXml(broadWorksMobilityData, bAboveR20);
    
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getVersionForMobility(bAboveR20));
   
        checkXsiResponse(httpResult);
    }

    public void putBroadWorksMobilityServicesRequestV21(BroadWorksMobilityData broadWorksMobilityData) throws XsiException {
    	checkCredentials();
    	
        // The mobile identity on the data must be non-null, because its URI builds the target URL.
        String url = urlGenerator.getMobileIdentityUrl(broadWorksMobilityData.getMobileIdentity().getIdentityUri());
        String httpBody = xsiWriter.writeBroadWorksMobilityServicesXmlV21(broadWorksMobilityData);
    
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getVersionForPersonaManagement());
     
        checkXsiResponse(httpResult);
    }
    
    public ArrayList<BroadWorksMobileIdentity> getBroadWorksMobilityMobileIdentitiesRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateBroadWorksMobilityUrl();
   
        // Same mobility URL as getBroadWorksMobilityServicesRequest, but sent with the
        // persona-management version and parsed as a list of mobile identities.
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getVersionForPersonaManagement());
      
        return xsiParser.parseBroadWorksMobileIdentities(httpResult);
    }
    
    public void putMobilityCallingLineIdState(String mobileIdentityUrl, boolean calligLineIdEnabled) throws XsiException {
    	checkCredentials();

        String url = urlGenerator.generateMobilityCallingLineIdUrl(mobileIdentityUrl);
        String httpBody = xsiWriter.writeBroadWorksMobilityCallingLineIdXml(calligLineIdEnabled);

        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getVersionForPersonaManagement());

        checkXsiResponse(httpResult);
    }
    
    /**
     * Returns the first mobile identity found at the given calling line id url, or null if none is found.
     * @param mobileIdentityUrl
     * @return BroadWorksMobileIdentity or null.
     * @throws XsiException
     */
    public BroadWorksMobileIdentity getMobilityCallingLineIdState(String mobileIdentityUrl) throws XsiException{
    	checkCredentials();

        String url = urlGenerator.generateMobilityCallingLineIdUrl(mobileIdentityUrl);

        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getVersionForPersonaManagement());
        
        List<BroadWorksMobileIdentity> result = xsiParser.parseBroadWorksMobileIdentities(httpResult);
        // Several identities may be parsed; only the first is returned, and a null or empty list
        // gives null.
        return (result == null || result.size() <= 0) ? null : result.get(0);
    }
    
    public String getXSILoginToken() throws Exception {
    	checkCredentials();
    	
    	String url = urlGenerator.generateXSILoginTokenUrl();
    	
        // POST with no body; the parser extracts the token from the response.
        Reader httpResult = httpRetriever.post(url, username, password, isToken, null, broadWorksProtocolVersion.getSupportedServerVersion());

        return xsiParser.parseXSILoginToken(httpResult);
    }
    
    public void putMobilityAlerting(String mobileIdentityUrl, boolean alertingEnabled) throws XsiException {
        checkCredentials();

        // Uses the same URL as the calling line id methods; only the written body differs.
        String url = urlGenerator.generateMobilityCallingLineIdUrl(mobileIdentityUrl);
        String httpBody = xsiWriter.writeBroadWorksMobilityAlertingXml(alertingEnabled);

        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getVersionForPersonaManagement());

        checkXsiResponse(httpResult);
    }

    public void putVoiceMessagingServiceRequest(BroadWorksVoiceMailData broadWorksVoiceMailData) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateVoiceMessagingUrl();
   
        String httpBody = xsiWriter.writeVoiceMessagingServiceRequest(broadWorksVoiceMailData);
   
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
     
        checkXsiResponse(httpResult);
    }

    public void putVoiceGreetingsServiceRequest(BroadWorksVoiceGreetingsData broadWorksVoiceGreetingsData) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateVoiceGreetingsUrl();
   
        String httpBody = xsiWriter.writeVoiceGreetingsServiceRequest(broadWorksVoiceGreetingsData);
    
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
     
        checkXsiResponse(httpResult);
    }

    public void putCallForwardServicesRequest(int type, CallForwardData callForwardData) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateCallSettingsServicesUrl(type);
        String httpBody = xsiWriter.writeCallForwardServicesXml(type, callForwardData);
  
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
      
        checkXsiResponse(httpResult);
    }

    public void putSimRingServicesRequest(SimRingData simRingData) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateSimRingPersonalUrl();
        
        String httpBody = xsiWriter.writeSimultaneousRingServicesXml(simRingData);
        
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
      
        checkXsiResponse(httpResult);
    }

    public void putCallWaitingServicesRequest(boolean enabled) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateCallWaitingUrl();
        
        String httpBody = xsiWriter.writeCallWaitingServicesXml(enabled);
             
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
 
        checkXsiResponse(httpResult);
    }

    public SecurityClassificationData getSecurityClassificationServiceRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateSecurityClassificationUrl();
         
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
 
        return xsiParser.parseSecurityClassificationServicesXmlResponse(httpResult);
    }

    public void putSecurityClassificationServiceRequest(String override) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateSecurityClassificationUrl();
    
        String httpBody = xsiWriter.writeSecurityClassificationServiceXml(override);
     
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
      
        checkXsiResponse(httpResult);
    }

    public String getCallRecordingModeServiceRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateCallRecordingUrl();
   
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
     
        return xsiParser.parseCallRecordingServicesXmlResponse(httpResult);
    }

    /**
     * Retrieve from the Server the user's current Feature Access Codes.
     * 
     * @return the user's feature access codes
     * @throws XsiException
     */
    public FeatureAccessCodes getFACServiceRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateFACUrl();
     
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
      
        return xsiParser.parseFACXmlResponse(httpResult);
    }

    /** Returns user profile data */
    public UserProfileData getProfileRequest() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateProfileUrl();
   
        // The profile has its own protocol version from getVersionForProfile.
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getVersionForProfile());
      
        return xsiParser.parseProfileXmlResponse(httpResult);
    }

    public boolean deleteSimultaneousRingLocServicesRequest(String anywhereLocationId) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();
        String url = urlGenerator.generateSimultaneousRingLocDeleteUrl(anywhereLocationId);
    
        return httpRetriever.delete(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public SequentialRingData getSequentialRingServicesRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateSequentialRingServicesUrl();
    
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    
        return xsiParser.parseSequentialRingServicesXmlResponse(httpResult);
    }

    public void putSequentialRingServicesRequest(SequentialRingData simRingData) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateSequentialRingServicesUrl();
    
        String httpBody = xsiWriter.writeSequentialRingServicesXml(simRingData);
      
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
       
        checkXsiResponse(httpResult);
    }

    public boolean deleteSequentialRingLocServicesRequest(String anywhereLocationId) throws MissingCredentialsException, HttpXsiException, XsiRequestException {
        checkCredentials();
        String url = urlGenerator.generateSequentialRingDeleteUrl(anywhereLocationId);
       
        return httpRetriever.delete(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    public CallsCallData getAllCallsRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateRetrieveAllCallsUrl();
        
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
  
        return xsiParser.parseRetreiveAllCallsXmlResponse(httpResult);
    }

    public CallsCallDetailsData getCallDetailsRequest(String callId) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateRetrieveCallDetailsUrl(callId);
      
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
 
        return xsiParser.parseRetreiveCallDetailsXmlResponse(httpResult);
    }
    
    private CallCenterUnavailableCodesData getCallCenterUnavailableCodeRequest(UserProfileData userProfile) throws XsiException {
        checkCredentials();
        // The URL is built from the user profile, so a profile must be supplied whenever codes are
        // fetched.
        String url = urlGenerator.generateCallCenterUnavailableCodeUrl(userProfile);
        
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
  
        return xsiParser.parseCallCenterUnavailableCodeXmlResponse(httpResult);
    }

    public CallCenterData getCallCenterServicesRequest(UserProfileData userProfile, boolean isBasicLicence) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateCallCenterServiceUrl();
        
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
 
        CallCenterData callCenterData = xsiParser.parseCallCenterServicesXmlResponse(httpResult);
        
        if (callCenterData != null) {
            // Unavailable codes cost one extra GET and are fetched only when the licence is not
            // basic; with a basic licence that field is left as parsed.
            if (!isBasicLicence) {
                callCenterData.setUnavailableCodesData(getCallCenterUnavailableCodeRequest(userProfile));
            }
            ArrayList<CallCenterQueueData> queues = callCenterData.getCallCenterQueues();
            if (queues != null) {
                // One profile GET per queue to fill in its name; a failure on any queue aborts the
                // whole method, discarding the parsed data.
                for (CallCenterQueueData callCenterQueueData : queues) {
                    callCenterQueueData.setName(getCallCenterProfile(callCenterQueueData.getServiceUserId()));
                }
            }
        }

        return callCenterData;
    }

    private String getCallCenterProfile(String callCenterQueueId) throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateCallCenterProfileUrl(callCenterQueueId);
    
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
     
        return xsiParser.parseCallCenterProfile(httpResult);
    }

    public void putCallCenterServicesRequest(CallCenterData callCenterData) throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateCallCenterServiceUrl();
        String httpBody = xsiWriter.writeCallCenterServicesXml(callCenterData);
      
        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());
 
        checkXsiResponse(httpResult);
    }

    /**
     * Sends an HTTP GET Request to retrieve Personal Assistant Service Request.
     * 
     * @return Personal Assistant Service Request.
     * @throws XsiException
     */
    public PersonalAssistantData getPersonalAssistantServiceRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generatePersonalAssistantServiceUrl();
           
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
       
        PersonalAssistantData personalAssistantData = xsiParser.parsePersonalAssistantXmlResponse(httpResult);
     
        return personalAssistantData;
    }

    /**
     * Sends an HTTP PUT Request to update the Personal Assistant Service.
     * 
     * @param personalAssistantData
     *            the current personal assistant data on the server. Use to hold
     *            the new values
     * @throws XsiException
     */
    public void putPersonalAssistantServiceRequest(PersonalAssistantData personalAssistantData) throws XsiException {
    	checkCredentials();

        String url = urlGenerator.generatePersonalAssistantServiceUrl();
        String httpBody = xsiWriter.writePersonalAssistantXml(personalAssistantData);

        Reader httpResult = httpRetriever.put(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getSupportedServerVersion());

        checkXsiResponse(httpResult);
    }

    /**
     * Sends an HTTP GET Request to retrieve UVS data.
     * 
     * @return the UVS data
     * @throws XsiException
     */
    public UVSData getUVSDataRequest() throws XsiException {
    	checkCredentials();
    
        String url = urlGenerator.generateUVSDataUrl();
 
        // UVS requests use their own protocol version from getVersionForUVS.
        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getVersionForUVS());
  
        UVSData uvsData = xsiParser.parseUVSDataXmlResponse(httpResult);
      
        return uvsData;
    }

    /**
     * Sends an HTTP POST Request to create a UVS room
     * 
     * @return the uvs room id or null if not successful
     * @throws XsiException
     */
    public String postUVSInstantRoomRequest() throws XsiException {
    	checkCredentials();
    	
        String url = urlGenerator.generateUVSRoomUrl();
        String httpBody = xsiWriter.writeUVSInstantRoomXml();

        // postUVSRoom returns a header string instead of a Reader. The room id is everything after
        // "collaborate/room" plus one separator character, e.g. ".../collaborate/room/R1" gives
        // "R1".
        String header = httpRetriever.postUVSRoom(url, username, password, isToken, httpBody, broadWorksProtocolVersion.getVersionForUVS());
        String roomId = null;
        // An empty header, or one without the marker, leaves roomId null.
        if (!TextUtils.isEmpty(header)) {
        	if (header.contains("collaborate/room")) {
        		roomId = header.substring(header.indexOf("collaborate/room") + "collaborate/room".length() + 1);
        	}
        }

        return roomId;
    }

    public BroadWorksVersion getVersion() throws XsiException {
        checkCredentials();
        String url = urlGenerator.generateVersionUrl();

        Reader httpResult = httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());

        BroadWorksVersion version = xsiParser.parseVersion(httpResult);
        // Reconfiguring here changes the version strings sent by every later request from this
        // manager.
        broadWorksProtocolVersion.reconfigure(version);
        return version;
    }

    /**
     * Lets a caller reuse a version it already has, without a request; null is ignored, keeping
     * the current configuration.
     */
    public void setVersion(BroadWorksVersion serverVersion) {
        if (serverVersion != null) {
            broadWorksProtocolVersion.reconfigure(serverVersion);
        }
    }

    public void updatePassword(String oldPassword, String newPassword) throws XsiException {
    	checkCredentials();
    	
    	String url = urlGenerator.generatUpdatePasswordUrl();
    
    	String body = xsiWriter.writeUpdatePassword(oldPassword, newPassword);
       
        // The old and new passwords go only in the body; the request itself still authenticates
        // with the held password.
        Reader httpResult = httpRetriever.put(url, username, password, isToken, body, broadWorksProtocolVersion.getSupportedServerVersion());
      
        checkXsiResponse(httpResult);
    }
    
    public Reader downloadConfiguration(String configFileUrl, String username, String password) throws XsiException {
        // The parameters shadow the fields, so the given username and password are used, not the
        // manager's. There is no credential check and no protocol version.
        return httpRetriever.getConfigAsHttpEntity(configFileUrl, username, password);
    }
    
    private void checkCredentials() throws MissingCredentialsException {
        // Every request method calls this before building a URL, so missing credentials fail fast
        // without network traffic.
        if (!hasCredentialsAndDomain()) {
            throw new MissingCredentialsException();
        }
    }
    
	private boolean hasCredentialsAndDomain() {
		// All three must be non-empty; isToken is not consulted.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)
				&& !TextUtils.isEmpty(domain);
	}
	
	private void checkXsiResponse(Reader httpResult) throws XsiException {
		// A null Reader is reported as NetworkProblemException. Otherwise the parser decides
		// whether the Xsi response signals an error, which is how PUT and POST methods without
		// result data detect failure.
		if (httpResult == null) {
			throw new NetworkProblemException();
		}
		xsiParser.checkXsiResponse(httpResult);
	}

	public static boolean isValidURL(String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return false;
        }

        if (!urlStr.contains(PREFIX)) {
            urlStr = HTTPS + PREFIX + urlStr;
        }

        return HttpRetriever.isValidURL(urlStr);
    }

    public void doJLogout() throws XsiException {
        // No checkCredentials here, and the response Reader is neither read nor checked.
        String url = urlGenerator.generateJLogoutUrl();
        httpRetriever.get(url, username, password, isToken, broadWorksProtocolVersion.getSupportedServerVersion());
    }

    /**
     * Static, so it can run before a manager exists. It first probes the versions URL for a bearer
     * authenticate challenge, and only then fetches the provider list; if the probe fails or the
     * list cannot be read, the result is an empty list.
     */
    public static ArrayList<SsoIdp> getSsoIdpList(Context ctx, String userAgent, String domain, String context) throws XsiException {
        // Same normalization as the constructor: a scheme is added if missing and one trailing
        // slash is dropped.
        if (domain!=null) {
            if (!domain.contains(PREFIX)) {
              domain = HTTPS + PREFIX + domain;
            }
            if (domain.endsWith("/")) {
              domain = domain.substring(0, domain.length()-1);
            }
        }
        String url = domain + ctx.getString(R.string.default_actions_path) + "v2.0/versions";

        // A fresh HttpRetriever with the certificate flag false and no listener is used for each
        // step, independent of any manager instance.
        boolean hasAuthenticate = new HttpRetriever(userAgent, false, null).hasVersionsAuthenticateBearer(url);

        ArrayList<SsoIdp> result = new ArrayList<SsoIdp>();
        if (hasAuthenticate) {
            url = domain + "/authService/providers/" + context;

            Reader httpResult = new HttpRetriever(userAgent, false, null).getSsoIdpList(url);
            if (httpResult!=null) {
    	        try {
    	            StringBuilder sb = new StringBuilder();
    	            char[] cbuf = new char[100];
    	            int read;
    	            // Reads 100 characters at a time until read returns -1 at the end of the
    	            // stream or 0, collecting the whole body before parsing.
    	            do {
    	                read = httpResult.read(cbuf, 0, cbuf.length);
    	                if (read>0) {
    	                    sb.append(cbuf, 0, read);
    	                }
    	            } while (read>0);

    	            // Expects an object holding a "providers" array whose entries each have "name"
    	            // and "url". Any parse or key error is swallowed, and providers added before
    	            // the failure stay in the list.
    	            JSONObject jsonRoot = new JSONObject(sb.toString());

    	            JSONArray providersArray = jsonRoot.getJSONArray("providers");

    	            for(int i=0; i < providersArray.length(); i++) {
    	                JSONObject jsonobj = providersArray.getJSONObject(i);
    	                SsoIdp res = new SsoIdp();
    	                res.setName(jsonobj.getString("name"));
    	                res.setUrl(jsonobj.getString("url"));
    	                result.add(res);
    	            }
    	          } catch (Exception e) {   	        
    	          }
            }
        }
        return result;
    }
    
    public boolean launchSsoBrowserScreen(SsoIdp ssoIdpEntry, String scheme) {
        String encodedKey = null;
        boolean keypairUsed = false;
        try {
            // Uses the public key stored under "initial" and Base64-encodes its encoded form. If
            // that throws, encodedKey stays null, the URL is built without it and the method
            // returns false.
            encodedKey = CryptoUtils.toBase64(CryptoUtils.getRsaPublicKey(ctx, "initial").getEncoded());
            keypairUsed = true;
          } catch (Exception e) {            
          }

          String url = urlGenerator.generateSsoUrl(ssoIdpEntry, scheme, encodedKey);

          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK, and
          // ctx here may be an application context.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          ctx.startActivity(i);
          
          return keypairUsed;
    }
    
    /**
     * Convenient class for providing contacts list based on given criteria. 
     */
    public class DirectorySearchTask extends TimerTask {

        private String searchString; /** user input for searching */
        /**
         * False when the four-argument constructor is used; only the six-argument constructor sets
         * it.
         */
        private boolean shouldSearchNumbers;
        private boolean isCacheContactInfosNeeded;
        /**
         * Null unless the six-argument constructor supplies a column; it is passed to the URL
         * generator for every source.
         */
        private String sortColumn;
        private DirectoryContactsSearchListener listener;
        /**
         * Set only by stopSearch; checked before starting, between directory sources and result
         * pages, and before reporting results.
         */
        private boolean shouldStop;
        private List<SubDirectoryTypes> directorySources;

        /**
         * Creates object to be used for search in given directorySources, by given parameters.
         * Result (if any) or any related exception should be retrieved by the callback methods on
         * given searchListener.
         *
         * @param searchString  input to be used for search.
         * @param searchListener  callbacks for search results handling.
         * @param directorySources  list of directory types which should be used for search
         * @param isCacheContactInfosNeeded  flag indicating should fetch from remote
         *          control all contact infos and use them for local search, or should do
         *          direct remote control search by given searchString. If set to true local (cache)
         *          search will be performed, so remote search is avoided if possible.
         */
        public DirectorySearchTask(String searchString,
                DirectoryContactsSearchListener searchListener,
                List<SubDirectoryTypes> directorySources, boolean isCacheContactInfosNeeded) {

            // Leaves shouldSearchNumbers false and sortColumn null; every search method of the
            // manager uses the six-argument constructor instead.
            this.searchString = searchString;
            this.listener = searchListener;
            this.directorySources = directorySources;
            this.isCacheContactInfosNeeded = isCacheContactInfosNeeded;
        }

        public DirectorySearchTask(String searchString, String sortColumnSearch, boolean shouldSearchNumbers, DirectoryContactsSearchListener searchListener,
                List<SubDirectoryTypes> directorySources,  boolean isCacheContactInfosNeeded) {

            this(searchString, searchListener, directorySources, isCacheContactInfosNeeded);
            this.shouldSearchNumbers  = shouldSearchNumbers;
            sortColumn = sortColumnSearch;
        }

        /**
         * Stops pending search of the task.
         */
        public void stopSearch() {
            shouldStop =  true;
        }

        @Override
        public void run() {
            // A task stopped before the timer runs it does nothing and calls no listener method.
            if (!shouldStop) {
                if (isCacheContactInfosNeeded) {
                    searchInCachedGlobalContacts(searchString, listener);
                } else {
                    search(searchString, listener);
                }
            }
        }

        private void search(String searchString, DirectoryContactsSearchListener listener) {
            try {
                // A stopped search yields null or stale results, and the check below suppresses
                // the completed callback. An XsiException is still reported, even after a stop.
                ArrayList<ContactInfo> result = getDirectorySearchRequest(searchString);

                if (!shouldStop) {
                    listener.onSearchCompleted(result, searchString);
                }
            } catch (XsiException e) {
                listener.onSearchFailed(e);
            }
        }

        private void searchInCachedGlobalContacts(String searchString,
                DirectoryContactsSearchListener listener) {

            // Only one thread loads the full directory at a time; a thread waiting here finds
            // globalContacts already set and skips the load.
            globalContactsLock.lock();
            if (globalContacts == null) {
                try {
                    // The empty search text is sent to every directory source, and the combined
                    // result becomes the cache.
                    ArrayList<ContactInfo> result = getDirectorySearchRequest("");
                    // A null result, returned when the load was stopped, leaves the cache null so
                    // the next cached search retries the load.
                    if (result != null) {
                        globalContacts = result;
                    }
                } catch (XsiException e) {
                    // After onSearchFailed the method continues; with the cache still null and the
                    // task not stopped, onSearchCompleted follows with null results.
                    listener.onSearchFailed(e);
                }
            }
            globalContactsLock.unlock();

            if (!shouldStop) {

                final ArrayList<ContactInfo> results;

                if (globalContacts == null) {
                    results = null;
                } else if (TextUtils.isEmpty(searchString) || "*".equals(searchString)) {
                    // An empty string or "*" returns everything. clone gives a shallow copy, so
                    // the listener can change the list without touching the cache, though the
                    // ContactInfo objects are shared.
                    results = (ArrayList<ContactInfo>) globalContacts.clone();
                } else {

                    // Lowercased once here; each field is lowercased in containsSearchString, so
                    // matching ignores case in the default locale.
                    final String lowerCaseSearchString = searchString.toLowerCase();

                    results = new ArrayList<ContactInfo>();
                    for (int i = 0; i < globalContacts.size(); i++) {
                        ContactInfo contactInfo = globalContacts.get(i);

                        // Example for first name "Ann", last name "Lee": "ann l", "lee a" and
                        // "lee, ann" all match through the three name orders. The Hg names are
                        // joined without a space. Number, extension, mobile, email and impId match
                        // as plain substrings.
                        if (containsSearchString(contactInfo.getFirstName() + " " + contactInfo.getLastName(), lowerCaseSearchString)
                                || (containsSearchString(contactInfo.getLastName() + " " + contactInfo.getFirstName(), lowerCaseSearchString))
                                || (containsSearchString(contactInfo.getLastName() + ", " + contactInfo.getFirstName(), lowerCaseSearchString))
                                || (containsSearchString(contactInfo.getHgLastName() + contactInfo.getHgFirstName(), lowerCaseSearchString))
                                || containsSearchString(contactInfo.getNumber(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getExtension(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getMobile(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getEmailAddress(), lowerCaseSearchString)
                                || containsSearchString(contactInfo.getImpId(), lowerCaseSearchString)) {

                            results.add(contactInfo);
                        }
                    }
                }

                // Checked again because filtering a large cache takes time and stopSearch may have
                // been called meanwhile.
                if (!shouldStop) {
                    listener.onSearchCompleted(results, searchString);
                }
            }
        }

        /**
         * A null or empty field never matches, so a contact without an email is not excluded for
         * the other fields.
         */
        private boolean containsSearchString(String string, String lowerCaseSearchString) {
            return !TextUtils.isEmpty(string) && string.toLowerCase().contains(lowerCaseSearchString);
        }

        // ================= DIRECTORY SEARCH METHODS ===================== //

        /**
         * Search request on all given directory sources
         * 
         * @param searchString
         * @return the found contacts, or null if the search was stopped or searchString is null
         * @throws XsiException
         */
        private ArrayList<ContactInfo> getDirectorySearchRequest(String searchString) throws XsiException {
                
                // A null text yields null and sends no request; other text is trimmed, so "  ann "
                // is searched as "ann".
                if (searchString == null) {
                    return null;
                }
                searchString = searchString.trim();

                checkCredentials();

                ArrayList<ContactInfo> allContactsData = new ArrayList<ContactInfo>();

                for(SubDirectoryTypes dirTypes : directorySources)
                { 
                	
                    // Whether full-name search is available comes from the protocol version, so it
                    // depends on the last getVersion or setVersion call.
                    StringBuilder enterpriseUrlStringBuilder = urlGenerator.generateDirectoryUrlStringBuilder(searchString, sortColumn, shouldSearchNumbers, dirTypes, broadWorksProtocolVersion.hasEnterpriseDirectorySupportForSearchByFullName());
                    ArrayList<ContactInfo> contactsData = doHttpSubDirectoryRequest(enterpriseUrlStringBuilder.toString(), dirTypes);
                    if (contactsData != null) {
                        allContactsData.addAll(contactsData);
                    }

                	// Checked after each source: a stop discards all collected results instead of
                	// returning a partial list.
                	if(shouldStop) {
                		return null;
                	}
                }
                return allContactsData;

        }

        private ArrayList<ContactInfo> doHttpSubDirectoryRequest(String finalUrlString, SubDirectoryTypes subDirectoryType)
        		throws HttpXsiException, XsiRequestException, XsiException {
            int tempStartAtDirIndex = 0;
            ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
            // Paging parameters are appended with '&' if the URL already has a query and with '?'
            // otherwise.
            char preStartChar = finalUrlString.contains("?") ? '&' : '?';

            String newUrl = finalUrlString;
            while (!shouldStop) {

                Reader httpResult = httpRetriever.get(newUrl, username, password, isToken, broadWorksProtocolVersion.getDirectoryVersion(subDirectoryType));
               
                // A null Reader ends paging and returns whatever pages were collected so far.
                if (httpResult == null) {
                    return result;
                }
                
                // The parser appends this page to result and returns the total number of records
                // the server reports for the search.
                int totalAvailableRecords = xsiParser.parseSubDirTotalXmlResponse(httpResult, result, subDirectoryType);
                // start is one-based: after 50 collected records the next request asks for
                // start=51. It is always appended to the base URL, never to the previous page URL.
                tempStartAtDirIndex = result.size() + 1;
                newUrl = finalUrlString + preStartChar + "start=" + Integer.toString(tempStartAtDirIndex);

                // Example with a total of 120 and pages of 50: requests use no start, then
                // start=51, then start=101, and after 120 records the list is returned. A total of
                // 0 ends after the first request.
                if (result.size() >= totalAvailableRecords) {
                    return result;
                }
            }

            // Reached only when stopSearch interrupts paging; getDirectorySearchRequest skips a
            // null page list.
            return null;
        }

    }
}
