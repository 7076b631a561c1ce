/*
 * Signs bob in against a fresh BroadWorksServer and checks push from both ends. On the server side
 * it checks the XSI push registration, keyed by the registration id the app saved, and the single
 * UMS device. On the app side it checks what happens when Firebase messaging intents arrive. A
 * push is simulated by starting the messaging service with string extras. The effect is read from
 * Robolectric's shadow notification manager or from the visible text that host.run returns. Every
 * push is followed by host.run so the main looper handles it before the check.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.belrito.android.common.configuration.InternalCallSharedPreferences;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.cellcom.cellapp.standin.BroadWorksServer;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;
import java.util.Map;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push for bob, whose configuration enables call and chat push: the registrations at sign-in (XSI
 * and UMS), a push message reaching the app, and the voicemail count.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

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

    /**
     * One sign-in per JVM (the app keeps its state in statics), so the jobs run in turn: the
     * registrations, the voicemail count from XSI and from a push, a ring splash and a new-call push.
     */
    @Test
    public void signingInRegistersForPushAndThePushesReachTheApp() throws Exception {
        Activity main = signInAndRegister();
        ConnectionManager connection = ClientCommonApplication.getInstance().getConnectionManager();
        // signInAndRegister ignores the result of its wait, so this assertion is what fails the
        // test if both connections were not up within the 5 s.
        assertTrue(connection.arePNConnected() && connection.arePNForChatConnected());

        String token = FirebaseInstanceId.getInstance().getToken();
        String registrationId = InternalCallSharedPreferences.getRegistrationId();
        // Bob's registrations are kept in a map keyed by registration id. The entry under the id
        // from the app's preferences must carry the current Firebase token and subscribe to both
        // NEW_CALL and MWI. The XML is also the assertion message, so a failure prints it.
        String registration = server.getPushRegistrations(BOB).get(registrationId);
        assertTrue(registration, registration.contains("<tokenValue>" + token + "</tokenValue>")
                && registration.contains("<eventType>NEW_CALL</eventType>") && registration.contains("<eventType>MWI</eventType>"));
        List<Map<String, String>> devices = server.getUmsDevices(BOB);
        // Exactly one UMS device, so a second registration made during sign-in would show up here
        // as a second entry.
        assertEquals(1, devices.size());
        assertEquals(UCSharedPreference.getUmsRegistrationId(), devices.get(0).get("registrationId"));
        assertEquals(token, devices.get(0).get("token"));

        // two of bob's three voice messages are new (XSI MessageSummary)
        assertEquals("2 new voicemails", voicemailNotification());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        boolean badge = false;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The badge can sit on any tab, so the loop ORs over all of them. Each tab's custom
            // view carries its count in its content description, for example "Voicemail, 2 new
            // voicemails".
            badge |= String.valueOf(tabs.getTabAt(i).getCustomView().getContentDescription()).endsWith(", 2 new voicemails");
        }
        assertTrue(badge);
        // An MWI push with newVM 1 must replace the count from XSI: the same "New voicemail"
        // notification then reads in the singular, "1 new voicemail".
        deliverPush("type", "MWI", "registrationId", registrationId, "newVM", "1");
        host.run(1000);
        assertEquals("1 new voicemail", voicemailNotification());
        deliverPush("type", "RngSplsh", "registrationId", registrationId); // a call was forwarded (ring splash)
        host.run(1000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ring_splash_notification_content),
                notificationText(RuntimeEnvironment.getApplication().getString(R.string.ring_splash_notification_title)));

        String caller = "\"Alice Adams\" <sip:alice@example.com>";
        // The first NewCall push is addressed to a different registration id and must not bring up
        // the incoming-call screen. The second uses the app's own id, and the screen must then
        // show the display name taken from the passertedIdentity value.
        deliverPush("type", "NewCall", "registrationId", "another-device", "passertedIdentity", caller);
        assertFalse(Host.visibleText(host.run(1000)).contains("Incoming call"));
        deliverPush("type", "NewCall", "registrationId", registrationId, "passertedIdentity", caller);
        String text = Host.visibleText(host.run(1000));
        assertTrue(text, text.contains("Incoming call") && text.contains("Alice Adams"));
    }

    /** Signs bob in, and waits until both push registrations are done. */
    private Activity signInAndRegister() throws Exception {
        Activity main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        final ConnectionManager connection = ClientCommonApplication.getInstance().getConnectionManager();
        // The wait lasts up to 5 s; its boolean result is dropped here and the caller asserts the
        // two flags itself.
        host.until(() -> connection.arePNConnected() && connection.arePNForChatConnected(), 5000);
        return main;
    }

    /** A push message arrives: the host starts the messaging service with the data as extras. */
    private static void deliverPush(String... data) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        app.startService(intent);
    }

    private static String voicemailNotification() {
        return notificationText("New voicemail");
    }

    /** The text of the notification with that title, or null. */
    private static String notificationText(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
                return String.valueOf(shadowOf(notification).getContentText());
            }
        }
        return null;
    }
}
