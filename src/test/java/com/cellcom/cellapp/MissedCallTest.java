/*
 * Follows two call flows in one signed-in session. First, a ringing call ends from the caller's
 * side before it is answered; this must close the dialog, post a missed-call notification and
 * leave no current call. Second, a call is answered and a second call arrives and is answered too,
 * which must put the first on hold. The helpers wait through host.until with a 10 s limit. The
 * checks read the latest dialog and the notifications recorded by the notification manager's
 * shadow.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An incoming call whose caller hangs up before it is answered, and one that comes while another
 * is up, from the engine stand-in. One sign-in per class: the call controller keeps the first application it
 * was given.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

    private static final String CAROL = "\"Carol Clark\" <sip:carol@example.com>";
    private static final String BOB = "\"Bob Brown\" <sip:bob@example.com>";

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
    public void aCallerWhoHangsUpIsMissedAndASecondCallWaitsAndHoldsTheFirst() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        IVoIPCall missed = ShadowBSVoIPClient.receiveCall(CAROL, false);
        // The full dialog text names the caller and both buttons; the returned dialog is kept to
        // watch it close.
        Dialog ringing = awaitText(main, "Carol Clark\ncarol\nIncoming call\nAccept\nDecline");
        // hangUp returns whether it ended a call, so true means the engine still had the ringing
        // call.
        assertTrue(ShadowBSVoIPClient.hangUp(missed)); // the caller gives up
        // host.until returns whether the condition held in time, so a dialog that stays up fails
        // here.
        assertTrue(host.until(() -> !ringing.isShowing(), 10000));
        // The caller's display name, not the SIP URI, is expected in the notification text.
        assertTrue(notificationTexts().contains("Missed call from Carol Clark"));
        assertNull(CallController.getInstance().getCurrentCall());

        IVoIPCall first = ShadowBSVoIPClient.receiveCall(CAROL, false);
        // The shorter expected text is enough here, because this call has the same caller as the
        // missed one.
        awaitText(main, "Carol Clark\ncarol\nIncoming call").findViewById(R.id.audio_call_answer_layout).performClick();
        // The call clock shows once the first call is up, and that must hold before the second
        // call arrives.
        assertTrue(host.until(() -> isShown(main.findViewById(R.id.tv_call_clock)), 10000));
        IVoIPCall second = ShadowBSVoIPClient.receiveCall(BOB, false);
        // The second dialog must name the new caller; answering it while the first call is up is
        // what the hold check below follows.
        awaitText(main, "Bob Brown\nbob\nIncoming call\nAccept\nDecline").findViewById(R.id.audio_call_answer_layout).performClick();
        assertTrue(host.until(() -> first.isHeld(), 10000));
        // A clock starting with 00:0 matches the answered call's screen within its first ten
        // seconds, from 00:00 to 00:09.
        awaitText(main, "Bob Brown\nbob\n00:0"); // the call screen shows the answered call
        assertTrue(Host.visibleText(main).contains("Carol Clark\ncarol\nON HOLD"));
        assertEquals(IVoIPCall.BS_CALL_STATE_OPEN, second.getCallState());
        // The controller's current call must carry the engine's id of the second call, not the
        // held first one.
        assertEquals(second.getCallID(), CallController.getInstance().getCurrentCall().getId());
    }

    /** The texts of the notifications that show. */
    private static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a notification without text into the string "null", which never
            // matches the expected text and never throws.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    /** Runs the app until it shows that text, 10 s at most, and returns the latest dialog. */
    private Dialog awaitText(Activity activity, String expected) throws Exception {
        // The result of until is ignored here; the assertion below fails with the last visible
        // text as the message instead.
        host.until(() -> Host.visibleText(activity).contains(expected), 10000);
        String text = Host.visibleText(activity);
        assertTrue(text, text.contains(expected));
        // Returns the latest dialog whether or not the expected text was in one; callers use it as
        // the ringing dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static boolean isShown(View view) {
        // Null counts as not shown, so a view missing from the layout reads as hidden.
        return view != null && view.isShown();
    }
}
