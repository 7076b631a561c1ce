/*
 * Works out the user's own meeting-room details and publishes them to the XMPP layer and to
 * MockMSRPChatManager. populateMyRoomData picks the source: UVS data over XSI when that license is
 * present, an XSI meet-me room lookup when autodetection is configured, and otherwise the call
 * bridge saved in XMPP private storage, which comes back through onMyRoomCallBridgeChanged.
 * updateMyRoomBridgeData writes a new bridge to that storage and publishes it directly.
 * myRoomBridge holds the room that was resolved. Separately, storeOwnConferenceData caches the
 * user's own bridges so that getConferenceData can recognise their numbers.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.util.StringUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceBridgeData;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.NoActiveMeetMeBridgeException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

@SuppressWarnings("unused")
public class MyRoomDataManager implements MyRoomCallBridgeChangeListener {

	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	/**
	 * Room last resolved by any path, which is null until one is resolved and is reset to null
	 * while the private-storage reply is awaited.
	 */
	private MeetMeConferenceRoomData myRoomBridge;
	/**
	 * Currently published room data, passed as the old value when the XMPP number is replaced;
	 * only the enabled branch of populateMyRoomData overwrites it.
	 */
	private RoomBridgeData myRoomData = new RoomBridgeData();
	/**
	 * Filled by storeOwnConferenceData and searched by getConferenceData, and stays null if that
	 * query never succeeded.
	 */
	private ArrayList<MeetMeConferenceBridgeData> ownConfereceData;
	private UVSData ownUVSData;
	
	public void populateMyRoomData(String roomId, RoomBridgeData myRoomData) {
		// When the feature is off, the published room id and number are cleared, and the
		// myRoomData field keeps its earlier value.
		if (!app.getUCConfiguration().isMyRoomEnabled()) {
			disableMyRoom(roomId, myRoomData);
		} else {
			this.myRoomData = myRoomData;
			if (null != roomId) {
				MockMSRPChatManager.getInstance().setOwnRoomId(roomId);
			}
			// The UVS path takes precedence over autodetection when both apply.
			if (LicenseManager.getInstance().isUvsAudioLicensed()) {
				// if own uvs license is present use this data
				try {
					setMyRoomUvsData(myRoomData);
				}catch(XsiException xe) {
					handleXsiException(xe, myRoomData);
				}
				
			} else if (app.getUCConfiguration().shouldAutodetectMyRoomConference()) {
				try {
					setMyRoomData(myRoomData);
				} catch(XsiException xe) {
					handleXsiException(xe, myRoomData);
				}
				// Written to private storage whether or not the XSI step above succeeded, with
				// only the autoprovisioned flag set.
				MyRoomCallBridge autoProvCallBridge = new MyRoomCallBridge();
				autoProvCallBridge.setAutoprovisioned(true);
				app.getXmppManager().setCallBridgePrivateStorageData(autoProvCallBridge);
				
			} else {
				// mock MSRP data. Further data will be set through callbacks from private storage
	    		MockMSRPChatManager.getInstance().setMyRoomInfoData(new RoomBridgeData());
	    		myRoomBridge  = null;
				// Passing this as the listener means the stored bridge is expected back through
				// onMyRoomCallBridgeChanged, which fills in what was cleared just above.
				app.getXmppManager().getCallBridgePrivateStorageData(this);
			}
		}
	}
	
	public MeetMeConferenceRoomData getMyRoomBridgeData() {
		return myRoomBridge;
	}
	
	public void updateMyRoomBridgeData(final String dial, final String confId, final String modPin, final String secPin) {
		// Persists the edited bridge first, then publishes it the same way
		// onMyRoomCallBridgeChanged does, adding an XMPP number update.
		MyRoomCallBridge bridge = new MyRoomCallBridge();
		bridge.setDial(dial);
		bridge.setConfId(confId);		
		bridge.setModeratorPin(modPin);
		bridge.setSecurityPin(secPin);
		app.getXmppManager().setCallBridgePrivateStorageData(bridge);
		// The dial string is reused for three of the bridge's fields.
		MeetMeConferenceBridgeData bridgeData = new MeetMeConferenceBridgeData(bridge.getDial(), "", bridge.getDial(), bridge.getDial(), "", true);
		MeetMeConferenceRoomData roomData = new MeetMeConferenceRoomData(bridgeData, bridge.getConfId(), "MyRoom", "",  true, "", "");
		roomData.setModeratorPin(bridge.getModeratorPin());
		roomData.setSecurityPin(bridge.getSecurityPin());
		// myRoomBridge is replaced even when the bridge turns out not to be populated.
		myRoomBridge  = roomData;
		if (bridge.isPopulated()) {
			RoomBridgeData newMyRoomData = new RoomBridgeData();
			newMyRoomData.setConfType(app.getUCConfiguration().getMyRoomType());
			// Example: with national prefix 0 and country code 49, a dial string of 0301234 is
			// published as +49301234.
			newMyRoomData.setNumber(handleNationalPrefix(dial));
			newMyRoomData.setRoomId(confId);
			newMyRoomData.setBridgeId(roomData.getBridge().getBridgeId());
			if (!TextUtils.isEmpty(secPin)) {
				newMyRoomData.setPin(secPin);
			}
			newMyRoomData.generateVCardNumber();
			// The XMPP update is made while the room id is still the conference id.
			app.getXmppManager().updateOwnMyRoomNumber(myRoomData, newMyRoomData);
			
			// Mock msrp chat for now
			newMyRoomData.setRoomId(modPin);
			// For the chat side, the room id is switched to the moderator pin and the vCard number
			// is rebuilt from it.
			newMyRoomData.generateVCardNumber();
			MockMSRPChatManager.getInstance().setMyRoomInfoData(newMyRoomData);
			MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
		} else {
			// A bridge that is not populated withdraws the published room number.
			disableMyRoomConference(myRoomData);
		}
	}
	
	@Override
	public void onMyRoomCallBridgeChanged(MyRoomCallBridge bridge) {
		// Uses the same mapping as updateMyRoomBridgeData, but only the chat data is set here,
		// with the moderator pin as the room id, and the XMPP number is not updated.
		if (bridge.isPopulated()) {
			MeetMeConferenceBridgeData bridgeData = new MeetMeConferenceBridgeData(bridge.getDial(), "", bridge.getDial(), bridge.getDial(), "", true);
			MeetMeConferenceRoomData roomData = new MeetMeConferenceRoomData(bridgeData, bridge.getConfId(), "MyRoom", "",  true, "", "");
			roomData.setModeratorPin(bridge.getModeratorPin());
			roomData.setSecurityPin(bridge.getSecurityPin());
			myRoomBridge  = roomData;
			
			RoomBridgeData myRoomData = new RoomBridgeData();
			myRoomData.setConfType(app.getUCConfiguration().getMyRoomType());
			myRoomData.setNumber(handleNationalPrefix(roomData.getBridge().getNumber()));
			myRoomData.setBridgeId(roomData.getBridge().getBridgeId());
			if (!TextUtils.isEmpty(roomData.getSecurityPin())) {
				myRoomData.setPin(roomData.getSecurityPin());
	        }
			myRoomData.setRoomId(roomData.getModeratorPin());
			myRoomData.generateVCardNumber();
			MockMSRPChatManager.getInstance().setMyRoomInfoData(myRoomData);
			MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
		}
		// Runs on every callback, so a populated bridge triggers onOwnRoomIdRetrieved twice and an
		// empty one triggers it once.
		MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
	}
	
	/**
	 * Finds the room whose title comes from configuration, on the configured default bridge when
	 * one is set. A missing room is created and an inactive one is activated.
	 * NetworkProblemException is thrown when creation also returns null, before any field or
	 * published data changes.
	 */
	private void setMyRoomData(RoomBridgeData chatData) throws XsiException{
		String myRoomBridgeName = app.getUCConfiguration().getMyRoomDefaultBridge();
		String myRoomName = app.getUCConfiguration().getMyRoomConferenceTitle();
		XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
		MeetMeConferenceRoomData myRoom;
		if(TextUtils.isEmpty(myRoomBridgeName)) {
			myRoom = xsiRequestManager.getMeetMeConferenceRoomData(myRoomName);
		} else {
			myRoom = xsiRequestManager.getMeetMeConferenceRoomData(myRoomName, myRoomBridgeName);
		}

		if(myRoom == null) {
			if(TextUtils.isEmpty(myRoomBridgeName)) {
				myRoom = xsiRequestManager.setMeetMeConferenceRoomData(myRoomName);
			} else {
				myRoom = xsiRequestManager.setMeetMeConferenceRoomData(myRoomName, myRoomBridgeName);
			}
			if(myRoom == null) {
				throw new NetworkProblemException();
			}
		} else if(!myRoom.isActive()) {
			xsiRequestManager.activateMeetMeConference(myRoom);
		}
		
		myRoomBridge  = myRoom;
		
		// This local variable shadows the field, and the field keeps the old data, which arrives
		// here as chatData.
		RoomBridgeData myRoomData = new RoomBridgeData();
		myRoomData.setConfType(app.getUCConfiguration().getMyRoomType());
		myRoomData.setNumber(handleNationalPrefix(myRoom.getBridge().getNumber()));
		myRoomData.setRoomId(myRoom.getConferenceId());
		myRoomData.setBridgeId(myRoom.getBridge().getBridgeId());
		if(!TextUtils.isEmpty(myRoom.getSecurityPin())) {
			myRoomData.setPin(myRoom.getSecurityPin());
        }
		myRoomData.generateVCardNumber();
		
		app.getXmppManager().updateOwnMyRoomNumber(chatData, myRoomData);
		
		// Mock msrp chat for now
		myRoomData.setRoomId(myRoom.getModeratorPin());
		myRoomData.generateVCardNumber();
		MockMSRPChatManager.getInstance().setMyRoomInfoData(myRoomData);
		MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
	}
	
	/**
	 * Publishes the first UVS room whose type is MyRoom. When there is no such room, nothing is
	 * published and no exception is raised.
	 */
	private void setMyRoomUvsData(RoomBridgeData myRoomData) throws XsiException{
		XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
		UVSData data = xsiRequestManager.getUVSDataRequest();
		if (data == null) {
			throw new NetworkProblemException();
		}
		RoomBridgeData roomBridgeData = new RoomBridgeData();
		roomBridgeData.setBridgeId(data.getBridgeId());
		roomBridgeData.setConfType(app.getUCConfiguration().getMyRoomType());
		// The bridge address is preferred, and the extension is used only when the address is
		// empty.
		if(TextUtils.isEmpty(data.getBridgeAddress())) {
			roomBridgeData.setNumber(handleNationalPrefix(data.getBridgeExtension()));
		} else {
			roomBridgeData.setNumber(handleNationalPrefix(data.getBridgeAddress()));
		}
		
		// get my room conf id
		for (UVSRoom uvsRoom : data.getUserRooms()) {
	        if ("MyRoom".equals(uvsRoom.getRoomType())) {
	        	roomBridgeData.setRoomId(uvsRoom.getRoomId());
	        	roomBridgeData.generateVCardNumber();
				app.getXmppManager().updateOwnMyRoomNumber(myRoomData, roomBridgeData);
				// Mock msrp chat for now
				MockMSRPChatManager.getInstance().setMyRoomInfoData(roomBridgeData);
				MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();
	            break;
	        }
	    }
	}
	
	/**
	 * A missing active bridge withdraws the published number, while any other XSI failure still
	 * hands the chat layer the data passed in.
	 */
	private void handleXsiException(XsiException xsiException, RoomBridgeData myRoomData) {
		if (xsiException instanceof NoActiveMeetMeBridgeException) {
			disableMyRoomConference(myRoomData);
		} else {
			// populate own data even though it is incomplete
			MockMSRPChatManager.getInstance().setMyRoomInfoData(myRoomData);
		}
	}
	
	/**
	 * if my room is disabled remove room id, room type and bridge address from xmpp
	 * @param roomId the own room id
	 * @param myRoomData the current my room data
	 */
	private void disableMyRoom(String roomId, RoomBridgeData myRoomData) {
	    app.getXmppManager().updateOwnMyRoomId(roomId, "");
	    MockMSRPChatManager.getInstance().setOwnRoomId("");
	    disableMyRoomConference(myRoomData);
	}
	
	private void disableMyRoomConference(RoomBridgeData myRoomData) {
		app.getXmppManager().updateOwnMyRoomNumber(myRoomData, new RoomBridgeData());
		MockMSRPChatManager.getInstance().setMyRoomInfoData(new RoomBridgeData());
	}

	/**
	 * Query errors are logged and leave the earlier cached values in place, and on versions where
	 * nothing is queried the caches stay null.
	 */
	public void storeOwnConferenceData() {
	    // Only query conference data on BroadWorks versions above 20.
	    if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
    		XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
    		try {
    			ownConfereceData = xsiRequestManager.getMeetMeConferenceBridgeData();
    			
    		} catch (XsiException xsie) {
    			Log.e(Log.getTagClient(MyRoomDataManager.class), "", xsie);
    		}
    		
    		if (LicenseManager.getInstance().isUvsAudioLicensed()) {
    			try {
    				ownUVSData = xsiRequestManager.getUVSDataRequest();
    			} catch (XsiException xsie) {
    				Log.e(Log.getTagClient(MyRoomDataManager.class), "", xsie);
    			}
    		}
	    }
	}
	
	/**
	 * Checks the UVS bridge first, then each cached meet-me bridge in order, matching the number
	 * against each bridge's number or extension. Example: a number matching the UVS address with
	 * an empty bridgeId gets type UVS, the UVS bridge id and roomId, but no pin. A meet-me match
	 * gets type Meet-me, roomId and the pin if one is given, but no bridge id. An empty number or
	 * no match returns an empty RoomBridgeData, never null.
	 */
	public RoomBridgeData getConferenceData(String number, String roomId, String securityPin, String bridgeId) {
		RoomBridgeData result = new RoomBridgeData();
		if (!TextUtils.isEmpty(number)) {
			if(ownUVSData != null && (StringUtils.isPhoneMatch(number, ownUVSData.getBridgeAddress()) || StringUtils.isPhoneMatch(number, ownUVSData.getBridgeExtension()))) {
				result.setNumber(number);
				result.setConfType("UVS");
				if (TextUtils.isEmpty(bridgeId)) {
					result.setBridgeId(ownUVSData.getBridgeId());
				} else {
					result.setBridgeId(bridgeId);
				}
				
				result.setRoomId(roomId);
				
			} else {
				if (ownConfereceData != null && !ownConfereceData.isEmpty()) {
					for (MeetMeConferenceBridgeData bridge : ownConfereceData) {
						if (bridge != null && (StringUtils.isPhoneMatch(number, bridge.getNumber()) || StringUtils.isPhoneMatch(number, bridge.getExtension()))) {
							result.setNumber(number);
							result.setConfType("Meet-me");
							result.setRoomId(roomId);
							if (!TextUtils.isEmpty(securityPin)) {
								result.setPin(securityPin);
							}
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the input number as internal representation if possible
	 *
	 * @param number the input phone number
	 * @return the number with the national prefix replaced by the country code
	 */
	private String handleNationalPrefix(String number) {
		// A number already starting with +, or any number when there is no profile, passes through
		// unchanged. With a matching prefix but no country code, the prefix is just dropped and no
		// + is added.
		if(!TextUtils.isEmpty(number) && !number.startsWith("+")) {
			UserProfileData profile = ClientCommonApplication.getInstance().getUserProfileData();
			if(profile != null) {
				if(!TextUtils.isEmpty(profile.getNationalPrefix()) && number.startsWith(profile.getNationalPrefix())) {
					// remove national prefix
					number = number.substring(profile.getNationalPrefix().length());
				}
				if(!TextUtils.isEmpty(profile.getCountryCode())) {
					number = "+" + profile.getCountryCode() + number;
				}
			}
		}
		return number;
	}
}
