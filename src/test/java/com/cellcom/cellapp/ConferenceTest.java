/*
 * Walks one conference from the call screen. Alice calls 1002, the test answers through
 * ShadowBSVoIPClient, a second call to 1003 is added, and the two are swapped and merged. After
 * hang-up, a new call to 1004 must start from the dial pad. Steps wait for screen text through
 * host.awaitText and host.until. The resulting state is read back from CallController and the
 * IVoIPCall objects. setUp starts the server that signIn needs, and tearDown stops it.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A conference made on the call screen from a call and a second one added to it, with the engine
 * stand-in as the far ends; once it has ended, the dial pad places calls again. One sign-in per
 * class: the call controller keeps the first application it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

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
    public void aSecondCallIsAddedSwappedAndMergedIntoAConference() throws Exception {
        // Auto answer is off, so the test answers each outgoing call itself with
        // answerOutgoingCall after the screen shows it.
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        // The keys 1, 0, 0, 2 type 1002.
        dial(main, R.id.button1, R.id.button0, R.id.button0, R.id.button2);
        main.findViewById(R.id.voice_button).performClick();
        host.chooseInDialog("VoIP"); // the app asks for the route until the user picks a default
        host.awaitText(main, "Calling…");
        IVoIPCall bob = ShadowBSVoIPClient.answerOutgoingCall();
        assertNotNull(bob);
        // The call clock showing is taken as the call being connected.
        assertTrue(host.until(() -> isShown(main.findViewById(R.id.tv_call_clock)), 10000));
        host.awaitText(main, "Bob Brown"); // the name lookup runs in the background

        host.clickCallButton(main, "New call"); // the tabs come up to pick the number from
        main.findViewById(R.id.id_tab_call).performClick();
        dial(main, R.id.button1, R.id.button0, R.id.button0, R.id.button3);
        main.findViewById(R.id.voice_button).performClick();
        // The dialog asks first what to do with the dialled number, then which route to use.
        host.chooseInDialog("Call");
        host.chooseInDialog("VoIP");
        host.awaitText(main, "Carol Clark\n1003\nRinging…\nBob Brown\n1002\nON HOLD"); // 1003 is Carol's extension
        IVoIPCall carol = ShadowBSVoIPClient.answerOutgoingCall();
        assertNotNull(carol);
        host.awaitText(main, "Carol Clark\n1003\n00:"); // answered: the call's time
        host.clickCallButton(main, "Swap");
        // After Swap, carol's call is held and bob's is live again.
        assertTrue(host.until(() -> carol.isHeld() && !bob.isHeld(), 10000));

        host.clickCallButton(main, "Merge");
        host.awaitText(main, "Bob Brown, Carol Clark\nConference\n(2)\n"); // the current call first
        assertTrue(CallController.getInstance().getCurrentCall().isConference());
        assertFalse(CallController.getInstance().hasBackgroundCalls());
        // The separate calls end as the conference replaces them.
        assertEquals(IVoIPCall.BS_CALL_STATE_CLOSED, bob.getCallState()); // the conference took both calls over
        assertEquals(IVoIPCall.BS_CALL_STATE_CLOSED, carol.getCallState());

        main.findViewById(R.id.btn_call_hangup).performClick();
        // Bob's chat stays open when the server holds one with him (after ChatTest in a full run)
        host.until(() -> isShown(main.findViewById(R.id.id_tab_call)) || isShown(main.findViewById(R.id.chat_message_edit)), 10000);
        if (isShown(main.findViewById(R.id.chat_message_edit))) {
            // Back closes the open chat, so the tabs can show.
            main.onBackPressed();
        }
        host.until(() -> isShown(main.findViewById(R.id.id_tab_call)), 10000); // the tabs show again
        main.findViewById(R.id.id_tab_call).performClick();
        // On failure the assertion message is the visible text of the screen.
        assertTrue(Host.visibleText(main), host.until(() -> isShown(main.findViewById(R.id.button4)), 10000));
        dial(main, R.id.button1, R.id.button0, R.id.button0, R.id.button4);
        main.findViewById(R.id.voice_button).performClick();
        host.chooseInDialog("VoIP");
        host.awaitText(main, "Dana Smith\n1004\nCalling…");
    }

    private static void dial(Activity activity, int... keys) {
        for (int key : keys) {
            // Keys are clicked in the order given.
            activity.findViewById(key).performClick();
        }
    }

    private static boolean isShown(View view) {
        // A missing view counts as not shown instead of throwing.
        return view != null && view.isShown();
    }
}
