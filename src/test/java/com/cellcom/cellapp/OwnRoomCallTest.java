/*
 * Places a call from carol's own room and checks what the engine receives: the bridge URI dialed,
 * and the moderator PIN sent as DTMF tones followed by #. Auto answer is turned off so the test
 * answers the outgoing call itself. The tones are then compared with the PIN read from the
 * server's conference document.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A call to the own room from the rooms tab, with the engine stand-in as the bridge. Its own class:
 * the call controller keeps the first application it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnRoomCallTest {

    private BroadWorksServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        UCSharedPreference.setLisenceAccepted(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void callingTheOwnRoomDialsItsBridgeAndKeysInItsPin() throws Exception {
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "carol@example.com", "carol-secret");
        main.findViewById(R.id.id_tab_myroom).performClick();
        main.findViewById(R.id.roomLabel).performClick();
        // The call label is enabled only once the room has been joined and has a number, so the
        // wait guards the click below.
        assertTrue(host.until(() -> main.findViewById(R.id.callLabel).isEnabled(), 5000)); // joined, with a number
        main.findViewById(R.id.callLabel).performClick();
        // Picks VoIP in the route dialog, so the call goes through the engine.
        host.chooseInDialog("VoIP");

        // A one-element array lets the lambda below keep the call it answered, since a lambda may
        // only capture effectively final locals.
        IVoIPCall[] bridge = new IVoIPCall[1];
        // Once a call is answered, the first clause keeps the condition true without answering
        // again.
        assertTrue(host.until(() -> bridge[0] != null || (bridge[0] = ShadowBSVoIPClient.answerOutgoingCall()) != null, 5000));
        assertEquals("sip:+15550009000@example.com", bridge[0].callUri().getUriString());
        // The expected tones are the moderator PIN read from the server followed by #.
        String pin = RoomsTest.childText(RoomsTest.serverConference(server), "moderatorPin") + "#";
        // Waits until the tones received on the bridge call equal the PIN and #.
        assertTrue(host.until(() -> pin.equals(ShadowBSVoIPClient.receivedDtmf(bridge[0])), 5000));
        ShadowBSVoIPClient.hangUp(bridge[0]);
    }
}
