package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls that come in from outside the app while the user is signed in: a call link of the app's
 * URL scheme, and a dial request of another app (the phone's dialler). One sign-in per class: the
 * call controller keeps the first application it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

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
    public void aCallLinkAndADialRequestOfAnotherAppPlaceCalls() throws Exception {
        host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");

        // a link in a web page or a message: VoIP to Bob's extension
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("cellapp://callvoip/1002")).addCategory(Intent.CATEGORY_BROWSABLE));
        Activity main = awaitCall("1002");
        main.findViewById(R.id.btn_call_hangup).performClick();
        assertTrue(host.until(() -> CallController.getInstance().getCurrentCall() == null, 5000));

        // the dialler hands a number typed there to the app
        open(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:1003")));
        host.chooseInDialog("VoIP"); // the app asks for the route until the user picks a default
        main = awaitCall("1003");
        main.findViewById(R.id.btn_call_hangup).performClick();
        assertTrue(host.until(() -> CallController.getInstance().getCurrentCall() == null, 5000));

        // a dial request that asks for video; the far end answers once the call screen is up, as
        // it does on a device, where the screen comes up long before an answer
        ShadowBSVoIPClient.setAutoAnswer(false);
        open(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:1004")).putExtra("videocall", true));
        assertTrue(host.until(() -> host.top() instanceof MainActivity && CallController.getInstance().getCurrentCall() != null, 10000));
        host.run(200);
        assertNotNull(ShadowBSVoIPClient.answerOutgoingCall());
        assertTrue(host.until(() -> CallController.getInstance().getCurrentCall() != null
                && CallController.getInstance().getCurrentCall().getState() == 8, 10000));
        assertTrue(CallController.getInstance().getCurrentCall().isVideo());
    }

    /** Starts the app's activity that the host picks for the intent, as another app does. */
    private void open(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent.toString(), info);
        host.launch(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name), 0);
    }

    /** Runs the app until a call to the number is answered; returns the screen that shows it. */
    private Activity awaitCall(String number) throws Exception {
        host.until(() -> CallController.getInstance().getCurrentCall() != null
                && CallController.getInstance().getCurrentCall().getState() == 8 && isShown(host.top(), R.id.tv_call_clock), 10000);
        assertNotNull(CallController.getInstance().getCurrentCall());
        assertEquals(8, CallController.getInstance().getCurrentCall().getState()); // active
        String text = Host.visibleText(host.top());
        assertTrue(text, text.contains(number));
        return host.top();
    }

    private static boolean isShown(Activity activity, int id) {
        View view = activity == null ? null : activity.findViewById(id);
        return view != null && view.isShown();
    }
}
