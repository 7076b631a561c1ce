/*
 * Signs in a user whose configuration gives a test number, taps the drawer's test call row,
 * answers the outgoing call at the engine, checks the number dialled and hangs up from the call
 * screen. Auto-answer is off, so the call stays at "Calling…" until the test answers it.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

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
 * The test call of the drawer, for a user whose configuration document gives a test number.
 */
@RunWith(RobolectricTestRunner.class)
public class TestCallTest {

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
    public void theDrawersTestCallCallsTheConfiguredTestNumber() throws Exception {
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "bob@example.com", "bob-secret");
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        // The row is found by its title, so the test does not depend on the drawer's order.
        drawer.performItemClick(null, Host.position(drawer, main.getString(R.string.drawer_test_call)), 0);
        // The wait for the calling screen comes first, so that the call already exists at the
        // engine when answerOutgoingCall is asked for it.
        assertTrue(host.until(() -> Host.visibleText(main).contains("Calling…"), 10000));
        IVoIPCall far = ShadowBSVoIPClient.answerOutgoingCall();
        assertNotNull(far);
        assertEquals("+15550007000", far.callUri().getUserName()); // "test-number" in the data file
        main.findViewById(R.id.btn_call_hangup).performClick();
        // The hang-up must close the call at the far end too within 10 s.
        assertTrue(host.until(() -> far.getCallState() == IVoIPCall.BS_CALL_STATE_CLOSED, 10000));
    }
}
