/*
 * Signs in through the login screen against a BroadWorksServer started for each test. It then
 * checks what the app holds afterwards: the user's profile number, the XMPP host from the device
 * configuration, the SIP and XMPP connections, and the roster on screen. Signing out is followed
 * to the login screen, to the closed app, and to a relaunch that lands on login again. Two more
 * tests stay on the login screen, one with a rejected password and one with an empty field.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.login.LoginActivity;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in against the stand-in BroadWorks server (XSI, the device configuration, SIP through
 * the engine stand-in) and prosody (XMPP), and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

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
    public void signingInShowsTheMainScreenAndSigningOutReturnsToLogin() throws Exception {
        // signIn drives the login screen with the server's base URL and returns the top activity
        // once signed in; the class name serves as the assertion message.
        Activity activity = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");

        assertTrue(activity.getClass().getName(), activity instanceof MainActivity);
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        assertTrue(app.isLoggedIn());
        // The number comes from the XSI profile the server returned for alice.
        assertEquals("+15550001001", app.getUserProfileData().getOwnPhoneNumber()); // XSI profile
        assertEquals("127.0.0.1", app.getUCConfiguration().getXmppHost()); // the device configuration
        assertTrue(CallController.getInstance().isSipConnected());
        assertTrue(app.getXmppManager().isConnected());
        String text = Host.visibleText(activity);
        assertTrue(text, text.contains("Bob Brown")); // the roster, on the contacts tab
        assertNotNull(activity.findViewById(R.id.tab_layout));

        activity.findViewById(R.id.left_drawer_sigout_view).performClick();
        // Signing out asks for confirmation; clickDialogButton finds the button by its localized
        // label, so the OK text is read from resources.
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok));
        host.await(LoginActivity.class, 3000);
        // Login shows first, then the app finishes; host.top() turning null means no activity is
        // left.
        host.until(() -> host.top() == null, 5000);
        assertNull(host.top()); // signed out, the app closes
        // Only the latest toast is compared, so any toast shown after the sign-out message would
        // fail this check.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.logout_successful),
                ShadowToast.getTextOfLatestToast());
        // Sign-out must clear the logged-in flag and drop both connections that the sign-in checks
        // above found up.
        assertFalse(app.isLoggedIn());
        assertFalse(CallController.getInstance().isSipConnected());
        assertFalse(app.getXmppManager().isConnected());
        // A fresh launcher intent, as from the app icon, must route to login now that the user is
        // signed out.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class), 0);
        assertTrue(host.await(LoginActivity.class, 2000) instanceof LoginActivity);
    }

    @Test
    public void aWrongPasswordStaysOnTheLoginScreen() throws Exception {
        // typeCredentials fills the form and returns the login activity, whose sign-in button is
        // then clicked directly.
        host.typeCredentials(server.getBaseUrl(), "alice@example.com", "wrong").findViewById(R.id.signin).performClick();
        final String wrong = RuntimeEnvironment.getApplication().getString(R.string.login_failed_wrong_username_and_or_password);
        // Waits up to 5 s for the failure toast, compared with the localized string so the check
        // follows the resource.
        host.until(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 5000);
        Activity activity = host.top();

        assertTrue(activity instanceof LoginActivity);
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.signin).isShown());
    }

    @Test
    public void anEmptyFieldKeepsSignInOff() throws Exception {
        Activity activity = host.typeCredentials(server.getBaseUrl(), "alice@example.com", "");
        // The button starts disabled while the password is empty and turns on as soon as text is
        // set, with no run of the app in between.
        assertFalse(activity.findViewById(R.id.signin).isEnabled());
        ((EditText) activity.findViewById(R.id.password)).setText("alice-secret");
        assertTrue(activity.findViewById(R.id.signin).isEnabled());
    }
}
