/*
 * Places a VoIP call from the dialpad for an account that records calls on demand, answers it
 * through ShadowBSVoIPClient, and walks the record and stop buttons through start, pause, resume
 * and stop. Each step is checked on screen, through the buttons' enabled and selected states and
 * the status text. Most steps are also checked at the far end, through getCallRecordingState.
 * Every wait is a host.until with a ten-second limit.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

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
 * Recording a call on demand, for a user with the Call Recording service in the user-started mode
 * (kim in the stand-in server's data file), with the engine stand-in as the far end.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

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
    public void theUserStartsPausesResumesAndStopsTheRecording() throws Exception {
        // The call keeps ringing until the test answers it, so the screen can be checked in its
        // calling state.
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "kim@example.com", "kim-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        for (int key : new int[] {R.id.button1, R.id.button0, R.id.button0, R.id.button2}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.voice_button).performLongClick(); // asks for the route
        host.chooseInDialog("VoIP");
        // Waits for the placed-call text instead of a fixed delay, and only then answers as the
        // far end.
        assertTrue(host.until(() -> Host.visibleText(main).contains("Calling…"), 10000));
        IVoIPCall far = ShadowBSVoIPClient.answerOutgoingCall();
        assertNotNull(far);
        View record = main.findViewById(R.id.recBtn);
        View stop = main.findViewById(R.id.stopBtn);
        // This is the state before recording: record is shown and enabled while stop is disabled.
        // The stop step returns the buttons to it.
        assertTrue(host.until(() -> record.isShown() && record.isEnabled() && !stop.isEnabled(), 10000));

        record.performClick();
        assertTrue(host.until(() -> record.isSelected() && stop.isEnabled() && shows(main, R.string.call_recording_recording), 10000));
        assertEquals(3, far.getCallRecordingState()); // started
        record.performClick();
        assertTrue(host.until(() -> shows(main, R.string.call_recording_paused), 10000));
        // The far end reports 4 while paused. The resume step after this is checked on screen
        // only.
        assertEquals(4, far.getCallRecordingState());
        record.performClick();
        assertTrue(host.until(() -> shows(main, R.string.call_recording_recording), 10000));
        stop.performClick();
        assertTrue(host.until(() -> !stop.isEnabled() && record.isEnabled() && !record.isSelected(), 10000));
        // The check accepts any value below 3, not one particular stopped value.
        assertTrue(far.getCallRecordingState() < 3); // stopped
    }

    private static boolean shows(MainActivity main, int text) {
        // Requires a newline right after the string, so it must end a line of the visible text; a
        // line that only begins with it does not count.
        return Host.visibleText(main).contains(main.getString(text) + "\n");
    }
}
