/*
 * Extends a call with a participant list and ways to add participants by URI or existing call.
 */
package com.belrito.voipclient;

public interface IVoIPConferenceCall extends IVoIPCall {
	public URI[] getConferenceParticipants();
	public boolean addParticipantToConferenceWithUris(URI[] uris);
	public boolean addParticipantToConferenceWithCalls(IVoIPCall[] calls);
}
