/*
 * Signs bob in with auto-answer off and dials four digits on the call tab over VoIP. The far end
 * is answered through ShadowBSVoIPClient, and the test follows the classification level shown on
 * the call screen. A level chosen in the spinner must be written to bob's SecurityClassification
 * document, read back with Host.serverDocument. A direct XSI PUT then shortens his list of levels,
 * so the next choice is refused with a toast and the shown level stays as it was.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The security classification of bob's calls, whose server document the engine stand-in reads at
 * registration and writes when he changes his level; bob has no feature access codes.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityClassificationTest {

    private static final String BOB = "bob@example.com";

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
    public void theCallShowsTheLevelTheUserChooses() throws Exception {
        // With auto-answer off, the outgoing call rings until the test answers it through
        // answerOutgoingCall.
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        host.run(500); // the tab's action bar menu comes up, which closes the overflow menu
        main.findViewById(R.id.menuOverflow).performClick();
        host.run(200);
        ListView overflow = (ListView) main.findViewById(R.id.menuOverflowFragmentContainer).findViewById(android.R.id.list);
        assertEquals(1, overflow.getCount()); // the VoIP mode switch alone: no call pull and no park retrieve without codes
        main.findViewById(R.id.menuOverflowFragmentOverlay).performClick(); // a tap beside the menu closes it

        for (int key : new int[] {R.id.button1, R.id.button0, R.id.button0, R.id.button1}) {
            main.findViewById(key).performClick();
        }
        main.findViewById(R.id.voice_button).performLongClick(); // asks for the route
        host.chooseInDialog("VoIP");
        IVoIPCall[] far = new IVoIPCall[1];
        // far is a one-element array so the lambda can keep the answered call. The short-circuit
        // stops further answer attempts once one call has been caught.
        assertTrue(host.until(() -> far[0] != null || (far[0] = ShadowBSVoIPClient.answerOutgoingCall()) != null, 10000));
        // Secret is the level the call screen must show before any choice has been made.
        assertTrue(host.until(() -> "Secret".equals(level(main)), 10000));
        assertFalse(main.findViewById(R.id.callOverflow).isShown()); // nor the call's overflow, where "Park call" would be

        main.findViewById(R.id.securityOverrideSpinner).performClick();
        host.chooseInDialog("Confidential");
        assertTrue(host.until(() -> "Confidential".equals(level(main)), 10000));
        // The chosen level must also reach the server, as the overrideLevel of bob's document.
        assertTrue(Host.serverDocument(server.getBaseUrl(), BOB, "bob-secret", "services/SecurityClassification")
                .contains("<overrideLevel>Confidential</overrideLevel>"));

        // the administrator takes Unclassified from bob's levels: the server refuses it
        putClassification("<SecurityClassification><levels><level>Secret</level><level>Confidential</level></levels></SecurityClassification>");
        // Unclassified is no longer among bob's levels on the server, so this choice must fail.
        main.findViewById(R.id.securityOverrideSpinner).performClick();
        host.chooseInDialog("Unclassified");
        String failed = main.getString(R.string.security_classification_change_failed);
        assertTrue(host.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the refusal the screen must still show the level from the earlier successful
        // change.
        assertEquals("Confidential", level(main));
    }

    /** The level that the call screen shows, once it shows. */
    private static String level(MainActivity main) {
        TextView level = main.findViewById(R.id.callSecurityLevelText);
        // Returns null while the view is missing or hidden, so a polling caller keeps waiting
        // instead of reading text that is not shown.
        return level != null && level.isShown() ? level.getText().toString() : null;
    }

    private void putClassification(String document) throws Exception {
        // A PUT with basic auth on bob's SecurityClassification service. The 200 assertion makes a
        // rejected update fail here, not later at the refusal check.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl()
                + "/com.belrito.xsi-actions/v2.0/user/bob%40example.com/services/SecurityClassification").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((BOB + ":bob-secret").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(document.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
