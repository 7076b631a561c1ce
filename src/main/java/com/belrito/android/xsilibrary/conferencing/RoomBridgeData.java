package com.belrito.android.xsilibrary.conferencing;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.util.XMLHelper;

import java.io.Serializable;

/**
 * Holds one conference room's dial-in data. Fields default to "" so the hash code and string
 * builders can use them without null checks, but setters can still store null.
 */
public class RoomBridgeData implements Serializable
{
	private static final long serialVersionUID = -3195579974795664073L;
	
	//Note: compare the constant values against the roomInfo's confType in XSI
	//UVS -> the phone number is the complete SIP URI
	//Meet-me -> meet-me conference number
	//Other -> a non-supported conference type, just show them and let the user dial out themselves
	public static final String UVS_CONFERENCE_TYPE = "UVS";
	public static final String MEET_ME_CONFERENCE_TYPE = "Meet-me";
	public static final String OTHER_CONFERENCE_TYPE = "Other";
	
	private String number = "";
	private String confType = "";
	private String roomId = "";
	private String bridgeId = "";
	private String pin = "";
	private String vCardNumber = "";
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = XMLHelper.unescapeForXML(number);
	}
	public String getConfType() {
		return confType;
	}
	public void setConfType(String confType) {
		this.confType = confType;
	}
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = XMLHelper.unescapeForXML(roomId);
	}
	public String getBridgeId() {
		return bridgeId;
	}
	public void setBridgeId(String bridgeId) {
		this.bridgeId = XMLHelper.unescapeForXML(bridgeId);
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = XMLHelper.unescapeForXML(pin);
	}
	
	public String getVCardNumber() {
		return vCardNumber;
	}
	
	public void setVCardNumber(String vCardNumber) {
		//XML unescape the conference number
		this.vCardNumber = XMLHelper.unescapeForXML(vCardNumber);
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean ret = false;
		if(o == null || (o instanceof RoomBridgeData == false))
		{
			ret = false;
		}
		else
		{
			RoomBridgeData another = (RoomBridgeData)o;
			// All six fields must match. Null and empty count as equal for each field.
			if(equalsOrEmpty(number, another.number) &&
				equalsOrEmpty(confType, another.confType) &&
				equalsOrEmpty(roomId, another.roomId) &&
				equalsOrEmpty(bridgeId, another.bridgeId) &&
				equalsOrEmpty(pin, another.pin) &&
				equalsOrEmpty(vCardNumber, another.vCardNumber))
			{
				ret = true;
			}
		}
		return ret;
	}
	
	//Null and empty values are treated as equal
	private boolean equalsOrEmpty(String value, String another)
	{
		if(TextUtils.isEmpty(value))
		{
			return TextUtils.isEmpty(another);
		}
		else
		{
			return value.equals(another);
		}
	}
	
	@Override
	public int hashCode()
	{
		// Fields are summed in a fixed order. A null field counts as empty, and
		// swapped values between fields give the same hash.
		int hashcode = 13;
		hashcode += number == null ? 0 : number.hashCode();
		hashcode += confType == null ? 0 : confType.hashCode();
		hashcode += roomId == null ? 0 : roomId.hashCode();
		hashcode += bridgeId == null ? 0 : bridgeId.hashCode();
		hashcode += pin == null ? 0 : pin.hashCode();
		hashcode += vCardNumber == null ? 0 : vCardNumber.hashCode();
		return hashcode;
	}
	
	/**
	 * Stores number;roomId, plus ;pin when a pin exists and the type is not UVS. For example,
	 * 5551234, room 77 and pin 99 give "5551234;77;99". The number is not stripped here, and the
	 * value is stored without XML unescaping.
	 */
	public void generateVCardNumber()
	{
		StringBuilder vCardNumber = new StringBuilder();
		vCardNumber.append(getNumber());
		vCardNumber.append(";");
		vCardNumber.append(getRoomId());
		if(!TextUtils.isEmpty(getPin()) && !UVS_CONFERENCE_TYPE.equalsIgnoreCase(getConfType()))
		{
			vCardNumber.append(";");
			vCardNumber.append(getPin());
		}
		this.vCardNumber = vCardNumber.toString();
	}
	
	//The call back number will be in the format (with no pin): aNumber;roomId
	//or with a pin: aNumber;roomId;pin
	public String getCallBackNumber()
	{
		// If both the number and bridgeId are empty, the result starts with ";".
		StringBuilder callBackNumber = new StringBuilder();
		
		//prefer to use the number, but if the number isn't present, use the bridgeId
		if(!TextUtils.isEmpty(number))
		{
			// Separators are stripped from the number, so "555-1234" becomes "5551234". The
			// bridgeId is used as it is.
			callBackNumber.append(PhoneNumberUtils.stripSeparators(number));
		}
		else if(!TextUtils.isEmpty(bridgeId))
		{
			callBackNumber.append(bridgeId);
		}
		
		callBackNumber.append(";");
		callBackNumber.append(getRoomId());
		
		if(!TextUtils.isEmpty(getPin()) && !UVS_CONFERENCE_TYPE.equalsIgnoreCase(getConfType()))
		{
			callBackNumber.append(";");
			callBackNumber.append(getPin());
		}
		return callBackNumber.toString();
	}
	
	/**
	 * Builds sip:<number>;roomid=<room>@<host>. A number of 5991 and bridgeId "x@host" with room
	 * 12 give "sip:5991;roomid=12@host". Without an @ in bridgeId, no host part is added.
	 */
	public String getUVSSIPNumber()
	{
		StringBuffer uvsConferenceNumber = new StringBuffer();
		uvsConferenceNumber.append("sip:");
		
		//Normal SIP URI is in the format <number>;roomid=<roomid>@<host>
		//If a number is present, use it for the number
		if(!TextUtils.isEmpty(number))
		{
			uvsConferenceNumber.append(PhoneNumberUtils.stripSeparators(number));
		}
		else if(!TextUtils.isEmpty(bridgeId))
		{
			//If no number is present, rip out anything up to the first @ character as
			//the bridge number if we have a SIP address
			//say the bridgeId is 5991@host then the number would simply be 5991
			if(bridgeId.contains("@"))
			{
				// This keeps only the text before the first @, so "5991@host" gives "5991".
				uvsConferenceNumber.append(bridgeId.substring(0, bridgeId.indexOf("@")));
			}
			else
			{
				uvsConferenceNumber.append(bridgeId);
			}
		}
		
		uvsConferenceNumber.append(";roomid=");
		uvsConferenceNumber.append(roomId);
		
		//If the bridge Id is in the format <number>@<host> use the host for the ending SIP address
		if(!TextUtils.isEmpty(bridgeId) && bridgeId.contains("@"))
		{
			//take everything starting with the @ for the host address portion of the SIP URI
			uvsConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));
		}
		return uvsConferenceNumber.toString();
	}

	//The conference number will be in the format, aNumber;roomId#;pin#
	//The number will always be present, the roomId and the pin if present
	private String getFullConferenceNumber()
	{
		StringBuffer privateConferenceNumber = new StringBuffer();
		// The number is assumed to be non-null here, because an empty number is not checked before
		// this call.
		privateConferenceNumber.append(PhoneNumberUtils.stripSeparators(number));
		
		if(!TextUtils.isEmpty(roomId))
		{
			//make the roomId the suffix
			privateConferenceNumber.append(";");
			privateConferenceNumber.append(roomId);
			
			//Append a # at the end if the number ends in a digit
			if(Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() - 1)))
			{
				privateConferenceNumber.append("#");
			}
		}

		if(!TextUtils.isEmpty(pin))
		{
			privateConferenceNumber.append(';');
			privateConferenceNumber.append(pin);

			if(Character.isDigit(privateConferenceNumber.charAt(privateConferenceNumber.length() -1)))
			{
				privateConferenceNumber.append("#");
			}
		}
		return privateConferenceNumber.toString();
	}
	
	public String getConferenceNumber()
	{
		// The type match ignores case, so "uvs" also takes the SIP path.
		if(UVS_CONFERENCE_TYPE.equalsIgnoreCase(confType)) //UVS conference numbers are special
		{
			return getUVSSIPNumber();
		}
		else
		{
			return getFullConferenceNumber();
		}
	}
}
