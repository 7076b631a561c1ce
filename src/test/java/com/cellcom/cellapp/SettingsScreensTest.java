/*
 * Drives the login screen's options, the preferences and troubleshooting screens, the login info
 * editor and the About screen end to end, against a server started fresh for each test. Each test
 * reaches its screen by tapping views and list rows found by their shown text. Between steps, the
 * Host object runs the app and waits for the activity expected next. The helpers work as a chain:
 * list finds the first ListView in a view tree, row builds every adapter row and searches it for a
 * TextView with exactly that text, and clickRow taps the position found. Intents the app starts
 * are taken from the shadow application's queue in the order they were started, so each test reads
 * them just after the tap that caused them.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.AboutActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.login.LoginActivity;
import com.cellcom.cellapp.standin.BroadWorksServer;
import com.welmelin.android.common.ui.setting.EditLoginInfoActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.ui.setting.TroubleshootingActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipFile;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login screen's other ways in and its options (single sign-on, the preferences and their
 * troubleshooting screen, the login info), the name settings of the preferences, and the About
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The server each test signs in to. It is started in setUp and stopped in tearDown, so no
     * account or mailbox state carries from one test to the next.
     */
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
        // JUnit runs @After even when the test failed, so the server's port is freed for the next
        // test either way.
        server.stop();
    }

    /**
     * The server offers its identity providers on the login screen; the one chosen signs the user
     * in in the browser, which hands the app a token that it signs in to XSI with.
     */
    @Test
    public void singleSignOnThroughAnIdentityProviderSignsIn() throws Exception {
        // Only the server address is typed, with empty credentials; the single sign-on buttons
        // searched for below come from that server, not from anything typed.
        Activity login = host.typeCredentials(server.getBaseUrl(), "", "");
        View google = viewWithText(login.findViewById(R.id.login_sso_layout), "Google");
        // The screen's visible text is the failure message, so a missing button reports what the
        // login screen showed instead.
        assertNotNull(Host.visibleText(login), google);
        assertNotNull(viewWithText(login.findViewById(R.id.login_sso_layout), "Okta"));

        google.performClick();
        // getNextStartedActivity removes and returns the oldest intent not yet read. The click
        // above must therefore be the latest thing that started an activity, or a different intent
        // is read here.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String page = browser.getDataString();
        // The page must be the server's login path for the chosen provider, carrying the app's
        // callback address as the URL-encoded url parameter that the redirect below must come back
        // to.
        assertTrue(page, page.startsWith(server.getBaseUrl() + "/authService/login/google?url=btbcsso%3A%2F%2FauthCallback"));

        // the browser: the user signs in at the provider, which sends the browser back to the app
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects must not be followed: the test needs the 302 response and its Location header,
        // which point at the app's own scheme and not at anything HttpURLConnection could fetch.
        connection.setInstanceFollowRedirects(false);
        // The Basic credentials play the part of the user signing in on the provider's page in the
        // browser.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("alice@example.com:alice-secret".getBytes(StandardCharsets.UTF_8)));
        assertEquals(302, connection.getResponseCode());
        String back = connection.getHeaderField("Location");
        assertTrue(back, back.startsWith("btbcsso://authCallback?userid="));
        // The callback reaches the app as a browsable VIEW intent, as a browser would send it, so
        // the app's manifest filters pick the activity that handles it.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE));

        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok)); // the permissions notice
        // Up to 10 s for the sign-in with the token and the loading of the user's data to reach
        // the main screen.
        Activity main = host.await(MainActivity.class, 10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        assertTrue(app.isLoggedIn());
        // No password was typed in this test, so token use shows that the session came from the
        // callback.
        assertTrue(UCSharedPreference.isUsingToken());
        assertEquals("+15550001001", app.getUserProfileData().getOwnPhoneNumber()); // XSI with the token
    }

    /** Turned on, logging writes a log file, which is sent by e-mail as a zip through the file provider. */
    @Test
    public void loggingTurnedOnTheLogsAreSentByEmail() throws Exception {
        // The preferences are opened from the login screen's settings dialog, before any sign-in.
        loginOption(host.typeCredentials(server.getBaseUrl(), "", ""), R.string.preferences);
        clickRow(list(host.await(PreferencesActivity.class, 2000)), R.string.pref_troubleshooting);
        Activity troubleshooting = host.await(TroubleshootingActivity.class, 2000);
        // Two taps in this order: the logging row, then the log writing row, which asks for the
        // storage that the host grants during the run below.
        clickRow(list(troubleshooting), R.string.pref_logging);
        clickRow(list(troubleshooting), R.string.pref_log_writing);
        host.run(200); // the host allows the storage it asks for
        // Leaving the screen and opening it again makes it resume once more after logging is on,
        // which writes the onResume line that the archive is checked for at the end.
        troubleshooting.onBackPressed();
        clickRow(list(host.await(PreferencesActivity.class, 2000)), R.string.pref_troubleshooting); // later
        troubleshooting = host.await(TroubleshootingActivity.class, 2000);
        clickRow(list(troubleshooting), R.string.pref_email_logs);

        // The e-mail goes out through a chooser, so the SEND intent is carried inside the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The archive is handed over as a content URI of the app's file provider, so the mail app
        // never sees a raw file path.
        assertEquals("belrito.authorities.android.provider", archive.getAuthority());
        // the file the provider serves for it, by its paths (file_paths.xml: "external" is the storage's root)
        assertTrue(archive.getPath(), archive.getPath().startsWith("/external/"));
        // The provider path is mapped back to a file by stripping "/external/" and resolving the
        // rest under external storage; for example "/external/a/b.zip" becomes
        // "<storage>/a/b.zip". The try-with-resources block closes the zip.
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), archive.getPath().substring("/external/".length())))) {
            // getEntry returns null when there is no application.log in the archive, and
            // getInputStream then throws NullPointerException, so a missing entry fails the test.
            String log = new String(zip.getInputStream(zip.getEntry("application.log")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("onResume()#started")); // the troubleshooting screen's, when it came back
        }
    }

    @Test
    public void theAboutScreenShowsTheLicence() throws Exception {
        // A password sign-in, which lands on the main screen with its drawer.
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        Context app = RuntimeEnvironment.getApplication();
        // The About row's title is a format string filled in with the app name, so the text
        // searched for is built the same way.
        clickRow((ListView) main.findViewById(R.id.left_drawer_list_view), app.getString(R.string.about_header, app.getString(R.string.app_name)));
        Activity about = host.await(AboutActivity.class, 2000);
        // The privacy control fills the legal WebView with the licence text.
        about.findViewById(R.id.privacy).performClick();

        WebView page = (WebView) about.findViewById(R.id.legalWebView);
        assertTrue(page.isShown());
        // A Robolectric WebView renders nothing, so the HTML given to loadDataWithBaseURL is read
        // back from its shadow.
        String licence = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(licence, licence.contains("Licence agreement"));
    }

    /**
     * Carol's configuration lets her choose how names show, sort and shorten; the name display
     * chosen orders her own name in the menu.
     */
    @Test
    public void theNameDisplayChosenInThePreferencesOrdersTheNamesShown() throws Exception {
        // Before any choice is made, the name shows first name first.
        MainActivity main = host.signIn(server.getBaseUrl(), "carol@example.com", "carol-secret");
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        TextView ownName = (TextView) main.findViewById(R.id.name_view);
        assertEquals("Carol Clark", ownName.getText().toString());
        clickRow(drawer, R.string.preferences);
        ListView preferences = list(host.await(PreferencesActivity.class, 2000));
        // These rows come from this user's configuration; the next test checks that they are
        // missing for a user whose configuration lacks them.
        assertTrue(hasRow(preferences, R.string.pref_sort_order));
        assertTrue(hasRow(preferences, R.string.pref_short_names));
        clickRow(preferences, R.string.pref_display_order);
        host.chooseInDialog("Last name first");
        // The dialog's choice is stored in the shared preferences as soon as it is picked.
        assertEquals("last", UCSharedPreference.getNameDisplayOrder());

        // Closing the preferences brings back the same main screen; ownName still points at its
        // name view, which must refresh itself with the new order.
        host.top().finish();
        host.await(MainActivity.class, 2000);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false); // without the slide
        // The name view changes only after the app has run a while. The wait's own result is
        // ignored here, and the assertion after it is what fails.
        host.until(() -> "Clark, Carol".contentEquals(ownName.getText()), 5000);
        assertEquals("Clark, Carol", ownName.getText().toString());
    }

    /** Alice's configuration has none of the name settings nor the caller number (dual persona) setting. */
    @Test
    public void withoutTheirElementsTheNameSettingsAndTheCallerNumberAreHidden() throws Exception {
        // The call settings list is opened after a password sign-in; the hide-number row proves
        // that the list did load before the missing row is checked.
        ListView callSettings = host.openCallSettings(server.getBaseUrl(), "alice@example.com", "alice-secret");
        assertTrue(hasRow(callSettings, R.string.callsettings_hide_number));
        assertFalse(hasRow(callSettings, R.string.callsettings_dual_persona_dialog_title));

        // Finishing the call settings screen returns to the main screen, whose drawer leads to the
        // preferences.
        host.top().finish();
        MainActivity main = (MainActivity) host.await(MainActivity.class, 2000);
        clickRow((ListView) main.findViewById(R.id.left_drawer_list_view), R.string.preferences);
        ListView preferences = list(host.await(PreferencesActivity.class, 2000));
        // The troubleshooting row is always there, so its presence shows that the list is filled
        // and that the missing rows below are truly absent.
        assertTrue(hasRow(preferences, R.string.pref_troubleshooting));
        for (int name : new int[] {R.string.pref_display_order, R.string.pref_sort_order, R.string.pref_short_names}) {
            assertFalse(hasRow(preferences, name));
        }
    }

    /** The login info edited from the login screen's options: the next sign-in goes to the new server. */
    @Test
    public void editingTheLoginInfoChangesTheServerOfTheNextSignIn() throws Exception {
        // A second server is used only to get the login screen and its options. It is stopped as
        // soon as the dialog's option has been tapped, so only the address typed next can lead to
        // a working sign-in.
        BroadWorksServer old = BroadWorksServer.start();
        try {
            loginOption(host.typeCredentials(old.getBaseUrl(), "", ""), R.string.edit_login_info);
        } finally {
            old.stop();
        }
        Activity edit = host.await(EditLoginInfoActivity.class, 2000);
        ((EditText) edit.findViewById(R.id.login_server_address)).setText(server.getBaseUrl());
        // Continue returns to the login screen, whose credentials fields may show only after a
        // while; hence the wait below before typing.
        edit.findViewById(R.id.login_continue).performClick();
        Activity login = host.await(LoginActivity.class, 5000);
        View credentials = login.findViewById(R.id.login_credentials_layout);
        host.until(credentials::isShown, 5000);
        ((EditText) login.findViewById(R.id.username)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("alice-secret");
        login.findViewById(R.id.signin).performClick();

        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok)); // the permissions notice
        // The top activity is the failure message, so a sign-in that stalls reports where it
        // stopped.
        assertTrue(String.valueOf(host.top()), host.await(MainActivity.class, 10000) instanceof MainActivity);
        assertTrue(ClientCommonApplication.getInstance().isLoggedIn());
    }

    /** Taps the login screen's settings button and the option with that title. */
    private void loginOption(Activity login, int title) throws Exception {
        // The settings button opens a dialog whose options form a list, which is found in the
        // latest dialog's view tree.
        login.findViewById(R.id.settings_button).performClick();
        clickRow(list(ShadowDialog.getLatestDialog().getWindow().getDecorView()), RuntimeEnvironment.getApplication().getString(title));
    }

    private void clickRow(ListView list, int title) throws Exception {
        // Looks up the string resource and taps the row that shows that text.
        clickRow(list, RuntimeEnvironment.getApplication().getString(title));
    }

    /** Taps the row of the list that shows that text; the app then runs on with the host. */
    private void clickRow(ListView list, String text) throws Exception {
        assertNotNull(list);
        int position = row(list, text);
        // A missing row fails with its text named, instead of clicking position -1.
        if (position == -1) {
            throw new AssertionError("no row " + text);
        }
        // A null view is passed, so the item click listener only gets the position and the
        // adapter's id for it.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private static boolean hasRow(ListView list, int title) {
        return row(list, RuntimeEnvironment.getApplication().getString(title)) != -1;
    }

    /** The position of the row of the list that shows that text, or -1. */
    private static int row(ListView list, String text) {
        // Every row is built anew from the adapter with no view to recycle, so rows scrolled off
        // screen are searched too.
        for (int i = 0; i < list.getCount(); i++) {
            if (viewWithText(list.getAdapter().getView(i, null, list), text) != null) {
                // The first match wins; a later row showing the same text is never reached.
                return i;
            }
        }
        return -1;
    }

    private static ListView list(Activity activity) {
        return list(activity.getWindow().getDecorView());
    }

    /** The first list in the tree. */
    private static ListView list(View view) {
        // A depth-first search, parent before children. A ListView is returned without looking
        // inside it, so a list nested in another list is never found.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop condition doubles as the type check: a plain View gives no iterations and the
        // method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the app's activity that the host picks for the intent, as another app does. */
    private void open(Intent intent) throws Exception {
        // Flag 0 asks for the best match among the manifest's filters; null means no activity
        // takes the intent, and the assertion then prints the intent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent.toString(), info);
        // The explicit class name makes the host start exactly the resolved activity, as the
        // system would start it for another app.
        host.launch(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name), 0);
    }

    /** The view in the tree whose text is that text, or null. */
    private static View viewWithText(View view, String text) {
        // Only a whole, exact match counts; a label that merely contains the text is passed over.
        // Buttons are TextViews, so their labels match too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
