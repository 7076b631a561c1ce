/*
 * Runs with the xlarge-land qualifier so the app takes its tablet layout. In the first test tess
 * signs in and opens bob's chat from the contact detail in the right panel. Bob then sends chat
 * messages whose body is a uss-share document. ShadowUnifiedScreenSharing records the room the app
 * opens and lets the test stop the presenter or close the room with a status. The second test
 * checks that alice's sign-in is refused with a toast while the login screen stays. Each test gets
 * a fresh server, and the first signs out and disconnects bob at its own end.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.uss.ShadowUnifiedScreenSharing;
import com.belrito.uss.UnifiedScreenSharing;
import com.cellcom.cellapp.standin.BroadWorksServer;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * On a tablet: tess, who has the tablet licence and screen sharing, watches a share that bob, a
 * plain Smack client on prosody, announces in their chat; alice, who has only the mobile licence,
 * is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ScreenSharingTest {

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
    public void aShareAnnouncedInTheOpenChatShowsUntilItStopsAndARoomClosedWithAnErrorSaysSo() throws Exception {
        XMPPConnection bob = Host.chatLogin("bob", "bob-chat", "ScreenSharingTest");
        MainActivity main = host.signIn(server.getBaseUrl(), "tess@example.com", "tess-secret");
        // The tablet state is asserted first, so a layout that is not the tablet one fails here
        // and not in a later step.
        assertTrue(ClientCommonApplication.getInstance().isTablet());
        assertTrue(main.findViewById(R.id.main_tablet_tool_bar).isShown());
        assertTrue(main.findViewById(R.id.right_panel).isShown());

        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        host.awaitText(main, "Bob Brown");
        // The item click is sent with a null view, at the row position Host.position found for Bob
        // Brown.
        contacts.performItemClick(null, Host.position(contacts, "Bob Brown"), 0);
        // The detail fragment is polled for because its transaction commits on a later pass of the
        // looper.
        assertTrue(host.until(() -> panel(main, "CONTACT_DETAIL_FRAGMENT_TAG") != null, 5000));
        panel(main, "CONTACT_DETAIL_FRAGMENT_TAG").findViewById(R.id.chatLabel).performClick();
        TextView header = (TextView) main.findViewById(R.id.header_title);
        // Once the header names Bob Brown, his chat is open, and only then is the communication
        // fragment fetched; that fragment must react to the announcement.
        assertTrue(host.until(() -> header.isShown() && "Bob Brown".equals(header.getText().toString()), 5000));
        CommunicationFragment chat = (CommunicationFragment) main.getSupportFragmentManager()
                .findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");

        announce(bob, "room-1");
        host.awaitText(main, RuntimeEnvironment.getApplication().getString(R.string.share_started));
        // Both must hold: the shadow knows a room-1, so the app has opened it, and the chat's
        // sharing view is visible.
        assertTrue(host.until(() -> ShadowUnifiedScreenSharing.room("room-1") != null && sharingShows(chat), 10000));
        ShadowUnifiedScreenSharing.Room room = ShadowUnifiedScreenSharing.room("room-1");
        // Host and port are the room-ip and room-port values from the announced document.
        assertEquals("sharing.example.com", room.host);
        assertEquals(7443, room.port);

        // When the presenter stops, the chat must drop its sharing fragment entirely, so
        // getScreenSharingFragment returns null.
        ShadowUnifiedScreenSharing.presenterStops("room-1");
        assertTrue(host.until(() -> chat.getScreenSharingFragment() == null, 5000));

        announce(bob, "room-2");
        assertTrue(host.until(() -> ShadowUnifiedScreenSharing.room("room-2") != null && sharingShows(chat), 10000));
        ShadowUnifiedScreenSharing.closeRoom("room-2", UnifiedScreenSharing.USS_STATUS_RoomDurationExceeded);
        // The closing status must appear on screen as its numeric value, followed by the same
        // removal of the sharing fragment.
        host.awaitText(main, String.valueOf(UnifiedScreenSharing.USS_STATUS_RoomDurationExceeded));
        assertTrue(host.until(() -> chat.getScreenSharingFragment() == null, 5000));

        // Sign-out happens inside this test and not in tearDown, because the second test never
        // reaches the main screen.
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok));
        host.await(LoginActivity.class, 3000);
        bob.disconnect();
    }

    @Test
    public void aUserWithoutTheTabletLicenceIsRefusedOnATablet() throws Exception {
        // typeCredentials and a direct click are used instead of signIn, since this sign-in is
        // expected to stop on the login screen.
        host.typeCredentials(server.getBaseUrl(), "alice@example.com", "alice-secret").findViewById(R.id.signin).performClick();
        final String refused = RuntimeEnvironment.getApplication().getString(R.string.login_failed_invalid_license);
        // The result of this wait is not asserted; the assertions below read the latest toast
        // again, so a timeout still fails there.
        host.until(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 5000);
        Activity activity = host.top();

        assertTrue(activity instanceof LoginActivity);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.signin).isShown());
    }

    /** Bob announces in his chat with tess the share of his screen in that room. */
    private static void announce(XMPPConnection bob, String room) {
        // A chat-type message to tess's bare JID, so it lands in the one-to-one chat she has open
        // with bob.
        Message message = new Message("tess@example.com", Message.Type.chat);
        message.setBody("<uss-share><room-ip>sharing.example.com</room-ip><room-port>7443</room-port><room-id>"
                + room + "</room-id></uss-share>");
        bob.sendPacket(message);
    }

    /** The view of the panel's fragment with that tag, once it shows. */
    private static View panel(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null until the fragment is added. Its view can also still be null, which callers
        // treat as not shown yet.
        return fragment == null ? null : fragment.getView();
    }

    /** Whether the chat shows its sharing page. */
    private static boolean sharingShows(CommunicationFragment chat) {
        // Each check guards the next from null: the fragment, then its view, then the sharing
        // view's visibility.
        return chat.getScreenSharingFragment() != null && chat.getScreenSharingFragment().getView() != null
                && chat.getScreenSharingFragment().getView().findViewById(R.id.sharingView).getVisibility() == View.VISIBLE;
    }
}
