/*
 * Before each test a server is started, bob is logged into chat as a Smack client, carol signs in
 * and the rooms tab is opened. After each test carol signs out through the drawer, the test waits
 * for the login screen, bob disconnects and the server stops. The tests compare the tab's dial-in
 * fields with the server's conference document, and watch carol's own room from bob's side:
 * occupants, messages and participant changes. They also accept bob's invitation to a newly named
 * room, and copy a guest link and admit a guest through a GuestClientService. joinOwnRoom is the
 * shared step: it presses the room label and waits until the label reads as leave.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.login.LoginActivity;
import com.cellcom.cellapp.standin.BroadWorksServer;
import com.cellcom.cellapp.standin.GuestClientService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/**
 * The own room on the rooms tab, and rooms that a buddy invites to. Carol's configuration has the
 * app find her room on the server's meet-me bridge; Bob is a plain Smack client on prosody. A call
 * to the own room is in OwnRoomCallTest: only the first sign-in of a JVM gets working calls.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    private static final String OWN_ROOM = "carol@conference.example.com";

    private BroadWorksServer server;
    private Host host;
    private XMPPConnection bob;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        UCSharedPreference.setLisenceAccepted(true);
        bob = Host.chatLogin("bob", "bob-chat", "RoomsTest");
        main = host.signIn(server.getBaseUrl(), "carol@example.com", "carol-secret");
        // Every test therefore starts on the own-room page, whose fields, room label and
        // participant list the helpers look up by id in main.
        main.findViewById(R.id.id_tab_myroom).performClick();
    }

    /** Carol signs out, so that her session leaves the rooms before the next test joins them. */
    @After
    public void tearDown() throws Exception {
        // Sign-out runs while bob and the server are still up, and reaching LoginActivity shows it
        // has finished before bob disconnects and the server stops.
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok));
        host.await(LoginActivity.class, 3000);
        bob.disconnect();
        server.stop();
    }

    @Test
    public void theRoomsTabShowsTheOwnRoomsDialInDetails() throws Exception {
        // A non-empty security PIN shows the tab has loaded the bridge data; the other fields are
        // then read once, without waiting.
        assertTrue(host.until(() -> !text(R.id.security_pin_value).isEmpty(), 10000));

        // The conference is read straight from the server over XSI, so the fields are compared
        // with what the server stored; only the bridge number is a fixed value.
        Element conference = serverConference(server); // the app has made it
        assertEquals("+15550009000", text(R.id.dial_in_number_value)); // the bridge's number
        assertEquals(childText(conference, "conferenceId"), text(R.id.conference_id_value));
        assertEquals(childText(conference, "moderatorPin"), text(R.id.moderator_pin_value));
        assertEquals(childText(conference, "securityPin"), text(R.id.security_pin_value));
    }

    @Test
    public void theJoinedOwnRoomHasTheUserAsOccupantAndTakesHerMessages() throws Exception {
        joinOwnRoom();
        MultiUserChat room = new MultiUserChat(bob, OWN_ROOM);
        room.join("bob");
        assertTrue(host.until(() -> room.getOccupant(OWN_ROOM + "/carol") != null, 5000)); // presences come in the background
        assertEquals("carol@example.com", StringUtils.parseBareAddress(room.getOccupant(OWN_ROOM + "/carol").getJid()));

        main.findViewById(R.id.chatLabel).performClick();
        host.run(200);
        // The short run lets the fragment transaction commit, so the chat fragment can be found by
        // its tag.
        View chat = main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG").getView();
        ((EditText) chat.findViewById(R.id.chat_message_edit)).setText("hello room");
        chat.findViewById(R.id.chat_send_button).performClick();
        Message message = room.nextMessage(10000);
        // Messages without a body are skipped. If nothing arrives within 10 s, message is null and
        // the next assertion fails.
        while (message != null && message.getBody() == null) {
            message = room.nextMessage(10000); // the room's subject comes first
        }
        assertEquals("hello room", message.getBody());
        // The sender is carol's nick in the room, which shows she posted as an occupant of the
        // room.
        assertEquals(OWN_ROOM + "/carol", message.getFrom());
    }

    @Test
    public void theOwnRoomsParticipantsFollowWhoJoinsIsRemovedAndLeaves() throws Exception {
        joinOwnRoom();
        ListView participants = (ListView) main.findViewById(R.id.participantList);
        MultiUserChat room = new MultiUserChat(bob, OWN_ROOM);
        room.join("bob");
        assertTrue(host.until(() -> row(participants, "Bob Brown") >= 0, 5000));

        // The collector is created before the removal, so bob's unavailable presence cannot arrive
        // unseen. It accepts only unavailable presences from bob's own nick in the room.
        PacketCollector removed = bob.createPacketCollector(new AndFilter(new FromMatchesFilter(OWN_ROOM + "/bob"),
                packet -> packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.unavailable));
        // The list's long-click listener is called directly, with a null view and bob's row
        // position, to open the participant menu.
        participants.getOnItemLongClickListener().onItemLongClick(participants, null, row(participants, "Bob Brown"), 0);
        host.chooseInDialog(RuntimeEnvironment.getApplication().getString(R.string.group_chat_participant_dismiss));
        Presence kicked = (Presence) removed.nextResult(5000); // bob hasn't left: the server takes him out
        // Role "none" in the muc#user item marks a removal by the room. That sets it apart from
        // the plain leave tested below.
        assertEquals("none", ((MUCUser) kicked.getExtension("x", "http://jabber.org/protocol/muc#user")).getItem().getRole());
        assertTrue(host.until(() -> row(participants, "Bob Brown") < 0, 5000));

        // Bob rejoins through a new MultiUserChat and then leaves on his own, so the list must
        // follow an ordinary join and leave as well.
        MultiUserChat again = new MultiUserChat(bob, OWN_ROOM);
        again.join("bob");
        assertTrue(host.until(() -> row(participants, "Bob Brown") >= 0, 5000));
        again.leave();
        assertTrue(host.until(() -> row(participants, "Bob Brown") < 0, 5000));
    }

    /** The position of the participant's row with that name, or -1. */
    private static int row(ListView participants, String name) {
        // The adapter null check sits in the loop condition, so a list with no adapter yet gives
        // -1. Each row is built fresh by getView with a null convertView and matched on the exact
        // label text.
        for (int i = 0; participants.getAdapter() != null && i < participants.getAdapter().getCount(); i++) {
            View row = participants.getAdapter().getView(i, null, participants);
            if (name.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anAcceptedInvitationFromABuddyJoinsHisRoom() throws Exception {
        // A random six-character suffix gives a room that nobody else is in yet, so an occupant
        // count of 2 can only mean bob and carol.
        MultiUserChat room = new MultiUserChat(bob, "plans-" + StringUtils.randomString(6).toLowerCase() + "@conference.example.com");
        room.join("bob");
        // The invitation goes to carol's full JID, taken from the app's XMPP manager, so it
        // reaches this very session.
        room.invite(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(), "plans");
        String question = RuntimeEnvironment.getApplication().getString(R.string.group_chat_invite_dialog_message, "Bob Brown");
        assertTrue(host.until(() -> Host.visibleText(main).contains(question), 5000));

        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.accept));
        // A second occupant shows that accepting the invitation made carol's session join bob's
        // room.
        assertTrue(host.until(() -> room.getOccupantsCount() == 2, 5000));
    }

    @Test
    public void theOwnRoomsGuestLinkIsCopiedAndAGuestIsLetIn() throws Exception {
        // The guest component connection is closed in finally, whatever the assertions inside do.
        GuestClientService guests = GuestClientService.connect("127.0.0.1", 5347, "guest.example.com", "guest-secret");
        try {
            joinOwnRoom();
            shadowOf(main).clickMenuItem(R.id.copy_guest_link);
            ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            // The link the guest side holds for the room must equal the clipboard text.
            // contentEquals compares the String with the clip's CharSequence, and the null checks
            // let the poll keep going until both exist.
            assertTrue(host.until(() -> clipboard.hasPrimaryClip() && guests.getLink(OWN_ROOM) != null
                    && guests.getLink(OWN_ROOM).contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()), 5000));

            // askToJoin returns a request id, which is later used to read the app's answer to that
            // request.
            String request = guests.askToJoin(ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid(),
                    OWN_ROOM, "Gary Guest", 60);
            NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(host.until(() -> guestRequest(notifications) != null, 5000));
            // The notification's first action, Accept, is fired by launching its saved intent
            // through host. The guest side must then record the answer "result".
            host.launch(shadowOf(guestRequest(notifications).actions[0].actionIntent).getSavedIntent(), 500); // Accept
            assertTrue(host.until(() -> "result".equals(guests.getAnswer(request)), 5000));
        } finally {
            guests.close();
        }
    }

    /** The notification of Gary, a guest who waits to be let in, or null. */
    private static Notification guestRequest(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // The match is on content text starting with "Gary Guest " with its trailing space,
            // the display name given to askToJoin.
            if (String.valueOf(shadowOf(notification).getContentText()).startsWith("Gary Guest ")) {
                return notification;
            }
        }
        return null;
    }

    private void joinOwnRoom() throws Exception {
        main.findViewById(R.id.roomLabel).performClick();
        String leave = RuntimeEnvironment.getApplication().getString(R.string.leave_room);
        // The label changing to the leave-room text is the sign that the join took effect.
        assertTrue(host.until(() -> leave.equals(text(R.id.roomLabel)), 5000));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Carol's conference on the bridge, as the server keeps it. */
    static Element serverConference(BroadWorksServer server) throws Exception {
        // A GET on carol's meet-me conference service with basic auth; the @ of her address is
        // percent-encoded as %40 in the path. The first conference element in the returned
        // document is taken as hers.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl()
                + "/com.belrito.xsi-actions/v2.0/user/carol%40example.com/services/meetmeconference").openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("carol@example.com:carol-secret".getBytes(StandardCharsets.UTF_8)));
        Element bridges = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(connection.getInputStream())
                .getDocumentElement();
        return (Element) bridges.getElementsByTagName("conference").item(0);
    }

    /**
     * Returns the text of the first descendant with that tag, however deep it sits.
     */
    static String childText(Element element, String name) {
        return element.getElementsByTagName(name).item(0).getTextContent();
    }
}
