/*
 * Stands in for the native engine: the SIP engine's side of a conference call, behind the natives
 * of BSVoIPConferenceCall (the maker's VoIP library, which does not exist here). Participants are
 * added while the conference is up, and each result is reported through the delegate from the
 * engine's event thread. Listed in src/test/resources/robolectric.properties.
 */
package com.belrito.voipclient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BSVoIPConferenceCall.class)
public class ShadowBSVoIPConferenceCall extends ShadowBSVoIPCall {

    @Implementation
    protected boolean addParticipantToConferenceWithUris(URI[] participantUris) {
        if (participantUris == null || m_engine == null || !m_engine.isActive(m_call)) {
            return false;
        }
        for (URI uri : participantUris) {
            m_engine.raise("onConferenceCallParticipantHasBeenAdded", m_call, uri);
        }
        return true;
    }

    /** Each call that is up joins the conference and ends; any other is reported as failed. */
    @Implementation
    protected boolean addParticipantToConferenceWithCalls(IVoIPCall[] participantCalls) {
        if (participantCalls == null || m_engine == null || !m_engine.isActive(m_call)) {
            return false;
        }
        for (IVoIPCall call : participantCalls) {
            if (m_engine.isActive(call) && call != m_call) {
                m_engine.raise("onConferenceCallParticipantHasBeenAdded", m_call, call.callUri());
                m_engine.close((BSVoIPCall) call, IVoIPDelegate.CallClosedHandler.REASON_TERMINATED);
            } else {
                m_engine.raise("onConferenceCallParticipantHasFailedToBeAdded", m_call, call == null ? new URI("") : call.callUri());
            }
        }
        return true;
    }
}
