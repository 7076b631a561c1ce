/*
 * Defines the account-level side of the library: sign-in and sign-out, connection state, creating
 * and looking up calls and conference calls, call park and pull, feature flags, server certificate
 * settings and security classification levels. Instances come from VoIPFactory.createVoIPClient,
 * which takes a config and the delegate that receives events. The BS_MWI codes use the same 0 to 6
 * numbering as the MWI constants in IVoIPDelegate.MessageWaitingIndicationHandler.
 */
package com.belrito.voipclient;

import java.util.HashMap;

public interface IVoIPClient {

	public static final int BS_STATE_DISCONNECTED = 0;
	public static final int BS_STATE_CONNECTING = 1;
	public static final int BS_STATE_CONNECTED = 2;
	public static final int BS_STATE_DISCONNECTING = 3;
	public static final int BS_STATE_RECONNECTING = 4;

	/**
	 * Feature names are readable labels, the kind of String that getFACNumber takes as its
	 * argument.
	 */
	public static final String FAC_CALL_PARK = "Call Park";
	public static final String FAC_CALL_RETRIEVE = "Call Park Retrieve";
	public static final String FAC_CALL_PULL = "Call Retrieve";
	public static final String FAC_PN_RETRIEVE = "Push Notification Retrieval";

	public static final int BS_MWI_VOICE_MESSAGE = 0;
	public static final int BS_MWI_VIDEO_MESSAGE = 1;
	public static final int BS_MWI_FAX_MESSAGE = 2;
	public static final int BS_MWI_PAGER_MESSAGE = 3;
	public static final int BS_MWI_MULTIMEDIA_MESSAGE = 4;
	public static final int BS_MWI_TEXT_MESSAGE = 5;
	public static final int BS_MWI_UNKNOWN = 6;

	/**
	 * Call this method to reset the SDK on network changes.
	 *
	 */
	void forceUpdateNetworkState();
	
	boolean signIn();
	boolean signOut();

	int getConnectionState();

	int getCallRecordingMode();

	IVoIPCall[] getCalls();
	/**
	 * Looks a call up by the int that IVoIPCall.getCallID returns; IVoIPCall.INVALID_CALL_ID is
	 * -1.
	 */
	IVoIPCall getCall(int callID);
	
	boolean callsAvailable();

	boolean updateConfig(BSVoIPConfig config);
	boolean handlePushNotification(HashMap<String, String> data);
	/**
	 * callType is an int, matching IVoIPCall.BS_CALL_TYPE_AUDIO (0) and BS_CALL_TYPE_VIDEO (1).
	 * The number is a String here, while the conference methods take URI objects.
	 */
	IVoIPCall startCallWithUri(String remotePhoneNumber, int callType);
	IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall host, URI[] uris, boolean isVideoCall);
	IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall host, IVoIPCall[] calls, boolean isVideoCall);
	IVoIPCall callPull();
	IVoIPCall callRetrieve();
	IVoIPCall callPark();

	boolean getCallsOnWiFiOnly();
	void setCallsOnWiFiOnly(boolean callsOnWiFiOnly);

	void setVoIPEnabled(boolean voIPEnabled);
	boolean isVoIPEnabled();

	void setVideoEnabled(boolean videoEnabled);

	boolean isVideoEnabled();

	String getFACNumber(String feature);

	boolean isCallRecordingEnabled();
	boolean isStartVideoCallMuted();
	void setStartVideoCallMuted(boolean newStartVideoCallMuted);

	void setServerCertificate(byte[] serverCertificate);
	void setServerCertificatePassword(String serverCertificatePassword);

	boolean isSecurityClassificationEnabled();
	String getSecurityClassificationLevel();
	String getSecurityClassificationAssignedLevel();
	String[] getSecurityClassificationAllowedLevels();
	String getSecurityClassificationLowestLevel();
	void changeSecurityClassificationLevel(String newSCLevel);

	void setNextCallIsEcho(boolean isNextCallEcho);
	boolean nextCallIsEcho();
	
	boolean useVoIPPush();

	void refreshRenderers();
    
    void release();
    
    void setLMAuthToken(String authToken);

}
