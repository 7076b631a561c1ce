/*
 * Drives a signed-in user through incoming SIP calls. ShadowBSVoIPClient injects each call, and
 * the test polls the visible text until the ringing dialog appears. It then clicks decline or
 * answer in that dialog. Afterwards it checks the dialog, the engine's call state, the call
 * controller's current call and the call screen. All waiting runs the app through host in 50 ms
 * steps, so each helper returns with the app advanced by the time it waited.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * SIP calls that come in, from the engine stand-in, while the user is signed in. One sign-in per
 * class: the call controller keeps the first application it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallsTest {

    private static final String CAROL = "\"Carol Clark\" <sip:carol@example.com>";

    private BroadWorksServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        // Marks the license as accepted before any activity starts, and setUp runs before every
        // test, so each sign-in begins with it set.
        UCSharedPreference.setLisenceAccepted(true);
    }

    @After
    public void tearDown() {
        // Stopping the server after every test means each test starts with a server of its own
        // from setUp.
        server.stop();
    }

    /** A declined call leaves nothing behind, so the caller's next call rings and is answered. */
    @Test
    public void aDeclinedCallEndsAndTheNextIsAnswered() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        // The returned handle is kept so that the engine-side call state can still be read after
        // the dialog is gone.
        IVoIPCall declined = ShadowBSVoIPClient.receiveCall(CAROL, false);
        Dialog ringing = awaitIncomingCallDialog(main);
        ringing.findViewById(R.id.call_reject_layout).performClick();
        // Runs the app for one second so the decline reaches the engine and the controller before
        // the checks below.
        host.run(1000);
        assertFalse(ringing.isShowing());
        assertEquals(IVoIPCall.BS_CALL_STATE_CLOSED, declined.getCallState());
        assertNull(CallController.getInstance().getCurrentCall());
        assertFalse(isShown(main.findViewById(R.id.btn_call_hangup))); // no call screen

        IVoIPCall answered = ShadowBSVoIPClient.receiveCall(CAROL, false);
        // The dialog is looked up again because awaitIncomingCallDialog returns the latest dialog,
        // which is now the new ringing one and not the dismissed first.
        ringing = awaitIncomingCallDialog(main);
        ringing.findViewById(R.id.audio_call_answer_layout).performClick();
        awaitShown(main, R.id.tv_call_clock); // the call's time
        String text = Host.visibleText(main);
        assertFalse(ringing.isShowing());
        // The caller's display name and the user part of the SIP URI, each on its own line, must
        // open the visible text.
        assertTrue(text, text.startsWith("Carol Clark\ncarol\n")); // the call screen's caller
        assertEquals(IVoIPCall.BS_CALL_STATE_OPEN, answered.getCallState());
        assertEquals(8, CallController.getInstance().getCurrentCall().getState()); // active
    }

    /** Runs the app until the incoming-call dialog shows the caller, 10 s at most. */
    private Dialog awaitIncomingCallDialog(Activity activity) throws Exception {
        String text = awaitText(activity, "Incoming call");
        // The whole dialog text is checked at once, so a wrong caller or a missing button fails
        // here with the full text as the message.
        assertTrue(text, text.contains("Carol Clark\ncarol\nIncoming call\nAccept\nDecline"));
        // Depends on the ringing dialog being the most recent dialog Robolectric has recorded.
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the app until the activity shows that text, 10 s at most; returns its visible text. */
    private String awaitText(Activity activity, String expected) throws Exception {
        String text = Host.visibleText(activity);
        // Polls every 50 ms for at most 200 rounds. For example, if the text shows after 120 ms of
        // run time, the loop runs at waited 0, 50 and 100, then exits with waited at 150. If the
        // text is already there on entry, the app is not run at all.
        for (int waited = 0; waited < 10000 && !text.contains(expected); waited += 50) {
            host.run(50);
            text = Host.visibleText(activity);
        }
        // Asserting after the loop turns a timeout into a failure whose message is the last text
        // seen.
        assertTrue(text, text.contains(expected));
        return text;
    }

    /** Runs the app until the activity shows that view, 10 s at most. */
    private void awaitShown(Activity activity, int id) throws Exception {
        // Uses the same 50 ms polling as awaitText and looks the view up again each round, since
        // findViewById can return null until that layout is shown.
        for (int waited = 0; waited < 10000 && !isShown(activity.findViewById(id)); waited += 50) {
            host.run(50);
        }
        assertTrue(isShown(activity.findViewById(id)));
    }

    private static boolean isShown(View view) {
        // Null counts as not shown, so an id that is absent from the current layout reads as
        // hidden instead of throwing.
        return view != null && view.isShown();
    }
}
