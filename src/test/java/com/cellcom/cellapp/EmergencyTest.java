/*
 * Drives a sign-in whose configuration requires an emergency location, against a local server that
 * is started fresh for each test. The test types the credentials through Host, clicks past the
 * permission notice and the location prompt, and then reads the location page address that the app
 * stores in its internal preferences. It answers that page over HTTP as the browser would: first
 * with a rejection, then with a confirmation. It checks that only the confirmed answer leads to
 * the main screen. awaitPage polls the stored address while the looper runs, and answer posts the
 * user's choice.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.login.LoginActivity;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The emergency location at sign-in, for dave, whose configuration requires it: the user confirms
 * the location on the location server's page before the sign-in goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

    /**
     * Started before each test and stopped after it, so no session state carries over from one
     * test to the next.
     */
    private BroadWorksServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        // A new Host per test, so its activity stack, answered permission request and services
        // start empty; its constructor also puts the device on Wi-Fi with two cameras.
        host = new Host();
        // With the licence marked as accepted, the launcher goes past the agreement to the login
        // screen that typeCredentials waits for.
        UCSharedPreference.setLisenceAccepted(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aRejectedLocationKeepsTheUserOutAndAConfirmedOneLetsHimIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        host.typeCredentials(server.getBaseUrl(), "dave@example.com", "dave-secret").findViewById(R.id.signin).performClick();
        host.clickDialogButton(app.getString(R.string.call_ok)); // the notice before the permissions are asked
        host.clickDialogButton(app.getString(R.string.update_911_location));
        // With null as the previous page, this waits until any address is stored at all.
        String page = awaitPage(null);

        // The rejection is posted before the dialog is answered; the app reads the status on its
        // own schedule, and the dialog is offered once it sees the rejection.
        answer(page, "reject");
        host.clickDialogButton(app.getString(R.string.try_again)); // the status is read every 2 s
        assertTrue(host.top() instanceof LoginActivity);
        assertFalse(ClientCommonApplication.getInstance().isLoggedIn());

        // Passing the rejected page makes awaitPage wait until the app stores a different address,
        // the page of the retried session, which is then confirmed.
        answer(awaitPage(page), "confirm"); // a new session
        // Up to 10 s, since the sign-in still has to go on after the confirmation.
        Activity activity = host.await(MainActivity.class, 10000);
        assertTrue(String.valueOf(activity), activity instanceof MainActivity);
        assertEquals(app.getString(R.string.location_updated_successfully), ShadowToast.getTextOfLatestToast());
    }

    /** The location page that the app opens in the browser, once it is not the previous one. */
    private String awaitPage(String previous) throws Exception {
        // Runs the app 100 ms per round for at most 5000 ms, that is 50 rounds, and stops as soon
        // as the stored address differs from the previous one; for example, an address stored
        // during the third round returns after 300 ms.
        for (int waited = 0; waited < 5000 && Objects.equals(previous, InternalCallSharedPreferences.getEmergencyRedirectUrl()); waited += 100) {
            host.run(100);
        }
        return InternalCallSharedPreferences.getEmergencyRedirectUrl();
    }

    /** The user answers on the location page, in the browser. */
    private static void answer(String page, String action) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setRequestMethod("POST");
        // Basic authentication with the same user and password that were typed at sign-in, so the
        // page is answered as that user.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("dave@example.com:dave-secret".getBytes(StandardCharsets.UTF_8)));
        // Needed before getOutputStream so that the connection sends a request body.
        connection.setDoOutput(true);
        // The body is a form field, "action=reject" or "action=confirm"; the stream is closed
        // before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("action=" + action).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the code completes the request; any status but 200 fails the test.
        assertEquals(200, connection.getResponseCode());
    }
}
