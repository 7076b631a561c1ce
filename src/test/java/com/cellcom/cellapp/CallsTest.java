/*
 * Places one VoIP call from the dialpad and walks it through ring, answer, hold, resume, mute,
 * speaker and hang-up. Each step is checked on both sides: the call screen and CallController for
 * the app, and the IVoIPCall from ShadowBSVoIPClient for the far end. Auto-answer is off, so the
 * call stays ringing until the test answers it. The helpers at the end wait by running the app in
 * 50 ms steps until a view appears or disappears.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;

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

/**
 * A SIP call placed from the dialpad, with the engine stand-in as the far end. One sign-in per
 * class: the call controller keeps the first application it was given, so the incoming calls are
 * in IncomingCallsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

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
    public void aCallPlacedFromTheDialpadRingsIsAnsweredHeldMutedPutOnTheSpeakerAndEnded() throws Exception {
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        for (int key : new int[] {R.id.button1, R.id.button0, R.id.button0, R.id.button2}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.voice_button).performClick();
        host.chooseInDialog("VoIP"); // the app asks for the route until the user picks a default

        String text = host.awaitText(main, "Calling…");
        assertTrue(text, text.startsWith("Bob Brown\n1002\n")); // 1002 is Bob's extension
        IVoIPCall far = ShadowBSVoIPClient.answerOutgoingCall(); // it rang until now
        assertNotNull(far);
        awaitShown(main, R.id.tv_call_clock); // the call's time
        // Once the call is answered, the clock shows and the status line is hidden.
        assertFalse(main.findViewById(R.id.tv_call_status).isShown());
        assertEquals(8, CallController.getInstance().getCurrentCall().getState()); // active

        // clickCallButton finds a call-screen button by its label; after hold, the same place
        // reads Resume.
        host.clickCallButton(main, "Hold");
        host.awaitText(main, "ON HOLD");
        assertTrue(far.isHeld());
        host.clickCallButton(main, "Resume");
        awaitShown(main, R.id.tv_call_clock);
        assertFalse(far.isHeld());
        host.clickCallButton(main, "Mute");
        assertTrue(far.isMutedAudio());
        // Mute is checked on both sides: the far end's muted flag and the button's selected state.
        assertTrue(Host.callButton(main, "Mute").isSelected());
        host.clickCallButton(main, "Mute");
        assertFalse(far.isMutedAudio());
        assertFalse(Host.callButton(main, "Mute").isSelected());
        // The speaker is checked through the platform AudioManager, not through the call or the
        // button.
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        host.clickCallButton(main, "Speaker");
        assertTrue(audio.isSpeakerphoneOn());
        host.clickCallButton(main, "Speaker");
        assertFalse(audio.isSpeakerphoneOn());

        main.findViewById(R.id.btn_call_hangup).performClick();
        awaitCallScreenGone(main);
        // After hang-up, the far end sees the call closed and the controller holds no current
        // call.
        assertEquals(IVoIPCall.BS_CALL_STATE_CLOSED, far.getCallState());
        assertNull(CallController.getInstance().getCurrentCall());
    }

    /** Runs the app until the activity shows that view, 10 s at most. */
    private void awaitShown(Activity activity, int id) throws Exception {
        // Runs 50 ms of app time per step, up to 10000 ms, then asserts once more so that a
        // timeout fails here.
        for (int waited = 0; waited < 10000 && !isShown(activity.findViewById(id)); waited += 50) {
            host.run(50);
        }
        assertTrue(isShown(activity.findViewById(id)));
    }

    /** Runs the app until the call screen has gone, 10 s at most. */
    private void awaitCallScreenGone(Activity activity) throws Exception {
        // Same polling as awaitShown, but waits for the hang-up button to stop showing.
        for (int waited = 0; waited < 10000 && isShown(activity.findViewById(R.id.btn_call_hangup)); waited += 50) {
            host.run(50);
        }
        assertFalse(isShown(activity.findViewById(R.id.btn_call_hangup)));
    }

    private static boolean isShown(View view) {
        // Accepts null, since findViewById returns null once the call screen's views have gone.
        return view != null && view.isShown();
    }
}
