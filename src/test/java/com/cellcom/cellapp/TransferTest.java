/*
 * Places a VoIP call to 1002 from the dialpad and answers it at the engine. It then sends digits
 * from the in-call keypad popup and makes a blind transfer to 1003, dialled through the tabs. Each
 * wait polls the app through host.until or awaitText. The end checks the engine's records: the
 * transfer target, the closed far call and a DTMF log unchanged by the digits dialled for the
 * transfer.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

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
import org.robolectric.RuntimeEnvironment;

/**
 * The in-call keypad and a blind transfer, on a call to Bob with the engine stand-in as the far
 * end. One sign-in per class: the call controller keeps the first application it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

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
    public void keypadDigitsReachTheFarEndAndTheCallIsTransferredToANumberDialled() throws Exception {
        // The call stays ringing until answerOutgoingCall, so the test controls when it connects.
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        // Dials 1002 one key at a time on the main screen's dialpad.
        dial(main.getWindow().getDecorView(), R.id.button1, R.id.button0, R.id.button0, R.id.button2);
        main.findViewById(R.id.voice_button).performClick();
        host.chooseInDialog("VoIP"); // the app asks for the route until the user picks a default
        host.awaitText(main, "Calling…");
        IVoIPCall far = ShadowBSVoIPClient.answerOutgoingCall();
        assertNotNull(far);
        // The call clock is the sign that the answered call is up on the call screen.
        assertTrue(host.until(() -> isShown(main.findViewById(R.id.tv_call_clock)), 10000));

        host.clickCallButton(main, "Keypad");
        // The keypad opens as a popup window, which the shadow application records as its latest
        // popup.
        PopupWindow keypad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(keypad.isShowing());
        dial(keypad.getContentView(), R.id.button4, R.id.button2, R.id.buttonpound);
        // Each key sends one digit, so the three presses arrive at the far end as "42#", in order.
        assertEquals("42#", ShadowBSVoIPClient.receivedDtmf(far));

        host.clickCallButton(main, "Transfer"); // the tabs come up to pick the number from
        main.findViewById(R.id.id_tab_call).performClick();
        // The transfer target 1003 is dialled on the dialpad tab, not on the in-call keypad.
        dial(main.getWindow().getDecorView(), R.id.button1, R.id.button0, R.id.button0, R.id.button3);
        main.findViewById(R.id.voice_button).performClick();
        host.awaitText(main, "Talk to 1003 first");
        // Picking the transfer option in the dialog, rather than talking to 1003 first, makes the
        // transfer blind.
        host.chooseInDialog("Transfer to 1003");
        // The hang-up button going away shows that the call screen has closed after the transfer.
        assertTrue(host.until(() -> !isShown(main.findViewById(R.id.btn_call_hangup)), 10000));
        assertEquals("1003", ShadowBSVoIPClient.transferredTo(far).getUserName());
        assertEquals(IVoIPCall.BS_CALL_STATE_CLOSED, far.getCallState());
        assertNull(CallController.getInstance().getCurrentCall());
        assertEquals("42#", ShadowBSVoIPClient.receivedDtmf(far)); // the number went to the chooser
    }

    /**
     * Keys are looked up inside the given view, so the same button ids resolve to the popup keypad
     * or the main dialpad as needed.
     */
    private static void dial(View view, int... keys) {
        for (int key : keys) {
            view.findViewById(key).performClick();
        }
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }
}
