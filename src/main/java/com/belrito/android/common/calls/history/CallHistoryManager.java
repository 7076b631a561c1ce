/*
 * Downloads the user's call logs on a background thread and fills in contact details for each
 * record, through one shared instance. fetchLatestCallHistory starts a new download runnable only
 * when none exists or the last one has finished. Otherwise it just replaces the listener, so a
 * caller arriving mid-download still gets the result. The runnable picks the enhanced or standard
 * log request from the license check. It then matches each record's number against the XMPP
 * address book and, failing that, the device contacts, caching lookups per number.
 * getCurrentCallLogData exposes results only after the runnable marks itself finished, and static
 * helpers turn a record into a display number or an avatar.
 */
package com.belrito.android.common.calls.history;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.contacts.LocalContactsManager;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Singleton that holds current call history and uses a background task to retrieve latest calls.
 */
public class CallHistoryManager
{
    // numbers reported for callers without a usable number
    public static final String CALL_LOG_UNAVAILABLE = "Unavailable";
    public static final String CALL_LOG_PRIVATE     = "Private";
    public static final String CALL_LOG_ANONYMOUS   = "Anonymous";

    // Singleton
    private static CallHistoryManager instance;
    /**
     * Current or last download; null before the first fetch and after clear. Its finished flag
     * decides whether a fetch starts a new thread or only re-targets the listener.
     */
    private XsiCallHistorDownloadRunnable xsiCallHistorDownloadRunnable;

    /**
     * Returns singleton instance
     *
     * @return CallHistoryManager instance
     */
    public static CallHistoryManager getInstance()
    {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // keeps two threads that both saw null from each building an instance.
        if (instance == null)
        {
            synchronized (CallHistoryManager.class)
            {
                if (instance == null)
                {
                    instance = new CallHistoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fetch latest call history from server.
     * Set callback that will be notified on completion.
     *
     * @param callHistoryTab callback that needs to be notified after completion
     */
    public void fetchLatestCallHistory(CallHistoryFetchListener callHistoryTab)
    {
        if (xsiCallHistorDownloadRunnable == null || xsiCallHistorDownloadRunnable.isFinished())
        {
            xsiCallHistorDownloadRunnable = new XsiCallHistorDownloadRunnable(callHistoryTab);
            new Thread(xsiCallHistorDownloadRunnable, "XsiCallHistorDownloadThread").start();
        }
        else
        {
            // A download is already in flight, so no second request is made; the earlier listener
            // is replaced and will not be notified.
            xsiCallHistorDownloadRunnable.setListener(callHistoryTab);
        }
    }

    /**
     * Returns currently loaded call logs data.
     *
     * @return call logs data
     */
    public CallLogData getCurrentCallLogData()
    {
        // Before any fetch, while one is running, or after clear, callers get a new empty
        // CallLogData rather than null.
        return xsiCallHistorDownloadRunnable != null && xsiCallHistorDownloadRunnable.isFinished() ?
                xsiCallHistorDownloadRunnable.latestCallLogData :
                new CallLogData();
    }

    /**
     * Detaching the listener lets a running download finish without calling back; nulling the
     * field makes the next fetch start a new download and makes getCurrentCallLogData return empty
     * data.
     */
    public void clear()
    {
        if (xsiCallHistorDownloadRunnable != null)
        {
            xsiCallHistorDownloadRunnable.setListener(null);
            xsiCallHistorDownloadRunnable = null;
        }
    }

    private static class XsiCallHistorDownloadRunnable implements Runnable
    {
        private CallHistoryFetchListener callHistoryFetchListener;
        /**
         * Starts as an empty CallLogData and stays so if the request throws, then is replaced by
         * the server result.
         */
        private CallLogData latestCallLogData;
        private boolean isFinished;

        public XsiCallHistorDownloadRunnable(CallHistoryFetchListener callHistoryTab)
        {
            isFinished = false;
            latestCallLogData = new CallLogData();
            setListener(callHistoryTab);
        }

        public void setListener(CallHistoryFetchListener callHistoryFetchListener)
        {
            this.callHistoryFetchListener = callHistoryFetchListener;
        }

        public boolean isFinished()
        {
            return isFinished;
        }

        @Override
        public void run()
        {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            try
            {
                // The license check decides between the enhanced and the standard call log
                // request; both results are enriched the same way below.
                if (LicenseManager.getInstance().isEnhancedCallogsLicensed())
                {
                    latestCallLogData = app.getXsiRequestManager().getEnhancedCallLogRequest();
                }
                else
                {
                    latestCallLogData = app.getXsiRequestManager().getCallLogServiceRequest();
                }

                LocalContactsManager localContactsManager = new LocalContactsManager(ClientCommonApplication.getInstance());
                // Both caches are keyed by number and also hold null results, so three records
                // from one unknown number cost one address book query.
                HashMap<String, ExtendedContact> foundExtendedContacts = new HashMap<>();
                HashMap<String, String> foundLocalContacts = new HashMap<>();
                String number;
                String name;
                String foundName;
                ExtendedContact contact;

                for (CallLogInfo callLog : latestCallLogData.getAllCallLogs()) {
                	
                    number = callLog.getEnhancedNumber();
                    contact = null;
                    // containsKey rather than a null check on get, because a cached null means the
                    // number was already looked up and has no contact.
                    if (foundExtendedContacts.containsKey(number))
                    {
                        contact = foundExtendedContacts.get(number);
                    }
                    else
                    {
                        contact = app.getXmppContactManager().getAddressbook().getContactByNumber(number);
                        foundExtendedContacts.put(number, contact);
                    }

                    if (contact != null)
                    {
                        // A matched address book contact only sets the id, which populateAvatar
                        // later uses; the server-supplied name is left alone.
                        callLog.setContactId(contact.getId());
                    }
                    else
                    {
                    	foundName = null;
                        // A name cached from an earlier record with the same number is applied
                        // even when this record carries its own name.
                        if (foundLocalContacts.containsKey(number))
                        {
                        	foundName = foundLocalContacts.get(number);
                        }
                        else
                        {
                            name = callLog.getEnhancedName();
                            // Device contacts are searched only when the server name is empty or
                            // "Unavailable" in any case; a record with a real name is neither
                            // looked up nor cached.
                            if (TextUtils.isEmpty(name) || CALL_LOG_UNAVAILABLE.equalsIgnoreCase(name))
                            {
                        		foundName = localContactsManager.getContactNameByPhone(number);
                        		foundLocalContacts.put(number, foundName);
                            }                            
                        }
                        
                        if (!TextUtils.isEmpty(foundName))
                        {
                        	callLog.setEnhancedName(foundName);
                        }
                    }
                }
                
                // The listener is read at callback time on the download thread, so one set by a
                // later fetch is the one notified and none is notified after clear.
                if (callHistoryFetchListener != null) {
                    callHistoryFetchListener.onCallLogsFetched(latestCallLogData);
                }
            }
            catch (XsiException e)
            {
                if (callHistoryFetchListener != null) {
                    callHistoryFetchListener.onCallLogsFetchFailed(e);
                }
            }
            // Set after the callback, so a listener that calls getCurrentCallLogData from inside
            // its callback still receives empty data.
            isFinished = true;
        }
    }

    /**
     * Return phone number for call log record.
     * If it is empty or marked as Unavailable, Private, or Anonymous then return empty string or
     * predefined string if requested.
     *
     * @param callLogInfo        call log record
     * @param ctx                current context
     * @param showTextIfNotFound true to return predefined string if no phone number present
     * @return phone number
     */
    public static String getCallLogNumber(CallLogInfo callLogInfo, Context ctx, boolean showTextIfNotFound)
    {
        String number = callLogInfo.getEnhancedNumber();
        // Any of the three placeholder values matches regardless of case; for example "anonymous"
        // with showTextIfNotFound false returns "".
        if (TextUtils.isEmpty(number) ||
                CallHistoryManager.CALL_LOG_UNAVAILABLE.equalsIgnoreCase(number) ||
                CallHistoryManager.CALL_LOG_PRIVATE.equalsIgnoreCase(number) ||
                CallHistoryManager.CALL_LOG_ANONYMOUS.equalsIgnoreCase(number))
        {
            if (showTextIfNotFound)
            {
                number = ctx.getString(R.string.no_number);
            }
            else
            {
                number = "";
            }
        }
        return number;
    }

    /**
     * Picks the avatar for a record: XMPP avatar with initials, a conference icon, or default
     * initials, depending on the contact found by the id the download set.
     */
    public static void populateAvatar(CallLogInfo callLogInfo, ImageView avatar)
    {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ExtendedContact extContact = app.getXmppContactManager().getAddressbook()
                .getContactById(callLogInfo.getContactId());

        if (extContact != null)
        {
            XMPPContact xmppContact = ContactUtils.getXMPPContact(extContact);

            if (xmppContact != null)
            {
            	app.getXmppAvatarManager().displayImage(xmppContact.getUri(),
                        avatar, ContactUtils.getInitials(extContact, xmppContact));
            }
            else if (!extContact.getConfNumberList().isEmpty())
            {
                avatar.setImageDrawable(ResUtils.generateReusableTintedDrawable(R.drawable.avatar_conference, R.color.PrimaryButton));
            }
            else
            {
                AvatarUtils.setDefaultAvatar(avatar, ContactUtils.getInitials(extContact));
            }
        }
        else
        {
        	
            RoomBridgeData data = MockMSRPChatManager.getInstance().getMyRoomInfoData();
        	boolean endpointMatch = false;
        	String logNumber = callLogInfo.getEnhancedNumber();
        	
        	// Only compared when both numbers are non-empty. Any match type except NO_MATCH and
        	// NOT_A_NUMBER counts, so "+15551234567" against "5551234567" (NSN_MATCH) shows the
        	// conference icon.
        	if (!TextUtils.isEmpty(logNumber) && !TextUtils.isEmpty(data.getNumber()))
        	{
        		PhoneNumberUtil.MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(logNumber, data.getNumber());
        		endpointMatch = !PhoneNumberUtil.MatchType.NO_MATCH.equals(endpointMatchType) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(endpointMatchType);
        	}
        	
            if (app.getCallControllerBusinessLogic().isTestCall(logNumber) || endpointMatch)
            {
                avatar.setImageDrawable(ResUtils.generateReusableTintedDrawable(R.drawable.avatar_conference, R.color.PrimaryButton));
            }
            else
            {
                // No contact and no bridge or test-call match: initials come from the name on the
                // record, which the download may have filled from device contacts.
                AvatarUtils.setDefaultAvatar(avatar, ContactUtils.getInitials(callLogInfo.getEnhancedName()));
            }
        }
    }
}
