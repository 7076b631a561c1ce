/*
 * Each test starts a BroadWorksServer, signs carol in through Host, drives the app's views under
 * Robolectric, and then asserts on the call records the server's call-control handler keeps for
 * her or on the intent the app starts. setUp accepts the licence and gives the telephony shadow a
 * line-1 number before any sign-in, and tearDown stops the server. dialAsk brings up the route
 * dialog and chooseRoute picks an entry. chooseRoute runs nothing after its click, so each test
 * then waits with until or awaitStartedIntent, both of which poll with a time limit.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.activity.DialogListItem;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.cellcom.cellapp.standin.BroadWorksServer;
import com.cellcom.cellapp.standin.XsiCallControlHandler;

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
 * The call routes through the XSI server and the control of the user's calls on other devices:
 * carol's configuration turns the call control window on, and her BroadWorks Anywhere location is
 * the phone's own number.
 */
@RunWith(RobolectricTestRunner.class)
public class XsiCallsTest {

    /**
     * The user id for sign-in, and also the key under which the server's call-control handler
     * lists her calls.
     */
    private static final String CAROL = "carol@example.com";

    /**
     * Started in setUp and stopped in tearDown around every test.
     */
    private BroadWorksServer server;
    private Host host;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        app = RuntimeEnvironment.getApplication();
        UCSharedPreference.setLisenceAccepted(true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15559001003");
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test failed or timed out in until, so the server is
        // stopped after every test.
        server.stop();
    }

    @Test
    public void callBackHasTheServerPlaceTheCall() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), CAROL, "carol-secret");
        dialAsk(main, "+15550001002");
        chooseRoute(app.getString(R.string.callsettings_broadworks_option_call_back));
        // chooseRoute runs nothing, so the server has no record yet when it returns; until runs
        // the looper in 100 ms steps, for up to 5 s, until one shows up.
        until(() -> !server.getCallControl().calls(CAROL).isEmpty());

        List<String[]> calls = server.getCallControl().calls(CAROL);
        assertEquals(1, calls.size());
        // Only indexes 1 to 3 of the single record are compared: the test expects the server to
        // call out as originator, still alerting, to the typed number. Index 0 is not checked.
        assertArrayEquals(new String[] {"Originator", "Alerting", "tel:+15550001002"},
                new String[] {calls.get(0)[1], calls.get(0)[2], calls.get(0)[3]});
    }

    @Test
    public void aCallOnAnotherDeviceIsHeldAndEndedFromTheApp() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), CAROL, "carol-secret");
        XsiCallControlHandler callControl = server.getCallControl();
        // The call is made and answered on the server side only, so the app can learn of it only
        // from the server; the hold control appearing is the sign that it has.
        String callId = callControl.ring(CAROL, "Bob Brown", "tel:+15550001002");
        callControl.answer(CAROL, callId);
        until(() -> main.findViewById(R.id.audio_call_control_hold) != null);

        String text = Host.visibleText(main);
        assertTrue(text, text.contains("+15550001002"));
        String title = app.getString(R.string.accessibility_showcallcontrol);
        // At least one posted notification must carry the call-control accessibility string as its
        // title; other notifications may be present too.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(n -> title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
        main.findViewById(R.id.audio_call_control_hold).performClick();
        // The click's effect is checked on the server's record, not on the view, so the test waits
        // until the record's state reads "Held".
        until(() -> "Held".equals(callControl.calls(CAROL).get(0)[2]));
        main.findViewById(R.id.btn_call_hangup).performClick();
        // The server's list must empty first, and only then is the hold control expected to leave
        // the screen.
        until(() -> callControl.calls(CAROL).isEmpty());
        until(() -> main.findViewById(R.id.audio_call_control_hold) == null);
    }

    @Test
    public void callThroughDialsTheRoutingNumber() throws Exception {
        MainActivity main = host.signIn(server.getBaseUrl(), CAROL, "carol-secret");
        dialAsk(main, "+15550001002");
        chooseRoute(app.getString(R.string.callsettings_broadworks_option_call_through));

        // At most 3000 ms in 20 ms rounds, so up to 150 rounds before it fails.
        Intent call = awaitStartedIntent(3000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled URI holds the routing number, not the typed +15550001002.
        assertEquals(Uri.fromParts("tel", "+15550100001", null), call.getData());
    }

    /** Types the number on the dial pad and holds the call button, which asks for the route. */
    private void dialAsk(MainActivity main, String number) throws Exception {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        // Every tab tagged "call" is selected. If none has that tag, no tab changes and digitsText
        // may not be found.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("call".equals(tabs.getTabAt(i).getTag())) {
                tabs.getTabAt(i).select();
            }
        }
        // Lets the tab switch settle before the dial pad's views are looked up.
        host.run(500);
        ((EditText) main.findViewById(R.id.digitsText)).setText(number);
        main.findViewById(R.id.voice_button).performLongClick();
        // Gives the route dialog time to show before chooseRoute reads the shown dialogs.
        host.run(200);
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    private void until(BooleanSupplier condition) throws Exception {
        // The condition is tested before each run, so one that already holds returns at once
        // without running the looper.
        for (int waited = 0; !condition.getAsBoolean(); waited += 100) {
            // waited adds up the 100 ms steps: after fifty steps it reaches 5000 and the test
            // fails.
            if (waited >= 5000) {
                throw new AssertionError("timed out");
            }
            host.run(100);
        }
    }

    /** Picks the route of that name in the list dialog that shows, running nothing: a started intent stays for awaitStartedIntent. */
    private void chooseRoute(String route) throws Exception {
        // Earlier dialogs stay in this list, so the last one, the most recently shown, is used. An
        // empty list makes get(-1) throw.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        ListView list = Host.findList(dialogs.get(dialogs.size() - 1).getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // contentEquals accepts any CharSequence the item returns, so styled text matches as
            // well as a String. An item that is not a DialogListItem throws ClassCastException.
            if (route.contentEquals(((DialogListItem) adapter.getItem(i)).getText())) {
                // Clicking with a freshly built view for that row makes the list's item listener
                // run as it would for a tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no route " + route);
    }

    /** Runs the main looper until an activity of another application is started. */
    private Intent awaitStartedIntent(long millis) throws Exception {
        for (long waited = 0; waited < millis; waited += 20) {
            // Runs the main-looper tasks that are due, so a start posted since the last round can
            // happen.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes the oldest recorded start. Starts that name a component, the app's
            // own activities, are dropped here and never returned.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                return next;
            }
            // Each round sleeps 20 ms of real time, which lets work on other threads move on
            // between idles.
            Thread.sleep(20);
        }
        throw new AssertionError("nothing was started");
    }
}
