/*
 * Signs in a user, receives an audio call from the engine and answers it, then has the far end ask
 * for video and declines. After one second of running, it checks that neither end has video, that
 * the prompt is gone, and that the audio call screen's Add video button is shown and enabled.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The far end's video invite, declined. Apart from VideoCallTest, since there is one sign-in per
 * class: the call controller keeps the first application it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoInviteDeclinedTest {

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
    public void aDeclinedVideoInviteLeavesTheCallAudio() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), "carol@example.com", "carol-secret");
        // The false flag makes an audio call, hence the "Incoming call" prompt awaited next.
        IVoIPCall far = ShadowBSVoIPClient.receiveCall("\"Alice Adams\" <sip:alice@example.com>", false);
        host.awaitText(main, "Incoming call");
        ShadowDialog.getLatestDialog().findViewById(R.id.audio_call_answer_layout).performClick();
        // The Add video button is the sign that the audio call screen is up after answering.
        assertTrue(host.until(() -> Host.visibleText(main).contains("Add video"), 10000));

        assertTrue(ShadowBSVoIPClient.requestVideo(far));
        host.awaitText(main, "Alice Adams wants to add video.");
        host.clickDialogButton("Decline");
        // A fixed run rather than a poll: the test checks that nothing changes, and a wait for a
        // change would have nothing to end it early.
        host.run(1000);
        assertFalse(far.isStartedVideo());
        assertFalse(CallController.getInstance().getCurrentCall().isVideo());
        assertFalse(Host.visibleText(main).contains("wants to add video"));
        assertTrue(Host.callButton(main, "Add video").isShown()); // the audio call screen, not the video one
        assertTrue(Host.callButton(main, "Add video").isEnabled());
    }
}
