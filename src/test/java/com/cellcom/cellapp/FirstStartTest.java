/*
 * Starts the app from the launcher with the licence marked as not accepted, then waits for the
 * agreement screen and for its accept button to show. Both answers are then checked. Accepting and
 * confirming in the dialog leads to the login screen with its server address field. Declining and
 * confirming leaves no activity on Host's stack. launch is the shared start for both tests.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.login.EulaActivity;
import com.belrito.android.common.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new install starts on the licence agreement. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host with an empty
     * stack.
     */
    private final Host host = new Host();

    private Activity launch() throws Exception {
        // Set before the launch, because the launcher chooses the next screen on start.
        UCSharedPreference.setLisenceAccepted(false); // a new install
        Activity activity = host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class), 0);
        // If the agreement does not show within 3 s, the top activity is something else, and the
        // assertion below names its class.
        activity = host.await(EulaActivity.class, 3000);
        final View accept = activity.findViewById(R.id.eula_accept_button);
        // The button shows only once the licence text is loaded, for up to 5 s.
        host.until(accept::isShown, 5000); // the licence loads
        assertTrue(activity.getClass().getName(), activity instanceof EulaActivity);
        return activity;
    }

    @Test
    public void acceptingTheLicenceLeadsToTheLoginScreen() throws Exception {
        launch().findViewById(R.id.eula_accept_button).performClick();
        // A confirmation dialog follows the tap; its button is matched as "Accept", ignoring case.
        host.clickDialogButton("Accept");
        Activity activity = host.await(LoginActivity.class, 2000);
        assertTrue(activity.getClass().getName(), activity instanceof LoginActivity);
        assertTrue(activity.findViewById(R.id.login_server_address).isShown());
    }

    @Test
    public void decliningTheLicenceCloses() throws Exception {
        launch().findViewById(R.id.eula_reject_button).performClick();
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.decline_exit));
        // run returns null only when every activity has finished and has been dropped from the
        // stack.
        assertNull(host.run(200));
    }
}
