package com.belrito.android.xsilibrary.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.R;
import com.belrito.android.xsilibrary.XsiServiceName;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.SubDirectoryTypes;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.sso.SsoIdp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 *  This class contains specific code to Xtended Service Interface
 *  URL generation
 */
public class URLGenerator {
    /**
     * Builds XSI request URLs from a server domain, a user name and path strings read from app
     * resources. Every per-user URL is domainWithActions + user path + URL-encoded username + a
     * resource path, so those resources decide where slashes fall.
     */
    private static final String TAG = URLGenerator.class.getSimpleName();
    private static final int MAX_EXTENSION_LENGTH = 22;
    private static final int MAX_MOBILENO_LENGTH = 30;
    private static final int MAX_NUMBER_LENGTH = 25;

    private Context ctx;
    private String username;
    private String domainWithActions;
    private String domainWithActionsNoVersion;
    // domain without any actions or version path added
    private String plainDomain;

    /**
     * The domain is kept in three forms: plainDomain with any "/com.belrito.xsi-actions" suffix
     * cut off, domainWithActionsNoVersion ending in the actions path, and domainWithActions with
     * the default XSI version added. A null domain leaves both actions forms null, and every
     * generator that reads them then yields "null..." or throws.
     */
    public URLGenerator(Context ctx, String username, String domain,
            String xsiActionsPath) {
        this.ctx = ctx;
        this.username = username;
        this.plainDomain = domain;
        
        
        String actionsPathToUse;
        if (TextUtils.isEmpty(xsiActionsPath)) {
            // if there's no xsi-actions version, use default
            actionsPathToUse = ctx.getString(R.string.default_actions_path);
        } else {
            // make sure we have the correct format
            if (!xsiActionsPath.startsWith("/")) {
                // For example "com.belrito.xsi-actions" becomes "/com.belrito.xsi-actions/"
                // after this and the next line, so the version string can be appended straight
                // after it.
                xsiActionsPath = "/" + xsiActionsPath;
            }
            actionsPathToUse = !xsiActionsPath.endsWith("/") ? xsiActionsPath + "/" : xsiActionsPath;
        }

        // plainDomain is the base for meet-me URLs, whose bridge and conference URIs are appended
        // to it as they are. Cutting at the first occurrence drops everything from the actions
        // segment onward, including any path after it.
        if(plainDomain != null && plainDomain.contains("/com.belrito.xsi-actions")) {
            plainDomain = plainDomain.substring(0, plainDomain.indexOf("/com.belrito.xsi-actions"));
        }
        
        // This starts again from the raw domain argument, not from the trimmed plainDomain, so a
        // domain that already holds the actions path keeps it here.
        domainWithActions = domain;
        if (domainWithActions != null) {
            // this ensure that if domain is entered as example.example/user then the
            // correct actions base url can be formed
            if (domainWithActions.endsWith("/user")) {
                domainWithActions = domainWithActions.substring(0,
                        domainWithActions.length() - "/user".length());
            }

            // append the actions path only if it's not already there
            if (actionsPathToUse.endsWith("/") && domainWithActions.endsWith(
                    actionsPathToUse.substring(0, actionsPathToUse.length() - 1))) {
                domainWithActions = domainWithActions + "/";
            } else if (!domainWithActions.contains(actionsPathToUse)) {
                domainWithActions = domainWithActions + actionsPathToUse;
            }

            // This is taken before the version is added, and a version already in the domain is
            // cut off below, so it ends with the trailing slash of the actions path.
            // getMobileIdentityUrl relies on that slash.
            domainWithActionsNoVersion = domainWithActions;

            // this ensure xsi actions without version has correct version
            // appended, then all other URLs can append off of the returned base
            // URL
            String xsiVersion = ctx.getString(R.string.default_xsi_version);
            // The version is only skipped when the domain already ends with it. A domain with a
            // version followed by more path gets a second version appended.
            if (!domainWithActions.endsWith(xsiVersion)) {
                domainWithActions = domainWithActions + xsiVersion;
            }
            if (domainWithActionsNoVersion.endsWith(xsiVersion)) {
                domainWithActionsNoVersion = domainWithActionsNoVersion.substring(0,
                        domainWithActionsNoVersion.length() - xsiVersion.length());
            }
        }
    }
    
    /**
     * Assumes a non-null domain and that domainWithActionsNoVersion ends in "/". The last
     * character is dropped without checking it, unlike generateMobilityCallingLineIdUrl.
     */
    public String getMobileIdentityUrl(String mobileIdentityUrl) {
        // strip off the last character (trailing slash) of the domain
        return domainWithActionsNoVersion.substring(0,
                domainWithActionsNoVersion.length() - 1)
                + mobileIdentityUrl;
    }

    /**
     * Builds an exact, case-insensitive enterprise directory lookup by IM&P id. The "/i" modifier
     * follows the encoded value and is not encoded itself.
     */
    public StringBuilder generateEnterpriseImpIdUrlStringBuilder(String impId) {
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());

        // ?impId={type}[/{modifier}]   :{type}[/{modifier}]
        enterpriseUrlStringBuilder.append("?impId=");
        enterpriseUrlStringBuilder.append(encodeString(impId));
        enterpriseUrlStringBuilder.append("/i");

        return enterpriseUrlStringBuilder;
    }

    public StringBuilder generateEnterpriseUserIdUrlStringBuilder(String userId) {
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());

        enterpriseUrlStringBuilder.append("?userId=");
        enterpriseUrlStringBuilder.append(encodeString(userId));
        return enterpriseUrlStringBuilder;
    }

    /**
     * Number search in a directory. The number gets wildcards and is encoded, then it is cut to at
     * most 21 characters when it is longer than 22. For enterprise directories it is also sent as
     * extension and mobile number, joined with OR.
     */
    public StringBuilder generatePhoneSearchDirectoryUrlStringBuilder(
            String number, SubDirectoryTypes directoryType) {

        StringBuilder urlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());

        urlStringBuilder.append(directoryType.getUrlPath());

        String s = prepareSearchString(number);
        // The length is measured after encoding, so escaped characters count three each. The
        // number is shortened before encoding, so no escape or wildcard is cut.
        String searchNumber = number.replace("*", "");
        while (s.length() > MAX_EXTENSION_LENGTH && searchNumber.length() > 0) {
            // searching by extension can be no longer than 22 digits
            searchNumber = searchNumber.substring(0, searchNumber.length() - 1);
            s = prepareSearchString(searchNumber);
        }

        urlStringBuilder.append("?number=").append(s);

        if (directoryType == SubDirectoryTypes.ENTERPRISE) {
            // This always holds, because the cut above leaves at most 22 characters.
            if (s.length() <= MAX_EXTENSION_LENGTH) {
                urlStringBuilder.append("&extension=").append(s);
            }

            urlStringBuilder.append("&mobileNo=").append(s);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }
        return urlStringBuilder;
    }

    /**
     * Generate a URL for directory read, searching numbers as well
     * 
     * @param searchString string to search for
     * @param directoryType type of directory
     * @param hasEnterpriseDirectorySupportForSearchByFullName flag indicating SWS directory support for
     *                      searching by full name
     * @return URL
     */
    public StringBuilder generateDirectoryUrlStringBuilder(String searchString,
            SubDirectoryTypes directoryType, boolean hasEnterpriseDirectorySupportForSearchByFullName) {
        return generateDirectoryUrlStringBuilder(searchString, null, true,
                directoryType, hasEnterpriseDirectorySupportForSearchByFullName);
    }

    /**
     * Generate a URL for directory read
     * 
     * @param searchString string to search for
     * @param sortColumn criteria for sorting
     * @param shouldSearchNumbers flag indicating whether number criteria are added to the search
     * @param directoryType type of directory
     * @param hasEnterpriseDirectorySupportForSearchByFullName flag indicating SWS directory support for
     *                      searching by full name
     * @return URL
     */
    public StringBuilder generateDirectoryUrlStringBuilder(String searchString,
            String sortColumn, boolean shouldSearchNumbers,
            SubDirectoryTypes directoryType,
            boolean hasEnterpriseDirectorySupportForSearchByFullName) {
        // ENTERPRISE picks full-name search or the split first/last name form, depending on what
        // the server supports. Every other directory type uses the generic name/number search.
        StringBuilder builder;
        switch (directoryType) {
            case ENTERPRISE:
                if (hasEnterpriseDirectorySupportForSearchByFullName) {
                    builder = generateEnterpriseUrlStringBuilder(searchString,
                            sortColumn, shouldSearchNumbers);
                } else {
                    builder = generateEnterpriseUrlStringBuilderForOldServer(searchString);
                }
                break;
            default:
                builder = generateSubDirUrlStringBuilder(searchString, directoryType);
        }
        return builder;
    }

    /**
     * An empty or "*" search string yields the bare enterprise directory URL with no filters, and
     * sortColumn is ignored. Otherwise the name, email and IM&P id are always searched; number,
     * extension and mobile are added only if shouldSearchNumbers is set and the encoded string
     * fits the field's length limit.
     */
    private StringBuilder generateEnterpriseUrlStringBuilder(String searchString,
            String sortColumn, boolean shouldSearchNumbers) {
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());

        if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            String s = prepareSearchString(searchString);

            enterpriseUrlStringBuilder.append("?name=").append(s).append("/i");
            // The limits are compared against the encoded length, wildcards included. For example
            // "123" becomes "*123*", encoded to "%2A123%2A", which is 9 characters.
            if (shouldSearchNumbers && s.length() <= MAX_NUMBER_LENGTH) {
                enterpriseUrlStringBuilder.append("&number=").append(s);
            }
            if (shouldSearchNumbers && s.length() <= MAX_EXTENSION_LENGTH) {
                enterpriseUrlStringBuilder.append("&extension=").append(s);
            }
            if (shouldSearchNumbers && s.length() <= MAX_MOBILENO_LENGTH) {
                enterpriseUrlStringBuilder.append("&mobileNo=").append(s);
            }

            enterpriseUrlStringBuilder.append("&emailAddress=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&impId=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=true");
            // sortColumn is appended without encoding.
            if (sortColumn != null) {
                enterpriseUrlStringBuilder.append("&sortColumn=").append(sortColumn);
            }
        }

        return enterpriseUrlStringBuilder;
    }

    /**
     * For old SWS which doesn't support search by full name, it is necessary to divide the searchString.
     * 
     * @param searchString string to search for
     * @return url string builder
     */
    private StringBuilder generateEnterpriseUrlStringBuilderForOldServer(String searchString) {
        // Unlike the other search builders, this dereferences searchString first, so a null value
        // throws here.
        StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        enterpriseUrlStringBuilder.append(SubDirectoryTypes.ENTERPRISE.getUrlPath());

        // Since it might be a user's first name and last name, we check if it
        // has word space or not.
        // If not we just send entire string as first/last/number/extension/mobile.
        boolean containsSpace = false;
        // Only the first space splits the string. For "Ann Marie Lee" the first name is "Ann" and
        // the last name is "Marie Lee".
        int spaceLoc = searchString.indexOf(' ', 0);
        if (spaceLoc != -1) {
            containsSpace = true;
        }

        // The split form ANDs the first and last names and sends no number fields. A string with a
        // space goes this way even when it is only spaces, and then searches "**" for both names.
        if (containsSpace) {
            String firstName = prepareSearchString(searchString.substring(0, spaceLoc).trim());
            String lastName = prepareSearchString(searchString.substring(spaceLoc, searchString.length()).trim());
            enterpriseUrlStringBuilder.append("?firstName=").append(firstName).append("/i");
            enterpriseUrlStringBuilder.append("&lastName=").append(lastName).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=false");
        }

        else if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            String s = prepareSearchString(searchString);

            enterpriseUrlStringBuilder.append("?firstName=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&lastName=").append(s).append("/i");
            if (s.length() <= MAX_NUMBER_LENGTH) {
                enterpriseUrlStringBuilder.append("&number=").append(s);
            }
            if (s.length() <= MAX_EXTENSION_LENGTH) {
                enterpriseUrlStringBuilder.append("&extension=").append(s);
            }
            if (s.length() <= MAX_MOBILENO_LENGTH) {
                enterpriseUrlStringBuilder.append("&mobileNo=").append(s);
            }
            enterpriseUrlStringBuilder.append("&emailAddress=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&impId=").append(s).append("/i");
            enterpriseUrlStringBuilder.append("&searchCriteriaModeOr=true");
        }

        return enterpriseUrlStringBuilder;
    }

    /**
     * Searches name (case-insensitive) or number with the same prepared string. An empty or "*"
     * search returns the unfiltered directory URL.
     */
    private StringBuilder generateSubDirUrlStringBuilder(String searchString,
            SubDirectoryTypes directoryType) {
        StringBuilder urlStringBuilder = generateDefaultUrlStringBuilder(getDirectoriesPath());
        urlStringBuilder.append(directoryType.getUrlPath());

        if (!TextUtils.isEmpty(searchString) && !"*".equals(searchString)) {
            String s = prepareSearchString(searchString);

            urlStringBuilder.append("?name=").append(s).append("/i");
            urlStringBuilder.append("&number=").append(s);
            urlStringBuilder.append("&searchCriteriaModeOr=true");
        }

        return urlStringBuilder;
    }

    /**
     * Any "*" already in the input is removed, and the value is wrapped in leading and trailing
     * wildcards. URLEncoder then turns each "*" into "%2A".
     */
    private String prepareSearchString(String searchString) {
        // TODO: Are we supposed to remove the search filters if there's already
        // wildcards? It would seem to me that the user isn't searching with
        // wildcards, so again this is a source of confusion
        return encodeString("*" + searchString.replace("*", "")
                + "*");
    }

    /**
     * Both addresses are form-encoded, so a leading "+" is sent as "%2B".
     */
    public String generateImrnUrl(String callingPartyNumber, String calledPartyNumber) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getImrnPath());

        finalUrlStringBuilder.append("?callingPartyAddress=");
        finalUrlStringBuilder.append(encodeString(callingPartyNumber));

        finalUrlStringBuilder.append("&calledPartyAddress=");
        finalUrlStringBuilder.append(encodeString(calledPartyNumber));

        return finalUrlStringBuilder.toString();
    }

    /**
     * Generate URL for new call request for operation
     * POST <actions base>/user/<userId>/calls?address=<address>
     *      [&conferenceId=<conference Id>]
     *      [&pin=<pin>]
     *      [&location=<location name>]
     *      
     * For UVS, it is
     * POST <actions base>/user/<userId>/calls?address=<address>
     *      [&roomId=<room URI>]
     *      
     * @param calledPartyNumber DN of destination
     * @param conferenceId id of conference (can be null)
     * @param pin pin of the conference (can be null)
     * @param isBroadWorksMobilityFeatureSupported should BW Mobility feature be used to place this call
     * @param isUVS true if using UVS
     * @return URL
     */
    public String generateNewCallUrl(String calledPartyNumber, String conferenceId,
            String pin, boolean isBroadWorksMobilityFeatureSupported, boolean isUVS) {
        // The pin is sent only for a non-UVS conference with a conferenceId. With UVS, or without
        // a conferenceId, any pin is dropped.
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getNewCallPath());
        finalUrlStringBuilder.append("?address=");

        finalUrlStringBuilder.append(encodeString(calledPartyNumber));

        if (isBroadWorksMobilityFeatureSupported) {
            // The location value is a fixed literal, so it goes in without encoding.
            finalUrlStringBuilder.append("&location=Mobility");
        }

        if (!TextUtils.isEmpty(conferenceId)) {
            if (isUVS) {
                finalUrlStringBuilder.append("&roomId=");
                finalUrlStringBuilder.append(encodeString(conferenceId));
            } else {
                finalUrlStringBuilder.append("&conferenceId=");
                finalUrlStringBuilder.append(encodeString(conferenceId));
                if (!TextUtils.isEmpty(pin)) {
                    // we only want to append the pin when meet me conferencing
                    finalUrlStringBuilder.append("&pin=");
                    finalUrlStringBuilder.append(encodeString(pin));
                }
            }
        }
        return finalUrlStringBuilder.toString();
    }

    public String generateServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .toString();
    }

    public String generateAccessDevicesUrl() {
        return generateDefaultUrlStringBuilder(getDevicePath())
                .toString();
    }

    public String generateRemoteOfficeUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("RemoteOffice")
                .toString();
    }

    public String generateBroadWorksMobilityUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("BroadWorksMobility")
                .toString();
    }

    /**
     * Same base as getMobileIdentityUrl, but it removes the trailing slash only if one is there.
     */
    public String generateMobilityCallingLineIdUrl(String mobileIdentityUrl) {
        StringBuilder url = new StringBuilder((domainWithActionsNoVersion));
        if (url.toString().endsWith("/")) {
            url.deleteCharAt(url.length() - 1);
        }
        return url.append(mobileIdentityUrl).toString();
    }

    public String generateVoiceMessagingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("VoiceMessaging")
                .toString();
    }

    public String generateXSILoginTokenUrl() {
        return generateDefaultUrlStringBuilder(getProfileLoginTokenPath())
                .toString();
    }

    /**
     * messageId is appended without encoding; a null id gives the collection URL.
     */
    public String generateVoiceMessagingMessagesUrl(String messageId) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder("/VoiceMessagingMessages");
        if (messageId != null) {
            finalUrlStringBuilder.append("/");
            finalUrlStringBuilder.append(messageId);
        }
        return finalUrlStringBuilder.toString();
    }

    public String generatePendingVoiceMessgingUrl() {
        return generateDefaultUrlStringBuilder("/calls/MessageSummary")
                .toString();
    }

    public String generateJLogoutUrl() {
        return generateDefaultUrlStringBuilder("/j_logout").toString();
    }

    /**
     * The callback is "<scheme>://authCallback" already percent-encoded. The scheme and publicKey
     * are not encoded, so they must already be URL-safe.
     */
    public String generateSsoUrl(SsoIdp idp, String scheme, String publicKey) {
        StringBuilder ssoUrl =
            new StringBuilder(idp.getUrl())
                .append("?")
                .append("url=")
                .append(scheme)
                .append("%3A%2F%2FauthCallback");
        if (!TextUtils.isEmpty(publicKey)) {
            ssoUrl.append("&").append("key=").append(publicKey);
        }

        return ssoUrl.toString();
    }

    /**
     * Generate URL for voice greetings using xsi server base url
     * and the user ID as the directory identity for the request
     *
     * @return appended userId to GET
     */
    public String generateVoiceGreetingsUrl() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());

        finalUrlStringBuilder.append("VoiceMessaging");
        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append("Greetings");

        return finalUrlStringBuilder.toString();
    }
    
    public String generateSimRingPersonalUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("SimultaneousRingPersonal")
                .toString();
    }

    public String generateCallWaitingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
            .append("CallWaiting")
            .toString();
    }
    
    /**
     * tn goes into the path without encoding. The same holds for the BroadWorks Anywhere and
     * Sequential Ring location URLs below.
     */
    public String generateSimultaneousRingLocDeleteUrl(String tn) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("SimultaneousRingPersonal");
        finalUrlStringBuilder.append("/Location/");
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }
    
    public String generateBroadWorksAnywhereServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("BroadWorksAnywhere")
                .toString();
    }
    
    public String generateSecurityClassificationUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("SecurityClassification")
                .toString();
    }
    
    public String generateCallRecordingUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("CallRecording")
                .toString();
    }
    
    public String generateFACUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath())
                .append("FAC")
                .toString();
    }

    public String generateCallSettingsSupportedServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .toString();
    }
    
    /**
     * Generates the url of the call settings service of the given type
     * @param type service type
     * @return service url
     */
    public String generateCallSettingsServicesUrl(int type) {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append(XsiServiceName.getNameForType(type))
                .toString();
    }
    
    public String generateProfileUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath())
                .toString();
    }

    /**
     * Generates the BroadWorks Anywhere location url for the given number.
     * 
     * @param tn is the directory number that you wish to retrieve the
     *            information of
     * @return the base url string
     */
    public String generateBroadWorksAnywhereLocServicesUrl(String tn) {
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }

    public String generateBasicCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getBasicCallLogPath())
                .toString();
    }

    /**
     * Received takes precedence over missed. Any log that is neither is treated as placed, and
     * enhanced logs use the enhanced call log path.
     */
    public String generateCallLogDeleteUrl(CallLogInfo callLog) {
        StringBuilder finalUrlStringBuilder;
        if (callLog.isEnhanced()) {
            finalUrlStringBuilder = generateDefaultUrlStringBuilder(getEnhancedCallLogPath());
        } else {
            finalUrlStringBuilder = generateDefaultUrlStringBuilder(getBasicCallLogPath());
        }
        if(callLog.isReceived()) {
            finalUrlStringBuilder.append("received");
        } else if (callLog.isMissed()) {
            finalUrlStringBuilder.append("missed");
        } else {
            finalUrlStringBuilder.append("placed");
        }
        finalUrlStringBuilder.append("/");
        // The id is appended without encoding.
        finalUrlStringBuilder.append(callLog.getId());
        return finalUrlStringBuilder.toString();
    }

    public String generateEnhancedCallLogServiceUrl() {
        return generateDefaultUrlStringBuilder(getEnhancedCallLogPath())
            .toString();
    }

    /**
     * Type codes other than 64, 32 and 128 get no category, so the URL addresses the whole
     * enhanced call log path.
     */
    public String generateEnhancedCallLogDeleteUrl(int type) {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getEnhancedCallLogPath());
        if(64 == type) {
            finalUrlStringBuilder.append("received");
        } else if (32 == type) {
            finalUrlStringBuilder.append("missed");
        } else if(128 == type) {
            finalUrlStringBuilder.append("placed");
        }
        return finalUrlStringBuilder.toString();
    }

    /**
     * Generates the base url of the BroadWorks Anywhere locations.
     * 
     * @return the base url string
     */
    public String generateBroadWorksAnywhereLocServicesUrl() {
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        return finalUrlStringBuilder.toString();
    }
    
    public String generateBroadWorksAnywhereLocDeleteUrl(String tn) {
        StringBuilder finalUrlStringBuilder = generateBroadWorksAnywhereLocStringBuilder();
        finalUrlStringBuilder.append(tn);
        return finalUrlStringBuilder.toString();
    }
    
    
    public String generateSequentialRingServicesUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
            .append("SequentialRing")
            .toString();
    }
    
    public String generateSequentialRingDeleteUrl(String tn) {
        return generateDefaultUrlStringBuilder(getServicesPath())
            .append("SequentialRing")
            .append("/Location/")
            .append(tn)
            .toString();
    }

    /**
     * Generates the call center unavailable code url from the group and
     * service provider of the user profile.
     * 
     * @param userProfile the userProfile that will provide path info
     * @return the uri pointing to call center unavailable codes
     */
    public String generateCallCenterUnavailableCodeUrl(UserProfileData userProfile) {
        // Uri.Builder encodes the group id and the query values, whereas the string-built URLs
        // here put some values in raw. appendEncodedPath adds its literal unchanged.
        Uri.Builder uriBuilder = Uri.parse(domainWithActions + getGroupPath()).buildUpon();
        uriBuilder.appendPath(userProfile.getGroupId());
        uriBuilder.appendEncodedPath("services/callcenter/unavailablecodes");

        // The same service provider value is sent under a different parameter name depending on
        // whether the profile is an enterprise.
        if (userProfile.isEnterprise()) {
            uriBuilder.appendQueryParameter("enterpriseId", userProfile.getServiceProvider());
        } else {
            uriBuilder.appendQueryParameter("serviceproviderId", userProfile.getServiceProvider());
        }
        return uriBuilder.toString();
    }

    /**
     * Generates url for call center.
     *
     * @return the base url string
     */
    public String generateCallCenterServiceUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
            .append("callcenter")
            .toString();
    }

    /**
     * Generate the complete URL for call center service profile.
     * <actions base>/callcenter/<serviceUserId>/profile
     * 
     * @param serviceUserId id of the call center service user
     * @return the complete url for call center service profile of the supplied service user id.
     */
    public String generateCallCenterProfileUrl(String serviceUserId) {
        // encode the service user id
        serviceUserId = encodeString(serviceUserId);
        // This path is built from the versioned actions base, with no user segment.
        StringBuilder cCenterUrl = new StringBuilder(domainWithActions)
            .append("/")
            .append("callcenter")
            .append("/")
            .append(serviceUserId)
            .append("/profile");
        return cCenterUrl.toString();
    }
    
    /**
     * Generates url for personal assistant.
     * GET/PUT/POST <actions base>/user/<userId>/services/personalassistant
     *
     * @return Returns the url string for personal assistant.
     */
    public String generatePersonalAssistantServiceUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("personalassistant")
                .toString();
    }

    /**
     * Generates url for meet me conference path
     * GET <actions base>/user/<userId>/services/meetmeconference
     * @return Returns the url string for meet me conference
     */
    public String generateMeetMeConferencePath() {
        return generateDefaultUrlStringBuilder(getServicesPath())
            .append("meetmeconference")
            .toString();
    }

    /**
     * Generates url for meet me conference room
     * GET <domain><bridgeUri>
     * @param bridgeData bridge providing the uri
     * @return Returns the url string for meet me conference room.
     */
    public String generateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridgeData) {
        // bridgeData's URI is appended to the domain with no separator, so it has to start with
        // "/". The same holds for the two meet-me URLs below.
        return this.plainDomain + bridgeData.getBridgeUri();
    }

    /**
     * Generates url to create meet me conference room
     * POST <domain><bridgeUri>/conference
     * @param bridgeData bridge providing the uri
     * @return url string to create a meet me conference room
     */
    public String generateCreateMeetMeConferenceRoomUrl(MeetMeConferenceBridgeData bridgeData) {
        return this.plainDomain + bridgeData.getBridgeUri() + "/conference";
    }

    /**
     * Generates url for meet me conference room details
     *
     * GET <domain><conferenceUri>
     * @param searchedRoom room providing the conference uri
     * @return Returns the url string for meet me conference room details.
     */
    public String generateMeetMeConferenceRoomDetailsUrl(MeetMeConferenceRoomData searchedRoom) {
        return this.plainDomain + searchedRoom.getConferenceUri();
    }

    public String generatUpdatePasswordUrl() {
        return generateDefaultUrlStringBuilder(getProfilePath())
                .append("Password/Portal")
                .toString();
    }

    /**
     * @return the base url string builder of BroadWorks Anywhere locations
     */
    private StringBuilder generateBroadWorksAnywhereLocStringBuilder() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getServicesPath());
        finalUrlStringBuilder.append("BroadWorksAnywhere");
        finalUrlStringBuilder.append("/Location/");
        return finalUrlStringBuilder;
    }

    /**
     * Generate URL for retrieve all calls request for operation
     * GET <actions base>/user/<userId>/calls
     *      
     * @return URL
     */
    public String generateRetrieveAllCallsUrl() {
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getCallsPath());
        return finalUrlStringBuilder.toString();
    }
    
    /**
     * Generate URL for retrieve call details request for operation
     * GET <actions base>/user/<userId>/calls/<callid>
     *      
     * @return URL
     */
    public String generateRetrieveCallDetailsUrl(String callId) {
        // allowDetached=true is always requested. callId is appended without encoding.
        StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getCallsPath());
        finalUrlStringBuilder.append("/");
        finalUrlStringBuilder.append(callId);
        finalUrlStringBuilder.append("?allowDetached=true");
        return finalUrlStringBuilder.toString();
    }
    
    public String generateVersionUrl() {
        // The version URL hangs off the versioned base, which has no trailing slash, hence the
        // explicit "/".
        return new StringBuilder(domainWithActions)
                .append("/versions").toString();
    }

    /**
     * @return UVS Data Url
     */
    public String generateUVSDataUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("collaborate")
                .toString();
    }

    /**
     * @return UVS Room Url
     */
    public String generateUVSRoomUrl() {
        return generateDefaultUrlStringBuilder(getServicesPath())
                .append("collaborate/room")
                .toString();
    }
    
    /**
     * urlType is appended as it is, so each path resource or literal must bring its own leading
     * separator when it needs one. Several callers append a name straight after the services path,
     * which relies on that resource ending in "/".
     */
    private StringBuilder generateDefaultUrlStringBuilder(String urlType) {
        StringBuilder defaultUrlStringBuilder = new StringBuilder();
        defaultUrlStringBuilder.append(domainWithActions);
        defaultUrlStringBuilder.append(getUserPath());
        defaultUrlStringBuilder.append(encodeString(username));
        defaultUrlStringBuilder.append(urlType);
        return defaultUrlStringBuilder;
    }

    /**
     * Form-encodes as UTF-8, so spaces become "+". If the encoding is unsupported the error is
     * logged and "" is returned, so the value simply goes missing from the URL. A null argument is
     * not caught here.
     */
    private String encodeString(String string) {
        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e(TAG, "", uee);
        }
        return encodedString;
    }

    private String getNewCallPath() {
        return ctx.getString(R.string.default_newcall_url);
    }
    
    private String getServicesPath() {
        return ctx.getString(R.string.default_services_url);
    }
    
    private String getDevicePath() {
        return ctx.getString(R.string.default_device_url);
    }
    
    private String getBasicCallLogPath() {
        return ctx.getString(R.string.default_basic_calllog_url);
    }
    
    private String getUserPath() {
        return ctx.getString(R.string.default_user_path);
    }

    private String getGroupPath() {
        return ctx.getString(R.string.default_group_path);
    }

    private String getEnhancedCallLogPath() {
        return ctx.getString(R.string.default_enhanced_calllog_url);
    }
    
    private String getImrnPath() {
        return ctx.getString(R.string.default_imrn_url);
    }
    
    private String getDirectoriesPath() {
        return ctx.getString(R.string.default_directories_url);
    }
    
    private String getProfilePath() {
        return ctx.getString(R.string.default_profile_url);
    }

    private String getCallsPath() {
        return ctx.getString(R.string.default_calls_url);
    }
    
    private String getProfileLoginTokenPath() {
        return ctx.getString(R.string.default_profile_logintoken);
    }
}
