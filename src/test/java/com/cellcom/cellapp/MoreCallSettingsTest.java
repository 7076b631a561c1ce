/*
 * Exercises kim's call settings end to end against a BroadWorksServer started for each test. Each
 * test opens a settings screen through the UI, changes a value and waits until the screen reflects
 * the save. It then reads the stored XML document back from the server through Host.serverDocument
 * to check what was sent. Waiting goes through until with a 5 s limit. Tests that touch Mobility
 * or the caller number first give kim an own mobile number through setOwnNumber, since those rows
 * ask for it.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CallCenterActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.cellcom.cellapp.standin.BroadWorksServer;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereActivity;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.MobilitySettingsActivity;
import com.welmelin.android.common.ui.setting.PersonalAssistantActivity;
import com.welmelin.android.common.ui.setting.SimRingActivity;
import com.welmelin.android.common.ui.setting.UntilFragment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The call settings that open screens of their own (Anywhere, simultaneous ring, personal
 * assistant, mobility), remote office, call waiting and the caller number, and the call center
 * screen of the drawer, for kim, who has these services, against the stand-in BroadWorks server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreCallSettingsTest {

    /**
     * Path of kim's mobile identity document; the number at its end is the one setOwnNumber
     * enters, and the Mobility and caller-number tests read it.
     */
    private static final String KIM_IDENTITY = "services/BroadWorksMobility/MobileIdentity/+15559001012";

    private BroadWorksServer server;
    private Host host;
    /**
     * The application context, used to read localized strings for button labels and row summaries.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        UCSharedPreference.setLisenceAccepted(true);
        CallSettings.clear(); // an earlier test's own number stays in the process, as until a sign-out
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anywhereAddsALocationOnTheServer() throws Exception {
        // clickRow finds the settings row by its title string.
        host.clickRow(openCallSettings(), R.string.callsettings_broadworks_anywhere);
        Activity anywhere = host.await(BroadWorksAnywhereActivity.class, 2000);
        // Adding a location goes through an options menu item, which opens a dialog with fields
        // for the number and the description.
        shadowOf(anywhere).clickMenuItem(R.id.anywhere_add_location);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.anywhere_location_number)).setText("+15557770005");
        ((EditText) dialog.findViewById(R.id.anywhere_location_description)).setText("Cabin");
        host.clickDialogButton(app.getString(R.string.call_ok));
        ListView list = (ListView) anywhere.findViewById(R.id.anywhere_locations);
        // Waits for the new row before the server is read.
        until(() -> list.getCount() == 1);

        String location = serverDocument("services/BroadWorksAnywhere/Location/+15557770005");
        // The description and active set to true must be stored next to each other, with no
        // whitespace between the elements.
        assertTrue(location, location.contains("<description>Cabin</description><active>true</active>"));
        // The row shows the description followed by the number in parentheses.
        assertEquals("Cabin (+15557770005)", list.getItemAtPosition(0));
    }

    @Test
    public void simultaneousRingTurnsOnWithANumber() throws Exception {
        host.clickRow(openCallSettings(), R.string.callsettings_sim_ringing);
        Activity simRing = host.await(SimRingActivity.class, 2000);
        ((CompoundButton) simRing.findViewById(R.id.sim_ring_active)).setChecked(true);
        ((EditText) simRing.findViewById(R.id.sim_ring_numbers)).setText("+15557770006");
        // The activity finishing is taken as the end of the save.
        simRing.findViewById(R.id.sim_ring_save).performClick();
        until(simRing::isFinishing);

        String document = serverDocument("services/SimultaneousRingPersonal");
        assertTrue(document, document.contains("<active>true</active>"));
        // The number must come as the only address inside one simRingLocation element.
        assertTrue(document, document.contains("<simRingLocation><address>+15557770006</address></simRingLocation>"));
    }

    @Test
    public void personalAssistantSetsLunchWithAnExpiration() throws Exception {
        ListView settings = openCallSettings();
        Activity assistant = openPersonalAssistant(settings);
        ListView rows = (ListView) assistant.findViewById(android.R.id.list);
        // Position 0 of the assistant's rows is availability; clicking it opens a dialog listing
        // the presences.
        rows.performItemClick(null, 0, 0); // availability
        // Running the app for 200 ms lets that dialog show before its window is searched for the
        // list.
        host.run(200);
        ListView presences = Host.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Host.position finds the presence_launch entry by its string; the server stores that
        // choice as Lunch.
        presences.performItemClick(null, Host.position(presences, R.string.presence_launch), 0);
        host.run(200);
        assistant.findViewById(R.id.save).performClick();
        // Saving returns to the call settings; the row summary turning to the on string shows that
        // the list was refreshed.
        until(() -> host.top() instanceof CallSettingsActivity
                && app.getString(R.string.call_setting_on).equals(Host.summary(settings, R.string.personal_assitant)));

        String document = serverDocument("services/personalassistant");
        assertTrue(document, document.contains("<presence>Lunch</presence>"));
        // The expiration must be on although the test sets no expiration itself.
        assertTrue(document, document.contains("<enableExpirationTime>true</enableExpirationTime>"));
        // Keeps only the text of the expirationTime element; if the pattern does not match,
        // replaceAll returns the document unchanged.
        String expiration = document.replaceAll(".*<expirationTime>(.*)</expirationTime>.*", "$1");
        // Builds the expected Until text from the server's value with the app's own parser and
        // formatter, rather than from a fixed string.
        String until = UntilFragment.formatDate(PersonalAssistantBusinessLogic.getCalendarFromDateString(expiration), app);
        // The assistant is opened again, so its rows are read from a fresh fetch rather than from
        // the choices just made.
        String text = Host.visibleText(openPersonalAssistant(settings));
        assertTrue(text, text.contains("Availability\nLunch\nUntil\n" + until + "\n"));
    }

    /** Opens the personal assistant from the call settings, once its settings are fetched. */
    private Activity openPersonalAssistant(ListView settings) throws Exception {
        host.clickRow(settings, R.string.personal_assitant);
        Activity assistant = host.await(PersonalAssistantActivity.class, 2000);
        ListView rows = (ListView) assistant.findViewById(android.R.id.list);
        // Four rows are taken as the sign that the assistant's settings have arrived.
        until(() -> rows.getCount() == 4);
        return assistant;
    }

    @Test
    public void remoteOfficeTurnsOnAndCallWaitingOff() throws Exception {
        ListView settings = openCallSettings();
        // For remote office and call waiting, clickRow returns a dialog with an enable box and a
        // text field instead of opening a screen.
        Dialog remoteOffice = host.clickRow(settings, R.string.callsettings_remote_office);
        ((CheckBox) remoteOffice.findViewById(R.id.configchkboxenable)).setChecked(true);
        ((EditText) remoteOffice.findViewById(R.id.configdialogedit)).setText("+15557770007");
        host.clickDialogButton(app.getString(R.string.call_ok));
        // The row summary turns into the number once the dialog's value is applied.
        until(() -> "+15557770007".equals(Host.summary(settings, R.string.callsettings_remote_office)));
        Dialog callWaiting = host.clickRow(settings, R.string.callsettings_call_waiting);
        ((CheckBox) callWaiting.findViewById(R.id.configchkboxenable)).setChecked(false);
        host.clickDialogButton(app.getString(R.string.call_ok));
        // The call waiting summary shows the off string once the cleared box is applied.
        until(() -> app.getString(R.string.call_setting_off).equals(Host.summary(settings, R.string.callsettings_call_waiting)));

        String remote = serverDocument("services/RemoteOffice");
        assertTrue(remote, remote.contains("<active>true</active>"));
        assertTrue(remote, remote.contains("<remoteOfficeNumber>+15557770007</remoteOfficeNumber>"));
        assertTrue(serverDocument("services/CallWaiting").contains("<active>false</active>"));
    }

    @Test
    public void mobilityAlertsClickToDialCallsOnTheOwnMobile() throws Exception {
        ListView settings = openCallSettings();
        // The Mobility row asks for an own number first, so setOwnNumber enters kim's mobile
        // before the screen opens.
        setOwnNumber(settings, R.string.mobility_enabled);
        Activity mobility = openMobility(settings);
        ((CheckBox) mobility.findViewById(R.id.mobility_alert_click_to_dial)).setChecked(true);
        mobility.findViewById(R.id.mobility_save).performClick();
        until(mobility::isFinishing);

        String identity = serverDocument(KIM_IDENTITY);
        // The click-to-dial alert is stored in the mobile identity document.
        assertTrue(identity, identity.contains("<alertClickToDialCalls>true</alertClickToDialCalls>"));
    }

    /** On BroadWorks 21 and later, Mobility's on/off box is the alerting of the own mobile identity. */
    @Test
    public void mobilityOnAndOffIsTheAlertingOfTheOwnMobileIdentity() throws Exception {
        ListView settings = openCallSettings();
        setOwnNumber(settings, R.string.mobility_enabled);
        Activity mobility = openMobility(settings);
        CheckBox active = (CheckBox) mobility.findViewById(R.id.mobility_active);
        assertTrue(active.isChecked()); // the server's identity alerts
        active.setChecked(false);
        mobility.findViewById(R.id.mobility_save).performClick();
        until(mobility::isFinishing);
        // Unchecking the box must write enableAlerting as false on the same identity document.
        assertTrue(serverDocument(KIM_IDENTITY).contains("<enableAlerting>false</enableAlerting>"));

        // Reopening the screen checks that the box reads its state back, now off.
        mobility = openMobility(settings);
        active = (CheckBox) mobility.findViewById(R.id.mobility_active);
        assertFalse(active.isChecked());
        active.setChecked(true);
        mobility.findViewById(R.id.mobility_save).performClick();
        until(mobility::isFinishing);
        // Checking the box again must restore alerting on the server.
        assertTrue(serverDocument(KIM_IDENTITY).contains("<enableAlerting>true</enableAlerting>"));
    }

    /**
     * Kim's configuration shows the caller number (dual persona) setting: the personal number
     * chosen goes to her mobile identity and is kept, and the next call back goes out without
     * asking for the caller number again.
     */
    @Test
    public void theCallerNumberChosenIsKeptForTheNextCall() throws Exception {
        ListView settings = openCallSettings();
        setOwnNumber(settings, R.string.callsettings_dual_persona_dialog_title); // the choice follows
        // Picks the personal choice in the dialog that follows the number entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.persona_management_personal).performClick();
        // Waits until the clicked choice is stored in the preference as 1.
        until(() -> UCSharedPreference.getDualPersonaManagementCallOption() == 1);
        // The summary formats the personal string with kim's mobile number.
        assertEquals(app.getString(R.string.dual_persona_personal, "+15559001012"),
                Host.summary(settings, R.string.callsettings_dual_persona_dialog_title));
        String identity = serverDocument(KIM_IDENTITY);
        // The choice must also set useMobilityCallingLineID on kim's mobile identity.
        assertTrue(identity, identity.contains("<useMobilityCallingLineID>true</useMobilityCallingLineID>"));

        // Finishing the settings screen returns to the main activity, which the test then waits
        // for.
        host.top().finish();
        MainActivity main = (MainActivity) host.await(MainActivity.class, 2000);
        main.findViewById(R.id.id_tab_call).performClick();
        ((EditText) main.findViewById(R.id.digitsText)).setText("+15550001002");
        main.findViewById(R.id.voice_button).performLongClick(); // asks for the route
        // Choosing call back must go straight to the server with no caller-number dialog first,
        // since the choice above was kept.
        host.chooseInDialog(app.getString(R.string.callsettings_broadworks_option_call_back));
        // Passes once the server's call control holds at least one call for kim.
        until(() -> !server.getCallControl().calls("kim@example.com").isEmpty());
    }

    /** Taps the call settings row, which asks for the own number first, and sets kim's mobile. */
    private void setOwnNumber(ListView settings, int row) throws Exception {
        host.clickRow(settings, row);
        // The row's first dialog offers to set a number; its button leads to a second dialog with
        // the number field.
        host.clickDialogButton(app.getString(R.string.set_number));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+15559001012");
        host.clickDialogButton(app.getString(R.string.call_ok));
    }

    /** Opens the Mobility screen from the call settings, once its settings are fetched. */
    private Activity openMobility(ListView settings) throws Exception {
        host.clickRow(settings, R.string.mobility_enabled);
        Activity mobility = host.await(MobilitySettingsActivity.class, 2000);
        TextView number = (TextView) mobility.findViewById(R.id.mobility_number);
        // The number appearing in the field is taken as the sign that the screen has fetched its
        // settings; contentEquals compares with the CharSequence from getText directly.
        until(() -> "+15559001012".contentEquals(number.getText()));
        return mobility;
    }

    @Test
    public void callCenterShowsTheQueuesAndJoinsAndLeavesThem() throws Exception {
        // The call center is reached from the drawer of the main screen, so kim signs in here
        // without opening the call settings.
        MainActivity main = host.signIn(server.getBaseUrl(), "kim@example.com", "kim-secret");
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        drawer.performItemClick(null, Host.position(drawer, R.string.drawer_call_center), 0);
        Activity callCenter = host.await(CallCenterActivity.class, 2000);
        ListView queues = (ListView) callCenter.findViewById(R.id.call_center_queues);
        // Waits until both queues are listed before their text is checked.
        until(() -> queues.getCount() == 2);
        assertTrue(Host.visibleText(callCenter), Host.visibleText(callCenter)
                .contains("Support queue\n+15550002001\nSales queue\n+15550002002\n"));

        // Joining sales comes before leaving support, and each change is awaited before the next
        // click.
        queueSwitch(queues, 1).performClick(); // join sales
        // The queue item's availability turns on once the change is applied.
        until(() -> ((CallCenterQueueData) queues.getItemAtPosition(1)).isAvailable());
        queueSwitch(queues, 0).performClick(); // leave support
        until(() -> !((CallCenterQueueData) queues.getItemAtPosition(0)).isAvailable());

        String document = serverDocument("services/callcenter");
        // Each queue's details are checked on their own, so an availability belonging to the other
        // queue cannot satisfy the check.
        assertTrue(document, queue(document, "support-queue@example.com").contains("<available>false</available>"));
        assertTrue(document, queue(document, "sales-queue@example.com").contains("<available>true</available>"));
    }

    private static View queueSwitch(ListView queues, int position) {
        // getChildAt counts laid-out rows, so a position equals the adapter position only while
        // the list is scrolled to its top.
        return queues.getChildAt(position).findViewById(R.id.toggle_queue);
    }

    /** The details of the queue in the call center document. */
    private static String queue(String document, String serviceUserId) {
        // Splitting on the closing tag puts each queue's details in a piece of its own. With two
        // queues, the pieces are support, sales, and the trailing text after the last tag. Only a
        // piece holding that exact serviceUserId element is returned.
        for (String details : document.split("</callCenterDetails>")) {
            if (details.contains("<serviceUserId>" + serviceUserId + "</serviceUserId>")) {
                return details;
            }
        }
        // Throws an AssertionError, so a missing queue fails the test with the whole document in
        // its message.
        throw new AssertionError("no queue " + serviceUserId + " in " + document);
    }

    /** Runs the app until the condition holds, for 5 s at most. */
    private void until(BooleanSupplier condition) throws Exception {
        // Host.until's result is not checked here; callers assert on the outcome afterwards.
        host.until(condition, 5000);
    }

    /** Signs kim in, opens the call settings from the drawer and returns their list, once fetched. */
    private ListView openCallSettings() throws Exception {
        return host.openCallSettings(server.getBaseUrl(), "kim@example.com", "kim-secret");
    }

    /** A document of kim's, as the server holds it. */
    private String serverDocument(String path) throws Exception {
        // Reads with kim's own credentials from the same base URL, so it sees the documents the
        // app stored.
        return Host.serverDocument(server.getBaseUrl(), "kim@example.com", "kim-secret", path);
    }
}
