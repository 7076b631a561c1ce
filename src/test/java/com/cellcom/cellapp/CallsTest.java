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
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.IncallGridButton;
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

        String text = awaitText(main, "Calling…");
        assertTrue(text, text.startsWith("Bob Brown\n1002\n")); // 1002 is Bob's extension
        IVoIPCall far = ShadowBSVoIPClient.answerOutgoingCall(); // it rang until now
        assertNotNull(far);
        awaitShown(main, R.id.tv_call_clock); // the call's time
        assertFalse(main.findViewById(R.id.tv_call_status).isShown());
        assertEquals(8, CallController.getInstance().getCurrentCall().getState()); // active

        click(main, "Hold");
        awaitText(main, "ON HOLD");
        assertTrue(far.isHeld());
        click(main, "Resume");
        awaitShown(main, R.id.tv_call_clock);
        assertFalse(far.isHeld());
        click(main, "Mute");
        assertTrue(far.isMutedAudio());
        assertTrue(button(main, "Mute").isSelected());
        click(main, "Mute");
        assertFalse(far.isMutedAudio());
        assertFalse(button(main, "Mute").isSelected());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        click(main, "Speaker");
        assertTrue(audio.isSpeakerphoneOn());
        click(main, "Speaker");
        assertFalse(audio.isSpeakerphoneOn());

        main.findViewById(R.id.btn_call_hangup).performClick();
        awaitCallScreenGone(main);
        assertEquals(IVoIPCall.BS_CALL_STATE_CLOSED, far.getCallState());
        assertNull(CallController.getInstance().getCurrentCall());
    }

    /** Runs the app until the activity shows that text, 10 s at most; returns its visible text. */
    private String awaitText(Activity activity, String expected) throws Exception {
        String text = Host.visibleText(activity);
        for (int waited = 0; waited < 10000 && !text.contains(expected); waited += 50) {
            host.run(50);
            text = Host.visibleText(activity);
        }
        assertTrue(text, text.contains(expected));
        return text;
    }

    /** Runs the app until the activity shows that view, 10 s at most. */
    private void awaitShown(Activity activity, int id) throws Exception {
        for (int waited = 0; waited < 10000 && !isShown(activity.findViewById(id)); waited += 50) {
            host.run(50);
        }
        assertTrue(isShown(activity.findViewById(id)));
    }

    /** Runs the app until the call screen has gone, 10 s at most. */
    private void awaitCallScreenGone(Activity activity) throws Exception {
        for (int waited = 0; waited < 10000 && isShown(activity.findViewById(R.id.btn_call_hangup)); waited += 50) {
            host.run(50);
        }
        assertFalse(isShown(activity.findViewById(R.id.btn_call_hangup)));
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    /** Taps the in-call button with that title. */
    private void click(Activity activity, String title) throws Exception {
        button(activity, title).performClick();
        host.run(200);
    }

    private static IncallGridButton button(Activity activity, String title) {
        IncallGridButton button = find(activity.getWindow().getDecorView(), IncallGridButton.class, title);
        assertNotNull(title, button);
        return button;
    }

    /** The first view of that type, and with that title if one is given, in the tree. */
    private static <T extends View> T find(View view, Class<T> type, String title) {
        if (type.isInstance(view) && (title == null || title.equals(((IncallGridButton) view).getTitle()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
