/*
 * Covers an outgoing video call with a camera swap and a hang-up from the far end. It then covers
 * an incoming video call that drops to voice and adds video twice, and a video request from the
 * far end that is accepted. awaitVideo checks three things together: video started at the engine's
 * end, both renderer holders showing a SurfaceViewRenderer, and the current call's video flag in
 * the call controller. callControl taps the video area to bring back controls that have hidden
 * themselves.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.bmeintegration.renderer.SurfaceViewRenderer;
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
 * Video calls, with the engine stand-in as the far end and Host's back and front cameras. One
 * sign-in per class: the call controller keeps the first application it was given, so the declined
 * video invite is in VideoInviteDeclinedTest.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /**
     * A SIP address with a display name; the quoted name is what the app shows in its "wants to
     * add video" prompt.
     */
    private static final String CAROL = "\"Carol Clark\" <sip:carol@example.com>";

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
    public void videoCallsArePlacedAnsweredGetAndLoseVideoAndSwapTheCamera() throws Exception {
        // The outgoing call waits for answerOutgoingCall, so the video check starts from a known
        // moment.
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        for (int key : new int[] {R.id.button1, R.id.button0, R.id.button0, R.id.button2}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.video_button).performClick();
        host.awaitText(main, "Calling…");
        IVoIPCall far = ShadowBSVoIPClient.answerOutgoingCall();
        assertNotNull(far);
        awaitVideo(main, far, true); // still video once answered
        // The call starts on the front camera, and the swap must move it to the other one.
        assertTrue(ShadowBSVoIPClient.usesFrontCamera(far));
        callControl(main, R.id.btn_swap_camera).performClick();
        assertFalse(ShadowBSVoIPClient.usesFrontCamera(far));
        ShadowBSVoIPClient.hangUp(far);
        // The first call must be gone from the controller before the second call arrives, so the
        // two never overlap.
        assertTrue(host.until(() -> CallController.getInstance().getCurrentCall() == null, 10000));

        // The true flag makes this a video call, as the "Incoming video call" prompt awaited next
        // shows; the declined test passes false and gets "Incoming call".
        far = ShadowBSVoIPClient.receiveCall(CAROL, true);
        host.awaitText(main, "Incoming video call");
        ShadowDialog.getLatestDialog().findViewById(R.id.video_call_answer_layout).performClick();
        awaitVideo(main, far, true);
        // Voice only and then Add video, done twice, checks that the switch back and forth can be
        // repeated on one call.
        voiceOnly(main);
        awaitVideo(main, far, false);
        host.clickCallButton(main, "Add video");
        awaitVideo(main, far, true);
        voiceOnly(main);
        awaitVideo(main, far, false);

        assertTrue(ShadowBSVoIPClient.requestVideo(far)); // the far end's invite
        host.awaitText(main, "Carol Clark wants to add video.");
        host.clickDialogButton("Accept");
        awaitVideo(main, far, true);
    }

    /**
     * Runs the app until the call's video is on at both ends and the video screen shows both
     * renderer views, or until it is off and no renderer view shows; 10 s at most.
     */
    private void awaitVideo(Activity activity, IVoIPCall far, boolean on) throws Exception {
        assertTrue(host.until(() -> far.isStartedVideo() == on && hasRenderer(activity, R.id.localVideoView) == on
                && hasRenderer(activity, R.id.remoteVideoView) == on, 10000));
        // The call must still be current here; a null current call fails with
        // NullPointerException.
        assertEquals(on, CallController.getInstance().getCurrentCall().isVideo());
    }

    private static boolean hasRenderer(Activity activity, int holder) {
        View view = activity.findViewById(holder);
        // The holder must be shown and its first child a renderer; an empty holder counts as no
        // video.
        return view != null && view.isShown() && ((ViewGroup) view).getChildCount() > 0
                && ((ViewGroup) view).getChildAt(0) instanceof SurfaceViewRenderer;
    }

    /** The video call control's view of that id; a tap on the video shows the control if it hides. */
    private View callControl(Activity activity, int id) throws Exception {
        if (!isShown(activity.findViewById(id))) {
            activity.findViewById(R.id.videoViews).performClick();
            // The wait's result is ignored; the assertion after it reports a control that never
            // showed up.
            host.until(() -> isShown(activity.findViewById(id)), 5000);
        }
        assertTrue(isShown(activity.findViewById(id)));
        return activity.findViewById(id);
    }

    /** Chooses voice only in the video call control's overflow menu. */
    private void voiceOnly(Activity activity) throws Exception {
        callControl(activity, R.id.video_call_control_overflow).performClick();
        host.chooseInOverflow("Voice only");
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }
}
