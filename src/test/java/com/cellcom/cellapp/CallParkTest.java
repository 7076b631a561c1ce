/*
 * Drives the main screen through the three park features for one signed-in account, with
 * ShadowBSVoIPClient acting as the far end. Pull and retrieve are dialled from the dialpad's
 * overflow menu, and park from the in-call overflow. Each one ends in a call whose user name is a
 * feature access code, so the assertions check which code the app dialled. Auto-answer is off, so
 * every outgoing call rings until answer() picks it up. Waits poll app time through host.until
 * with ten-second limits.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Call pull, call park and park retrieve for alice, whose feature access codes the engine stand-in
 * reads from the server at registration, with the engine stand-in as the far end of each call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallParkTest {

    private BroadWorksServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        // Marks the licence as accepted before any sign-in, for every test in the class.
        UCSharedPreference.setLisenceAccepted(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pullParkAndRetrieveDialTheUsersCodes() throws Exception {
        // From here on, every outgoing call keeps ringing until answerOutgoingCall is called.
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        host.run(500); // the tab's action bar menu comes up, which closes the overflow menu

        IVoIPCall pull = dialFromOverflow(main, R.string.call_pull);
        assertEquals("*11", pull.callUri().getUserName());
        // hangUp ends the call from the far side. The hang-up button going away shows that the app
        // saw the call end.
        ShadowBSVoIPClient.hangUp(pull);
        assertTrue(host.until(() -> !isShown(main.findViewById(R.id.btn_call_hangup)), 10000));

        main.findViewById(R.id.id_tab_call).performClick();
        // Dials four digits on the dialpad before the voice button and the VoIP route.
        for (int key : new int[] {R.id.button1, R.id.button0, R.id.button0, R.id.button2}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.voice_button).performClick();
        host.chooseInDialog("VoIP");
        host.awaitText(main, "Calling…");
        // Answered directly rather than through answer(), since the screen already shows the call
        // being placed; assertNotNull still catches a call that was not ringing.
        IVoIPCall far = ShadowBSVoIPClient.answerOutgoingCall();
        assertNotNull(far);
        assertTrue(host.until(() -> isShown(main.findViewById(R.id.tv_call_clock)), 10000));
        main.findViewById(R.id.callOverflow).performClick();
        host.run(300);
        // The in-call overflow is a dialog, taken as the newest one ShadowDialog recorded;
        // position finds the park entry by its string.
        ListView overflow = Host.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        overflow.performItemClick(null, Host.position(overflow, R.string.btn_call_park_call_value), 0);
        // Parking puts the current call on hold at the far end, and then a second call to the park
        // code rings.
        assertTrue(host.until(() -> far.isHeld(), 10000));
        IVoIPCall park = answer();
        assertEquals("*68", park.callUri().getUserName());
        // Once the park call connects, the in-call keypad pops up. Digits typed there reach the
        // far end as DTMF, and receivedDtmf returns them as one string.
        assertTrue(host.until(() -> isShown(keypad()), 10000));
        for (int key : new int[] {R.id.button1, R.id.button0, R.id.button0, R.id.button2}) {
            keypad().findViewById(key).performClick();
        }
        assertEquals("1002", ShadowBSVoIPClient.receivedDtmf(park));
        ShadowBSVoIPClient.hangUp(park);
        // Both calls are ended from the far side before the call screen is expected to close.
        ShadowBSVoIPClient.hangUp(far);
        assertTrue(host.until(() -> !isShown(main.findViewById(R.id.btn_call_hangup)), 10000));

        main.findViewById(R.id.id_tab_call).performClick();
        host.run(500);
        IVoIPCall retrieve = dialFromOverflow(main, R.string.call_park_retrieve);
        assertEquals("*88", retrieve.callUri().getUserName());
    }

    /** Chooses the entry of the dialpad's overflow, and the VoIP route; returns the call it places. */
    private IVoIPCall dialFromOverflow(MainActivity main, int entry) throws Exception {
        // Opens the overflow, then runs 200 ms of app time so its fragment's list exists before it
        // is looked up.
        main.findViewById(R.id.menuOverflow).performClick();
        host.run(200);
        ListView overflow = (ListView) main.findViewById(R.id.menuOverflowFragmentContainer).findViewById(android.R.id.list);
        // position matches the entry by its displayed text, so the click does not depend on the
        // menu's order.
        overflow.performItemClick(null, Host.position(overflow, main.getString(entry)), 0);
        host.chooseInDialog("VoIP");
        return answer();
    }

    /** The far end answers the call that rings, once it rings. */
    private IVoIPCall answer() throws Exception {
        IVoIPCall[] call = new IVoIPCall[1];
        // Keeps the first call answerOutgoingCall returns and stops asking once call[0] is set; it
        // returns null while nothing rings. A one-slot array is used because the lambda can only
        // capture effectively final locals.
        assertTrue(host.until(() -> call[0] != null || (call[0] = ShadowBSVoIPClient.answerOutgoingCall()) != null, 10000));
        return call[0];
    }

    /** The in-call keypad, once it shows. */
    private static View keypad() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null while no popup exists or the latest one has been dismissed; isShown treats
        // both as not shown.
        return popup != null && popup.isShowing() ? popup.getContentView() : null;
    }

    private static boolean isShown(View view) {
        // Accepts null, since findViewById and keypad() both return null while the view is absent.
        return view != null && view.isShown();
    }
}
