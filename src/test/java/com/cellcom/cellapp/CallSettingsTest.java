/*
 * Signs in through Host against a fresh BroadWorksServer and checks that settings and directory
 * actions on the main screen reach the server and come back on screen. The settings tests flip a
 * service in its dialog and wait until the row's summary shows the new state. They then fetch the
 * service document from the server and look for the changed element. The history and directory
 * tests wait on the list's count, then build each row through the adapter.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The XSI jobs of the main screen against the stand-in BroadWorks server: the call settings
 * opened from the drawer, the call history tab and the directory search of the contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

    private BroadWorksServer server;
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        UCSharedPreference.setLisenceAccepted(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void turningDoNotDisturbOnReachesTheServer() throws Exception {
        ListView settings = openCallSettings();
        // The summary must start at off, so the later on can only come from the dialog.
        assertEquals(app.getString(R.string.call_setting_off), Host.summary(settings, R.string.callsettings_dnd));
        // clickRow returns the dialog the row opens; the checkbox inside is set directly rather
        // than clicked.
        Dialog dialog = host.clickRow(settings, R.string.callsettings_dnd);
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
        host.clickDialogButton(app.getString(R.string.call_ok));
        // The server is read only after the summary reads on.
        until(() -> app.getString(R.string.call_setting_on).equals(Host.summary(settings, R.string.callsettings_dnd)));

        String document = serverDocument("services/DoNotDisturb");
        // The document doubles as the failure message, so a failed check prints what the server
        // holds.
        assertTrue(document, document.contains("<active>true</active>"));
        assertEquals(app.getString(R.string.call_setting_on), Host.summary(settings, R.string.callsettings_dnd));
    }

    @Test
    public void forwardingAlwaysSendsTheNumberToTheServer() throws Exception {
        ListView settings = openCallSettings();
        assertEquals(app.getString(R.string.call_setting_off), Host.summary(settings, R.string.callsettings_call_forward_always));
        Dialog dialog = host.clickRow(settings, R.string.callsettings_call_forward_always);
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.configdialogedit)).setText("+15557770009");
        host.clickDialogButton(app.getString(R.string.call_ok));
        until(() -> app.getString(R.string.call_setting_on).equals(Host.summary(settings, R.string.callsettings_call_forward_always)));

        String document = serverDocument("services/CallForwardingAlways");
        assertTrue(document, document.contains("<active>true</active>"));
        // The number typed in the dialog must appear unchanged as the forward target in the
        // server's document.
        assertTrue(document, document.contains("<forwardToPhoneNumber>+15557770009</forwardToPhoneNumber>"));
    }

    @Test
    public void theHistoryTabListsTheCallLogsAndDeletesOne() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        main.findViewById(R.id.id_tab_history).performClick();
        ListView list = (ListView) main.findViewById(R.id.callloglist);
        // Waits until all five entries have loaded before comparing.
        until(() -> list.getCount() == 5);
        // Each string is the name, then the kind and number as rows() builds them, in the order
        // the list shows.
        assertEquals(Arrays.asList("Unavailable, Missed +1 555-777-0002", "Bob Brown, Received +1 555-000-1002",
                "Dana Smith, Placed +1 555-000-1004", "Carol Clark, Received +1 555-000-1003",
                "Bob Brown, Placed +1 555-000-1002"), rows(list));

        // Opens the context menu for the third row, the call whose log the assertion below expects
        // gone from the server.
        list.showContextMenuForChild(list.getChildAt(2));
        // The context menu shows as a dialog, taken as the newest one; position finds the remove
        // entry by its string.
        ListView menu = Host.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        menu.performItemClick(null, Host.position(menu, R.string.remove), 0);
        until(() -> list.getCount() == 4);

        // The removed log's ID must be gone from the server's call log, and the list must be one
        // row shorter without that row.
        assertFalse(serverDocument("directories/CallLogs").contains("<callLogId>102</callLogId>"));
        assertEquals(4, rows(list).size());
        assertFalse(rows(list).contains("Dana Smith, Placed +1 555-000-1004"));
    }

    @Test
    public void theDirectorySearchFindsEntriesAndOpensTheirCard() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        ((EditText) main.findViewById(R.id.contact_search_edit)).setText("smith");
        ListView list = (ListView) main.findViewById(R.id.contact_list);
        // Six results means every page has been merged into the list.
        until(() -> list.getCount() == 6);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView builds every row afresh, so names are read from all rows whether or not they
            // are laid out.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Dana Smith", "Erin Smith", "Frank Smith", "Gina Smith", "Hugo Smithers", "Ivy Smith"),
                names); // two pages of the server's

        int frank = names.indexOf("Frank Smith");
        // Passes both the position and the adapter's ID for that row, as a tap would.
        list.performItemClick(null, frank, list.getItemIdAtPosition(frank));
        host.run(500);
        String text = Host.visibleText(main);
        // The card opened from the row shows the name, a Call action, the number's kind and the
        // number, each on its own line.
        assertTrue(text, text.contains("Frank Smith\nCall\nWork\n+15550001006\n"));
    }

    /** The rows of the call history: the name, and the kind and number that the number shows. */
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The kind and number are read from the content description, trimmed, rather than from
            // the view's text.
            rows.add(((TextView) row.findViewById(R.id.call_log_name_text_view)).getText() + ", "
                    + row.findViewById(R.id.call_log_number_text_view).getContentDescription().toString().trim());
        }
        return rows;
    }

    /** Runs the app until the condition holds, for 5 s at most. */
    private void until(BooleanSupplier condition) throws Exception {
        // The boolean host.until returns is dropped here, so a timeout only shows when the next
        // assertion fails.
        host.until(condition, 5000);
    }

    /** Signs alice in, opens the call settings from the drawer and returns their list, once fetched. */
    private ListView openCallSettings() throws Exception {
        return host.openCallSettings(server.getBaseUrl(), "alice@example.com", "alice-secret");
    }

    /** A service document of alice's, as the server holds it. */
    private String serverDocument(String path) throws Exception {
        return Host.serverDocument(server.getBaseUrl(), "alice@example.com", "alice-secret", path);
    }
}
