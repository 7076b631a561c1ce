package com.belrito.android.common.calls;

import static com.belrito.android.common.calls.CallState.*;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.util.SipUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.belrito.android.calling.R;

/**
 * This class represents a phone call between two or more parties.
 */
public class Call implements Cloneable {
	
	/**
	 * Represents the lack of a transfer call id.
	 */
	public final static int NO_TRANSFER_ID = -1;
	
	/**
	 * Conference state: conference initialization started.
	 */
	private static final int PENDING = 1;
	
	/**
	 * Conference state: the next added call will join the conference.
	 */
	private static final int PENDING_PARTICIPANT = 2;
	
	/**
	 * Conference state: the call is a conference.
	 */
	private static final int CONFERENCE = 4;
	
	/**
	 * Represents the id of the call.
	 */
	private int id;
	
	/**
	 * Represents The original originalDialedNumber that is dialed by the user.
	 */
	private String originalDialedNumber ="";
	
	/**
	 * Represents the name to be displayed for the call.
	 */
	private String displayName = "";
	
	/**
	 * Represents the number to be displayed for the call.
	 */
	private String displayNumber = "";
	
	/**
	 * Represents the vector of ContactInfo of the remote participants
	 * (contacts) on a conference call. 
	 */
	private volatile Vector<ContactInfo> remoteContactInfosList;
	
	/**
	 * Represents the state of the call.
	 */
	private volatile int state;
	
	/**
	 * Represents the state of conference call.
	 */
	private volatile int conferenceState;
	
	/**
	 * Represents the specific time when the call was initiated.
	 */
	private Date initTime;
	
	/**
	 * Represents the specific time when the call was started.
	 */
	private Date startTime;
	
	/**
	 * Represents whether the call is outgoing.
	 */
	private boolean isOutgoing;
	
	/**
	 * Represents whether the call is video.
	 */
	private volatile boolean isVideo;
	
	/**
	 * Represents the call id of the call that should be transferred.
	 */
	private int transferTalkFirstCallId;
	
	/**
	 * Represents whether the call is a FAC call
	 */
	private boolean isFAC;
	
	private String paiName = "";
	
	private String paiNumber = "";
	
	private boolean isMuted;
	
	/**
	 * Represents the security level of the call.
	 */
	private String securityLevel = "";
	
	private ArrayList<String> waitingDTMFs;
	
	private boolean isTestCall;
	/**
	 * States whether the call was transfered and connected.
	 */
	private boolean isTransferCompleted = false;
	
	/**
	 * Initializes the call.
	 * 
	 * @param transferTalkFirstCallId the call id of the call that should be transferred.
	 * @param isVideo is the call a video. 
	 * @param remoteContact the remote contact of the call.
	 * @param initialCallState initial call state.
	 * @param id id of the call.
	 */
	public Call(int id, ContactInfo remoteContact, int initialCallState, boolean isVideo, int transferTalkFirstCallId, boolean isFAC, String securityLevel) {
		// The list must exist before addRemoteContactInfo runs, which also calls isConference, so
		// conferenceState is set to UNINITIALIZED first to keep display information from being
		// rebuilt during construction.
		remoteContactInfosList = new Vector<ContactInfo>();
		this.state = UNINITIALIZED;
		this.conferenceState = UNINITIALIZED;
		this.securityLevel = "";
		// Only CALLING, RINGING and WAITING are accepted; any other value throws
		// IllegalStateException before the id or contact is stored.
		validateInitialCallState(initialCallState);
		this.id = id;
		addRemoteContactInfo(remoteContact);
		this.state = initialCallState;
		// A call is outgoing only when it starts in CALLING; RINGING and WAITING mark incoming
		// calls.
		this.isOutgoing = (initialCallState == CALLING);
		this.isVideo = isVideo;
		this.transferTalkFirstCallId = transferTalkFirstCallId;
		this.initTime = new Date();
		this.isFAC = isFAC;
		this.securityLevel = securityLevel;
	}
	
	/**
	 * Initializes the call with specified normal (not transfer talk first) properties. 
	 */
	public Call(int id, ContactInfo remoteContact, int initialCallState, boolean isVideo, int transferTalkFirstCallId, String securityLevel) {
		this(id, remoteContact, initialCallState, isVideo, transferTalkFirstCallId, false, securityLevel);
	}
	
	/**
	 * Initializes the call with specified normal (unassociated) properties. 
	 */
	public Call(int id, ContactInfo remoteContact, int initialCallState, boolean isVideo, String securityLevel) {
		this(id, remoteContact, initialCallState, isVideo, NO_TRANSFER_ID, false, securityLevel);
	}
	

   public Call(int id, ContactInfo remoteContact, int initialCallState, boolean isVideo, int transferTalkFirstCallId, boolean isFAC,String securityLevel,ArrayList<String> Dtmfs,boolean isTestCall,String originalDialedNumber) {
		// The DTMF list is stored as given and may be null; hasWaitingDTMFs treats null like an
		// empty list.
		this(id, remoteContact, initialCallState, isVideo, transferTalkFirstCallId, isFAC,securityLevel);
        this.waitingDTMFs = Dtmfs;
        this.isTestCall=isTestCall;
        this.originalDialedNumber = originalDialedNumber;
	}

   /** waitingDTMFs is a list of DTMF characters to be transmitted to the call after it is established */
   public ArrayList<String> getWaitingDTMFs() {
	return waitingDTMFs;
   }
   
  public boolean hasWaitingDTMFs(){
	   if (waitingDTMFs==null) return false;
	   return !waitingDTMFs.isEmpty();
   }
	/**
	 * Gets the current state of the call.
	 * 
	 * @return the current call state.
	 */
	public int getState() {
		return state;
	}
	
	/**
	 * Gets whether the call is a video one.
	 * 
	 * @return true if call is a video one, otherwise false.
	 */
	public boolean isVideo() {
		return isVideo;
	}
	
	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}
	
	/**
	 * Gets current call's id.
	 * 
	 * @return current call's id.
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Gets the vector of the remote contact information of the call.
	 * For a simple one to one call it contains only the information
	 * of the person mentioned in the call session set up.
	 * 
	 * @return vector of the remote participants information.
	 */
	public Vector<ContactInfo> getRemoteContactInfosList() {
		return remoteContactInfosList;
	}
	
	/**
	 * Gets the first ContactInfo from the list of remote ContactInfos.
	 * 
	 * @return the first call remote contact information.
	 */
	public ContactInfo getCallContactInfo() {
		// Throws if the list is empty; the constructor always adds one entry, but
		// removeRemoteContactInfo can remove it.
		return remoteContactInfosList.get(0);
	}
	
	/**
	 * Gets the last added contact to the conference call. 
	 * 
	 * @return the last added conference contact information.
	 */
	public ContactInfo getLastConferenceContact() {
		// Returns null for non-conference calls even when several contacts are stored.
		return isConference() ? remoteContactInfosList.get(remoteContactInfosList.size() - 1) : null;
	}
	
	/**
	 * Add one remote participant to the call.
	 * 
	 * @param contactInfo information of the remote participant.
	 */
	public void addRemoteContactInfo(ContactInfo contactInfo) {
		remoteContactInfosList.add(contactInfo);
		// Only conference calls rebuild their display text on each added participant; one-to-one
		// calls keep it until updateDisplayInformation is called.
		if (isConference()) {
			updateDisplayInformation();
		}
	}
	
	/**
	 * Removes one remote participant from the call.
	 * 
	 * @param number number of the remote participant.
	 */
	public void removeRemoteContactInfo(String number) {
		// Numbers are compared with libphonenumber, so only an exact or national-number match
		// removes a contact, and only the first match is removed; the loop breaks right after
		// removing to avoid iterating a changed list.
		for (ContactInfo contact : remoteContactInfosList) {
			String contactNumber = contact.getDefaultNumber();
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			PhoneNumberUtil.MatchType matchType = phoneUtil.isNumberMatch(number, contactNumber);
			boolean isMatch = PhoneNumberUtil.MatchType.NSN_MATCH.equals(matchType) ||
					PhoneNumberUtil.MatchType.EXACT_MATCH.equals(matchType);
			if (isMatch) {
				remoteContactInfosList.remove(contact);
				break;
			}
		}
	}
	
	/**
	 * Removes last added call participant.
	 */
	private void removeLastConferenceContact() {
		if (isPendingConference() && remoteContactInfosList.size() > 0) {
			remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
		}
	}
	
	/**
	 * Check whether the call is a conference one.
	 * 
	 * @return true if it's a conference call, otherwise false.
	 */
	public boolean isConference() {
		return conferenceState == CONFERENCE;
	}

	/**
	 * Gets the specific time at current time zone 
	 * when this call was initiated.
	 * 
	 * @return init time of the call.
	 */
	public Date getInitTime() {
		return initTime;
	}
	
	/**
	 * Start the early media for the call. User can hear something while
	 * call is still in the progress.
	 */
	public void startEarlyMedia() {
		state = EARLY_MEDIA;
	}
	
	/**
	 * Start the call.
	 */
	public void startCall() {
	    // A call resumed after handover keeps its original start time, so the displayed duration
	    // keeps counting from the first connect.
	    if (state != HANDOVER) {
	        startTime = new Date();
	    }
		state = ACTIVE;
	}
	
	/**
	 * Hold a call.
	 * All types of calls can be held no matter whether they are personal
	 * calls or conference.
	 */
	public void holdCall() {
		state = ONHOLD;
	}
	
	/**
	 * Remote hold the call.
	 */
	public void remoteHoldCall() {
		state = REMOTE_HOLD;
	}
	
	
	/**
	 * Terminate the call.
	 * All types of calls can be terminated no matter whether they are personal
	 * calls or conference.
	 */
	public void terminateCall() {
		state = TERMINATED;
	}
	
	/**
	 * Terminate the call for reason completed elsewhere.
	 */
	public void completeElsewhere() {
		state = COMPLETED_ELSEWHERE;
	}
	
	/**
	 * Starts conference initialization.
	 */
	public void initConference() {
    conferenceState = PENDING;
	}
	
	/**
	 * Sets that the next added call will be conference. 
	 */
	public void setPendingParticipant() {
		conferenceState = PENDING_PARTICIPANT;
	}
	
	/**
	 * Resets that the next call will be conference. 
	 */
	public void resetPendingParticipant() {
		conferenceState = UNINITIALIZED;
	}
	
	/**
	 * @return - true if next call will be a conference.
	 */
	public boolean isPendingParticipant() {
		return conferenceState == PENDING_PARTICIPANT;
	}
	
	/**
	 * Stops conference initialization and sets back the states.
	 */
	public void initConferenceFailed() {
		removeLastConferenceContact();
		conferenceState = UNINITIALIZED;
	}
	
	/**
	 * Starts conference call.
	 */
	public void startConference(int newCallId) {
		// The conference takes a new call id, so lookups by the old id no longer find this call.
		id = newCallId;
		conferenceState = CONFERENCE;
		state = ACTIVE;
		updateDisplayInformation();
	}
	
	/**
	 * Checks whether the call is on hold state.
	 * 
	 * @return true if the call is held, otherwise false.
	 */
	public boolean isOnHold() {
		return state == ONHOLD || state==REMOTE_HOLD;
	}
	
	public boolean isRemoteHold() {
		return state == REMOTE_HOLD;
	}
	
	/**
	 * Checks whether the call is in early media state.
	 * 
	 * @return true if the call is in early media state, otherwise false.
	 */
	public boolean isEarlyMedia() {
		return state == EARLY_MEDIA;
	}
	
	/**
     * Puts the call into active state.
     * Once the call is held it is resumed by using this method.
     */
	public void resumeCall() {
		state = ACTIVE;
	}
	
	/**
     * This method starts the handover for the call.
     */
	public void startHandover() {
		state = HANDOVER;
	}
	
	/**
	 * Mute the current call.
	 */
	public void muteCall() {
		isMuted = true;
	}
	
	/**
	 * Unmute the current call. 
	 */
	public void unmuteCall() {
		isMuted = false;
	}
	
	/**
	 * Check whether a call is muted.
	 * 
	 * @return true if the call is muted, otherwise false.
	 */
	public boolean isMuted() {
		return isMuted;
	}
	
	/**
	 * Gets the specific time at current time zone 
	 * when this call was started.
	 * 
	 * @return start time of the call.
	 */
	public Date getStartTime() {
		return startTime;
	}
	
	/**
	 * Gets whether a call is outgoing one.
	 * 
	 * @return true if it's outgoing call, otherwise false.
	 */
	public boolean isOutgoing() {
		return isOutgoing;
	}
	
	public boolean isFAC(){
		return isFAC;
	}
	
	/**
	 * Checks whether a call is in Transfer Talk First state.
	 * 
	 * @return true if the call is in Transfer Talk First state, otherwise false.
	 */
	public boolean isTransferTalkFirst() {
		return transferTalkFirstCallId != NO_TRANSFER_ID;
	}
	
	public boolean isAccepted() {
		// Any state not listed counts as accepted, including ACTIVE, both hold states and the
		// terminated states.
		return state != RINGING && state != WAITING && state != CALLING 
				&& state != EARLY_MEDIA && state != HANDOVER;
	}
    
	/**
	 * Checks whether a call is accepted or in early media state.
	 * 
	 * @return true if the call is accepted or in early media state, otherwise false.
	 */
	public boolean isAcceptedOrEarlyMedia() {
		return isAccepted() || isEarlyMedia();
	}
	
	/**
	 * Checks whether a call is terminated.
	 * 
	 * @return true if the call is terminated, otherwise false.
	 */
	public boolean isTerminated() {
		return state == TERMINATED;
	}
	
	/**
	 * Checks whether the call is terminated for reason completed elsewhere.
	 * 
	 * @return true if the call is completed elsewhere, otherwise false.
	 */
	public boolean isCompletedElsewhere() {
		return state == COMPLETED_ELSEWHERE;
	}
	
	private void validateInitialCallState(int initialCallState) {
		if (initialCallState != CALLING && initialCallState != RINGING
				&& initialCallState != WAITING) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * To be used only for TRANSFER_FIRST call state. Gets the id of the call
	 * to be transformed. That call will be transformed into normal call.
	 */
	public int getTransferTalkFirstId() {
		return transferTalkFirstCallId;
	}
	
	/**
	 * This will transform call state from TRANSFER_FIRST into normal call state.
	 */
	public void transformToNormalCall() {
		transferTalkFirstCallId = NO_TRANSFER_ID;
	}
	
	/**
	 * Gets the call security level.
	 * 
	 * @return empty string if the call is not secure; secure level if the call is secure.
	 */
	public String getSecurityLevel() {
		return securityLevel;
	}
	
	/**
	 * Sets the current security level for this call.
	 * 
	 * @param securityLevel empty string if the call is not secure, otherwise 
	 *        secure level if the call is secure. 
	 */
	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}
	
	/*
	 * Gets the originalDialedNumber that was dialed by the user.
	 */
	public String getOriginalDialedNumber() {
		return originalDialedNumber;
	}
	
	public boolean isTestCall() {
		return isTestCall;
	}
	
	public void setPaiName(String name) {
		if (name == null) {
			paiName = "";
		} else {
			paiName = name;
		}
	}
	
	public void setPaiNumber(String number) {
		if (number == null) {
			paiNumber = "";
		} else {
			// Stored through SipUtils.getContactIndenty, so the number may differ from the header
			// value passed in.
			paiNumber = SipUtils.getContactIndenty(number);
		}
	}
	
	/**
	 * Gets the name to be displayed in call log or notification.
	 * 
	 * @return the name to be displayed.
	 */
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Gets the number to be displayed in call log or notification.
	 * 
	 * @return the number to be displayed.
	 */
	public String getDisplayNumber() {
		return displayNumber;
	}
	
	/**
	 * Recomputes the display name and number from the remote participants
	 * (or the P-Asserted-Identity values) of the call.
	 */
	public void updateDisplayInformation() {
		String callName;
		String callNumber;
		// Conference name joins every participant, e.g. "Ann, 5551234, Bob", using the number
		// where no short name exists; the number line shows the conference label string.
		if (isConference()) {
			StringBuilder callNameSB = new StringBuilder("");
			boolean isFirstName = true;
			for (ContactInfo info : remoteContactInfosList) {
				if (isFirstName) {
					isFirstName = false;
				} else {
					callNameSB.append(", ");
				}
				String displayName = SipUtils.getShortName(info, false);
				if (!TextUtils.isEmpty(displayName)) {
					callNameSB.append(displayName);
				} else {
					callNameSB.append(info.getDefaultNumber());
				}
			}
			callName = callNameSB.toString();
			callNumber = CallController.getInstance().getContext().getString(R.string.conference);
		} else {
			// The P-Asserted-Identity number wins over the contact's number; the name falls back
			// to paiName when empty or equal to the number after stripping the SIP URI.
			callNumber = paiNumber;
			if (TextUtils.isEmpty(callNumber)) {
				callNumber = remoteContactInfosList.get(0).getDefaultNumber();
			}
			callName = SipUtils.getDisplayName(remoteContactInfosList.get(0));
			if (TextUtils.isEmpty(callName) ||
					SipSimpleUtils.partialStripSipUri(callName).equals(SipSimpleUtils.partialStripSipUri(callNumber))) {
				callName = paiName;
			}			
		}
		
		// isFAC can only be cleared here, never set.
		if (!CallHelper.isFACNumber(SipSimpleUtils.partialStripSipUri(callNumber))) {
			isFAC = false;
		}
        // Anything from ";roomid=" on is cut off, so "room;roomid=7" becomes "room".
        if(callName.contains(";roomid=")){
        	callName = callName.substring(0, callName.indexOf(";roomid="));
        }
        if(callNumber.contains(";roomid=")){
        	callNumber = callNumber.substring(0, callNumber.indexOf(";roomid="));
        }
		
		// When the name is empty or repeats the number, the stripped number moves to the name and
		// the number line becomes empty, so nothing is shown twice.
		if (TextUtils.isEmpty(callName) ||
				SipSimpleUtils.partialStripSipUri(callName).equals(SipSimpleUtils.partialStripSipUri(callNumber))) {
			this.displayName = SipSimpleUtils.partialStripSipUri(callNumber);
			this.displayNumber = "";
		} else {
			this.displayName = callName;
			this.displayNumber = SipSimpleUtils.partialStripSipUri(callNumber);
		}
	}
	
	public boolean isPendingConference() {
		return conferenceState == PENDING;
	}
	
	/**
	 * States that the call was transferred and connected 
	 * and from now on will be considered incoming call.
	 */
	public void transferCompleted() {
		isTransferCompleted = true;
	}
	
	/**
	 * Indicates whether the call was transfered and connected.
	 * 
	 * @return - true if the call was successfully transfered.
	 */
	public boolean isTransferCompleted() {
		return isTransferCompleted;
	}
	
	private void resetRemoteContactInfosList() {
		remoteContactInfosList = new Vector<ContactInfo>();
	}
	
	@Override
	public Call clone() throws CloneNotSupportedException {
		// super.clone shares fields; the contact list is replaced so adding or removing
		// participants on the clone leaves this call's list unchanged, though the ContactInfo
		// objects themselves are shared.
		Call clone = (Call) super.clone();
		// At this point the clone may already be a conference, so each addRemoteContactInfo below
		// also rebuilds its display text.
		clone.resetRemoteContactInfosList();
		for (ContactInfo contactInfo : remoteContactInfosList) {
			clone.addRemoteContactInfo(contactInfo);
		}
		return clone;
	}
}
