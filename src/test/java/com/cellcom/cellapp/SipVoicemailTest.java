/*
 * Signs in a SIP user and checks the voicemail count both in the notification and in the dialpad
 * tab's badge. The count is then raised by a message added on the server followed by a
 * message-waiting event, and key 1 is long-pressed to call voicemail over VoIP. State is only ever
 * read by polling: host.until repeats its check on the notification manager's shadow and the tabs'
 * content descriptions while the app runs. Auto-answer is off, so the voicemail call waits until
 * the test answers it.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TabLayout;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.ShadowBSVoIPClient;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The voicemail count of alice, a SIP user without push: the engine stand-in reports her mailbox
 * on the server at registration and when the server's notice of a new message comes.
 */
@RunWith(RobolectricTestRunner.class)
public class SipVoicemailTest {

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
    public void theCountShowsAndRisesAndKeyOneCallsVoicemail() throws Exception {
        // Outgoing calls stay pending at the engine until answerOutgoingCall takes them.
        ShadowBSVoIPClient.setAutoAnswer(false);
        MainActivity main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
        main.findViewById(R.id.id_tab_call).performClick();
        // The notification and the badge must both show the count within 10 s; this first count
        // comes from the mailbox when the user registers.
        assertTrue(host.until(() -> "1 new voicemail".equals(voicemailNotification()) && shows(main, "1 new voicemail"), 10000));
        assertTrue(main.findViewById(R.id.button1).isSelected()); // key 1 tells that messages wait

        // The message is stored on the server before the notice below, so the count fetched after
        // the notice can include it.
        server.newVoiceMessage("alice@example.com", "Carol Clark", "+15550001003");
        ShadowBSVoIPClient.messageWaiting();
        assertTrue(host.until(() -> "2 new voicemails".equals(voicemailNotification()) && shows(main, "2 new voicemails"), 10000));

        // A long press on key 1 starts the voicemail call; the dialog then asks which route to
        // take.
        main.findViewById(R.id.button1).performLongClick();
        host.chooseInDialog("VoIP");
        IVoIPCall[] call = new IVoIPCall[1];
        // The one-element array lets the lambda keep the call once it has been found; after that
        // the left side of the || is true and answerOutgoingCall is not called again.
        assertTrue(host.until(() -> call[0] != null || (call[0] = ShadowBSVoIPClient.answerOutgoingCall()) != null, 10000));
        assertEquals("+15550008001", call[0].callUri().getUserName()); // "voicemail-number" in the data file
    }

    /** Whether the dialpad tab's badge tells the count. */
    private static boolean shows(MainActivity main, String count) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The count is the end of a tab's content description after ", ", for example "<tab>,
            // 2 new voicemails", so a badge for another count never matches.
            if (String.valueOf(tabs.getTabAt(i).getCustomView().getContentDescription()).endsWith(", " + count)) {
                return true;
            }
        }
        return false;
    }

    private static String voicemailNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Takes the first notification titled "New voicemail"; with none the method returns
            // null, and the caller's equals check is just false.
            if ("New voicemail".equals(String.valueOf(shadowOf(notification).getContentTitle()))) {
                return String.valueOf(shadowOf(notification).getContentText());
            }
        }
        return null;
    }
}
