/*
 * Signs alice in and waits until both SIP and XMPP report connected. It then switches Wi-Fi off
 * and on through Host and polls the main activity's visible text and the app's connection flags.
 * Each phase is a host.until wrapped in assertTrue, so a timeout fails at that step.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertTrue;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network goes and comes back while the user is signed in: the main screen says what is
 * unavailable, and the app connects to the chat server again by itself. (The engine stand-in keeps
 * its SIP registration through it.)
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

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
    public void losingTheNetworkShowsChatAndCallsUnavailableUntilTheAppConnectsAgain() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        String unavailable = main.getString(R.string.chat_calls_unavailable);
        assertTrue(host.until(() -> app.isSipConnected() && app.isXmppConnected(), 10000));

        host.setWifi(false);
        // Both must hold together: the unavailable text shows and XMPP reports disconnected. SIP
        // is not checked after the loss.
        assertTrue(host.until(() -> Host.visibleText(main).contains(unavailable) && !app.isXmppConnected(), 10000));

        host.setWifi(true);
        // This wait allows 30 s, three times the others, because the app must reach the chat
        // server again on its own before the text goes away.
        assertTrue(host.until(() -> app.isXmppConnected() && !Host.visibleText(main).contains(unavailable), 30000));
    }
}
