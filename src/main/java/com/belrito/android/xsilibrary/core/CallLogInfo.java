/*
 * CallLogInfo holds one call-history or message entry: the name, number, time and type code, plus
 * optional basic and enhanced call fields. The type constants are matched by exact equality, so
 * each entry counts as exactly one kind. The enhanced accessors read called-directory and dialed
 * fields instead of name and number, but only for enhanced placed calls. equals and hashCode use
 * name, id, number, time and type, and treat null and empty strings alike. compareTo puts the
 * newest entries first.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.utils.PhoneNumberFormatter;

import java.io.Serializable;
import java.util.Date;

public class CallLogInfo implements Comparable<CallLogInfo>, Serializable 
{
	private static final long serialVersionUID = -5367813610606410330L;
	
	/**
	 * The type constants are distinct bits, but every predicate below tests with ==, so a combined
	 * value such as MISSED | RECEIVED (0x60) matches none of them.
	 */
	public static final int MISSED = 0x20;
	public static final int RECEIVED = 0x40;
	public static final int PLACED = 0x80;
	public static final int MESSAGE_AUDIO = 0x100;
	public static final int MESSAGE_VIDEO = 0x200;
	public static final int MESSAGE_IMAGE = 0x400;
	
	private String name;
	private String number;
	private Date time;
	
	private String id;
	/**
	 * An entry whose type is never set reports isMissed() as true.
	 */
	private int type = MISSED;
	private boolean read = false;
	private long vmDuration;
	private String subscriberType;
	
	//Basic Call Fields
	private String calledNumber;
	private String dialedNumber;
	private String calledDirectoryName;
	private String calledGroupId;
	private String connectedNumber;
	private String connectedName;
    private String redirectingName;
    private String redirectingNumber;
	private String redirectingReason;
	private String securityClassification;
	private String basicCallType;
	private long startTime;
	private long answerTime;
	private long releaseTime;
	private int contactId = -1;
	
	private String userId;
	
	//Enhanced Call Fields
	private boolean isEnhanced = false;
	//Enhanced number comes from the Basic call "dialed number"
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param read the read to set
	 */
	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * @param duration the vmDuration to set
	 */
	public void setVmDuration(long duration) {
		this.vmDuration = duration;
	}

	public boolean isMissed()
	{
		return type == MISSED;
	}
	
	public boolean isReceived()
	{
		return type == RECEIVED;
	}
	
	public boolean isPlaced()
	{
		return type == PLACED;
	}
	
	/**
	 * True for any one of the three message codes; isAudio, isVideo and isImage then tell which
	 * one it is.
	 */
	public boolean isMessage()
	{
		return type == MESSAGE_AUDIO || type == MESSAGE_VIDEO || type == MESSAGE_IMAGE;
	}

	public boolean isAudio()
	{
	    return type == MESSAGE_AUDIO;
	}
	
	public boolean isVideo()
	{
	    return type == MESSAGE_VIDEO;
	}
	
	public boolean isImage()
	{
	    return type == MESSAGE_IMAGE;
	}
	/**
	 * @return read flag
	 */
	public boolean isRead() {
	    return read;
	}
	
	public String getId()
	{
		return id;
	}
	
	/**
	 * @return type
	 */
	public int getType() {
	    return type;
	}
	
	/**
	 * @return vmDuration
	 */
	public long getVmDuration() {
	    return vmDuration;
	}
	
	@Override
	public boolean equals(Object o)
    {
		if (this == o)
			return true;

		    if (!(o instanceof CallLogInfo))
			return false;

		    CallLogInfo lhs = (CallLogInfo) o;
		   
		    // This entry's time must be non-null, because it is dereferenced directly. The read
		    // flag, vmDuration and all basic or enhanced call fields play no part in equality.
		    return isFieldEqual(name, lhs.name) &&
		    	   isFieldEqual(id, lhs.id) &&
		    	   isFieldEqual(number, lhs.number) &&
		    	   time.equals(lhs.time) &&
		    	   type == lhs.type;
    }
	
	//The CallLogInfo fields can be empty strings or null equal
	private boolean isFieldEqual(String thisField, String otherField)
	{
		// A null and an empty string count as equal, so null vs "" is true, while "a" vs null is
		// false.
		return (TextUtils.isEmpty(thisField) && TextUtils.isEmpty(otherField)) ||
			   (!TextUtils.isEmpty(thisField) && thisField.equals(otherField));
	}
	
	@Override
	public int hashCode() 
    {
		// This stays consistent with equals because a null field adds 0, the same as
		// "".hashCode(). As in equals, time must be non-null.
		int result = 17;

		//null fields hash like empty strings, matching equals
		result = 37 * result + (name == null ? 0 : name.hashCode());
		result = 37 * result + (number == null ? 0 : number.hashCode());
		result = 37 * result + time.hashCode();
		result = 37 * result + (id == null ? 0 : id.hashCode());
		result = 37 * result + type;
		
		return result;
    }

	/**
	 * @return the name
	 */
	public String getName() {
		// Never returns null: an unset or empty name comes back as "".
		return (TextUtils.isEmpty(name) ? "" : name);
	}
	
	/**
	 * @return the number
	 */
	public String getNumber() {
		// Returns the number formatted for display, or "" when it is unset; getUnFormattedNumber
		// gives the raw value, which may be null.
		return formatNumber(number);
	}
	
	public String getUnFormattedNumber() {
		return number;
	}
	
	private String formatNumber(String number)
	{
		return (TextUtils.isEmpty(number) ? "" : PhoneNumberFormatter.formatNumber(number));
	}

	/**
	 * @return the time
	 */
	public Date getTime() {
		return time;
	}
	
	public String getSubscriberType()
	{
		return subscriberType;
	}
	
	public void setSubscriberType(String subscriberType)
	{
		this.subscriberType = subscriberType;
	}
	
	public String getDialedNumber()
	{
		return dialedNumber;
	}
	
	public void setDialedNumber(String dialedNumber)
	{
		this.dialedNumber = dialedNumber;
	}
	
	public String getCalledNumber()
	{
		return calledNumber;
	}
	
	public void setCalledNumber(String calledNumber)
	{
		this.calledNumber = calledNumber;
	}
	
	public String getCalledDirectoryName()
	{
		return calledDirectoryName;
	}
	
	public void setCalledDirectoryName(String calledDirectoryName)
	{
		this.calledDirectoryName = calledDirectoryName;
	}
	
	public String getCalledGroupId()
	{
		return calledGroupId;
	}
	
	public void setCalledGroupId(String calledGroupId)
	{
		this.calledGroupId = calledGroupId;
	}
	
	public String getConnectedNumber()
	{
		return connectedNumber;
	}
	
	public void setConnectedNumber(String connectedNumber)
	{
		this.connectedNumber = connectedNumber;
	}
		
	public String getConnectedName()
	{
		return connectedName;
	}
	
	public void setConnectedName(String connectedName)
	{
		this.connectedName = connectedName;
	}
	
	public String getBasicCallType()
	{
		return basicCallType;
	}
	
	public void setBasicCallType(String basicCallType)
	{
		this.basicCallType = basicCallType;
	}
		
	public long getStartTime()
	{
		return startTime;
	}
	
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	
	public long getAnswerTime()
	{
		return answerTime;
	}
	
	public void setAnswerTime(long answerTime)
	{
		this.answerTime = answerTime;
	}
	
	public long getReleaseTime()
	{
		return releaseTime;
	}
	
	public void setReleaseTime(long releaseTime)
	{
		this.releaseTime = releaseTime;
	}
	
	public String getCallDuration()
	{
		// A zero answer or release time means no duration, so "" is returned. For example,
		// answerTime 1000 and releaseTime 66000 give 65 seconds, which formats as "01:05". Integer
		// division truncates, so 1999 ms counts as 1 second.
		if(answerTime != 0 && releaseTime != 0)
		{
			//Duration needs to be in seconds for DateUtils helper method to generate the string
			long duration = (releaseTime - answerTime) / 1000;
			return DateUtils.formatElapsedTime(duration);
		}
		else
		{
			return "";
		}
	}
	
	public String getSecurityClassification()
	{
		return securityClassification;
	}
	
	public void setSecurityClassification(String securityClassification)
	{
		this.securityClassification = securityClassification;
	}
	
    public String getRedirectingNumber()
    {
        return redirectingNumber;
    }
    
    public void setRedirectingNumber(String redirectingNumber)
    {
        this.redirectingNumber = redirectingNumber;
    }
    
    public String getRedirectingName()
    {
        return redirectingName;
    }
    
    public void setRedirectingName(String redirectingName)
    {
        this.redirectingName = redirectingName;
    }
    
	public String getRedirectingReason()
	{
		return redirectingReason;
	}
	
	public void setRedirectingReason(String redirectingReason)
	{
		this.redirectingReason = redirectingReason;
	}
	
    public boolean isEnhanced()
    {
    	return isEnhanced;
    }
    
    public void setEnhanced(boolean isEnhanced)
    {
    	this.isEnhanced = isEnhanced;
    }
    
    public boolean isHuntGroup()
    {
    	// This is a case-sensitive exact match, and a null redirectingReason gives false.
    	return "hunt-group".equals(redirectingReason);
    }
	
	public String getEnhancedName()
	{
		// Only enhanced placed calls take the called directory name, which may be null, unlike
		// getName. Every other entry falls back to the plain name.
		if(isEnhanced() && isPlaced())
		{
			return getCalledDirectoryName();
		}
		else
		{
			return getName();
		}
	}
	
	public void setEnhancedName(String name)
	{
		// The branch mirrors getEnhancedName, so a value set here is read back from the same
		// field.
		if(isEnhanced() && isPlaced())
		{
			setCalledDirectoryName(name);
		}
		else
		{
			setName(name);
		}
	}
	
	public String getEnhancedNumber()
	{
		if(isEnhanced() && isPlaced())
		{
			// This is formatted the same way as getNumber, so an unset dialed number yields "".
			return formatNumber(getDialedNumber());
		}
		else
		{
			return getNumber();
		}
	}
	
	@Override
	public int compareTo(CallLogInfo another) {
		// The comparison is reversed, so a later time sorts before an earlier one: 10:00 against
		// 9:00 gives a negative result, putting 10:00 first. Entries with a null time sort after
		// all timed entries, and two null times compare as equal.
		Date thisTime = this.time;
		Date anotherTime = another.time;
		if (anotherTime == null)
			return thisTime == null ? 0 : -1;
		if (thisTime == null)
			return 1;
		return anotherTime
				.compareTo(thisTime);
	}

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
