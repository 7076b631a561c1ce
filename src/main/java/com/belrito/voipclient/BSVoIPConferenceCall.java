/*
 * Conference call that keeps the base call's ID, handle and hold/resume logic, adding native
 * methods to add participants by URI or existing call and to list them.
 */
package com.belrito.voipclient;

/**
 * Object of this class describes an ongoing conference call. It extends the base class of usual calls.
 */
class BSVoIPConferenceCall extends BSVoIPCall implements IVoIPConferenceCall
{
    public BSVoIPConferenceCall(int callID)
    {
        super(callID);
    }
    
    public native boolean addParticipantToConferenceWithUris(URI[] participantUris);
    public native boolean addParticipantToConferenceWithCalls(IVoIPCall[] participantCalls);
    public native URI[] getConferenceParticipants();
}
