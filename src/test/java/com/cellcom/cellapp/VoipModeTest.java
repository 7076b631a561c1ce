/*
 * Signs in a user whose configuration shows the VoIP mode switch, opens the dialpad tab, and turns
 * VoIP mode off and on again from the overflow menu. After each switch, host.until polls both the
 * call controller's SIP connection and the label's text, and then the outgoing call option is
 * checked. switchVoipMode opens the overflow, lets the app run so the list exists, clicks the row
 * found by its title, and runs again so the switch takes effect.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VoIP mode turned off and on again from the dialpad's overflow, for a user whose configuration
 * enables the switch: SIP signs out and in, and outgoing calls leave and take the VoIP route.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipModeTest {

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
    public void theOverflowSwitchSignsSipOutAndIn() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), "bob@example.com", "bob-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        host.run(500); // the tab's action bar menu comes up, which closes the overflow menu
        TextView label = main.findViewById(R.id.voip_mode_label);
        // SIP must be connected and the label must read on within 10 s before the first switch is
        // made.
        assertTrue(host.until(() -> sipConnected() && "VoIP mode on".equals(label.getText().toString()), 10000));

        switchVoipMode(main);
        assertTrue(host.until(() -> !sipConnected() && "VoIP mode off".equals(label.getText().toString()), 10000));
        // Once SIP is signed out, the outgoing route must leave option 3, which the final
        // assertion expects when VoIP mode is back on.
        assertTrue(CallSettings.getInstance().getOutgoingCallOption() != 3); // not VoIP

        switchVoipMode(main);
        assertTrue(host.until(() -> sipConnected() && "VoIP mode on".equals(label.getText().toString()), 10000));
        assertEquals(3, CallSettings.getInstance().getOutgoingCallOption());
    }

    private void switchVoipMode(MainActivity main) throws Exception {
        main.findViewById(R.id.menuOverflow).performClick();
        // The overflow's list exists only after the app has run a little following the tap.
        host.run(200);
        // The overflow's rows are the standard android list inside the overflow fragment's
        // container.
        ListView overflow = (ListView) main.findViewById(R.id.menuOverflowFragmentContainer).findViewById(android.R.id.list);
        // The row is found by the switch's title, so the menu's order does not matter.
        overflow.performItemClick(null, Host.position(overflow, main.getString(R.string.voip_mode_switch)), 0);
        host.run(200);
    }

    private static boolean sipConnected() {
        return CallController.getInstance().getSipConnectionManager().isSipConnected();
    }
}
