/*
 * Drives alice's chat and presence screens in Robolectric while a separate Smack session of bob
 * sends, receives and reads presence over XMPP. Each test gets a running server, a signed-in
 * MainActivity and bob's collector from setUp. Each test then acts on views found by id or by
 * fragment tag. It polls with waitFor until the screen or bob's side shows the result. tearDown
 * signs alice out before it drops bob and stops the server. Helpers flatten lists and view trees
 * to text, so assertions can match names and presence words by substring.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.GroupChatChooserActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.PresenceEditActivity;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.login.LoginActivity;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.util.function.BooleanSupplier;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chat and presence from the app's screens after alice signs in. Bob is a plain Smack client on
 * prosody. The tests run by name, so that the call one runs first: the call controller keeps the
 * first application it was given.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    private BroadWorksServer server;
    private Host host;
    private XMPPConnection bob;
    /**
     * Holds every Message packet bob receives, in arrival order. The first message alice sends and
     * a group chat invitation are both read from here.
     */
    private PacketCollector bobMessages;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Started first, because signIn needs its base URL.
        server = BroadWorksServer.start();
        host = new Host();
        UCSharedPreference.setLisenceAccepted(true);
        // Bob is online before alice signs in, so her contact list can already show him;
        // theContactsTabShowsTheBuddiesPresence asserts "Available" without waiting.
        bob = Host.chatLogin("bob", "bob-chat", "ChatTest");
        // Made before alice signs in, so no message she sends to bob can arrive before the
        // collector exists.
        bobMessages = bob.createPacketCollector(new PacketTypeFilter(Message.class));
        main = host.signIn(server.getBaseUrl(), "alice@example.com", "alice-secret");
    }

    /** Alice signs out, so that no session of this test is left for the next one. */
    @After
    public void tearDown() throws Exception {
        // The confirm dialog is answered by the text of R.string.call_ok. The wait for
        // LoginActivity, up to 3000 ms, ends the sign-out before bob and the server go away.
        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok));
        host.await(LoginActivity.class, 3000);
        bob.disconnect();
        server.stop();
    }

    @Test
    public void aChatStartedFromTheContactCardSendsAndShowsMessages() throws Exception {
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        // rowWith throws an AssertionError when no row shows the name, so the test fails here
        // rather than clicking a wrong row.
        contacts.performItemClick(null, rowWith(contacts, "Bob Brown"), 0);
        // Lets the contact card's fragment be added; panel throws a NullPointerException if no
        // fragment has that tag yet.
        host.run(200);
        panel(main, "CONTACT_DETAIL_FRAGMENT_TAG").findViewById(R.id.chatLabel).performClick();
        host.run(200);
        View chat = panel(main, "COMMUNICATION_FRAGMENT_TAG");
        ((EditText) chat.findViewById(R.id.chat_message_edit)).setText("hello bob");
        chat.findViewById(R.id.chat_send_button).performClick();

        // nextResult returns null after 10 s with nothing received, and the cast and getBody then
        // fail the test.
        Message sent = (Message) bobMessages.nextResult(10000);
        assertEquals("hello bob", sent.getBody());
        // Addressed to the full sender address of alice's message, so the reply goes back to the
        // session that sent it.
        Message answer = new Message(sent.getFrom(), Message.Type.chat);
        answer.setBody("hello alice");
        bob.sendPacket(answer);
        waitFor(() -> textOf(chat).contains("hello alice"));
    }

    @Test
    public void aCallPlacedFromTheChatIsPagedAfterItAndEndsBackInTheChat() throws Exception {
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        // rowWith runs inside the condition and throws instead of returning false if Bob's row is
        // missing, so the wait ends with that error rather than polling on.
        waitFor(() -> rowText(contacts, rowWith(contacts, "Bob Brown")).contains("Available")); // the roster is in
        contacts.performItemClick(null, rowWith(contacts, "Bob Brown"), 0);
        host.run(200);
        panel(main, "CONTACT_DETAIL_FRAGMENT_TAG").findViewById(R.id.chatLabel).performClick();
        host.run(200);
        // chatMenu returns null when no tool bar shows over the chat, so this line throws if the
        // chat did not open.
        chatMenu().performIdentifierAction(R.id.action_call_voice, 0);
        host.chooseInDialog("VoIP"); // Bob answers at once
        // Both pages must be attached to the pager, in this order, for the strings to match.
        waitFor(() -> pages().equals("[ChatFragment, CallFragment]"));

        main.findViewById(R.id.btn_call_hangup).performClick();
        // The chat's tool bar must show again too, not just the pager's single page.
        waitFor(() -> pages().equals("[ChatFragment]") && chatMenu() != null);
    }

    /** The pages of the open conversation that the pager shows, in their order. */
    private String pages() {
        ViewPager pager = (ViewPager) panel(main, "COMMUNICATION_FRAGMENT_TAG").findViewById(R.id.pager);
        StringBuilder pages = new StringBuilder();
        // The adapter is cast to FragmentStatePagerAdapter to reach getItem; the count comes from
        // the plain adapter.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
            // A page counts as shown only when its view is a direct child of this pager.
            boolean shown = page.getView() != null && page.getView().getParent() == pager;
            // Two attached pages give "[ChatFragment, CallFragment]"; if the call page has no view
            // yet the result is "[ChatFragment, not shown]", which fails the check in waitFor.
            pages.append(i == 0 ? "" : ", ").append(shown ? page.getClass().getSimpleName() : "not shown");
        }
        return "[" + pages + "]";
    }

    @Test
    public void aMessageWithNoChatOpenIsNotifiedAndShownInItsChat() throws Exception {
        // Sent to alice's bare address while no chat with bob is open.
        Message message = new Message("alice@example.com", Message.Type.chat);
        message.setBody("are you there?");
        bob.sendPacket(message);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> messageNotification(notifications) != null);

        Notification notification = messageNotification(notifications);
        // The notification's PendingIntent is replayed through its saved intent. The launched
        // activity must hold a fragment under COMMUNICATION_FRAGMENT_TAG, or panel throws.
        FragmentActivity shown = (FragmentActivity) host.launch(shadowOf(notification.contentIntent).getSavedIntent(), 1000);
        assertTrue(textOf(panel(shown, "COMMUNICATION_FRAGMENT_TAG")).contains("are you there?"));
    }

    /** The notification of Bob's message; the connection state has its own. */
    private static Notification messageNotification(NotificationManager notifications) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a null content text into "null", so a notification without text
            // is skipped instead of throwing.
            if ("are you there?".equals(String.valueOf(shadowOf(notification).getContentText()))) {
                return notification;
            }
        }
        // Null keeps waitFor polling until the notification is posted.
        return null;
    }

    @Test
    public void aGroupChatCreatesTheRoomInvitesTheBuddiesAndIsLeft() throws Exception {
        String room = startGroupChat("Bob Brown", "Carol Clark");
        // Bob has only been invited, not joined, so the one occupant is the session that made the
        // room; getRoomInfo throws XMPPException if the room does not exist.
        assertEquals(1, MultiUserChat.getRoomInfo(bob, room).getOccupantsCount());

        waitFor(() -> leaveItemShows()); // once the group chat shows
        chatMenu().performIdentifierAction(R.id.leave_conversation, 0);
        // occupants maps an XMPPException to 0, so an empty room and one the server has removed
        // both pass.
        waitFor(() -> occupants(room) == 0);
    }

    @Test
    public void theParticipantsOfAGroupChatAreTheBuddiesInTheRoom() throws Exception {
        String room = startGroupChat("Bob Brown");
        // Bob joins under the nickname "bob", which the app's chat must then list by his bare
        // address.
        new MultiUserChat(bob, room).join("bob");
        // Found by the room address in the MockMSRPChatManager singleton. A null result makes the
        // condition below throw rather than wait.
        GroupChatBean chat = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(room);
        waitFor(() -> leaveItemShows() && chat.getOccupants().contains("bob@example.com"));

        chatMenu().performIdentifierAction(R.id.action_participants_view, 0);
        // Each check guards the next: no dialog yet, or one not yet showing, keeps the wait going.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Bob Brown"));
    }

    /** Starts a group chat with the buddies from the menu; returns the room that bob is invited to. */
    private String startGroupChat(String... names) throws Exception {
        shadowOf(main).clickMenuItem(R.id.new_chat_group);
        Activity chooser = host.await(GroupChatChooserActivity.class, 2000);
        ListView buddies = (ListView) chooser.findViewById(R.id.chooser_list);
        for (String name : names) {
            // Rows are checked by position; a missing name throws from rowWith before the choice
            // is made.
            buddies.setItemChecked(rowWith(buddies, name), true);
        }
        chooser.findViewById(R.id.chooser_done).performClick();
        host.await(MainActivity.class, 1000);
        // receiveResult finds the request by the chooser's starting intent. main then gets the
        // chooser's own result code and data as an activity result.
        shadowOf(main).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent()); // the host hands the choice back

        // Takes the next message bob receives as the invitation; a message without the
        // GroupChatInvitation extension gives null and the cast chain throws.
        Message invitation = (Message) bobMessages.nextResult(10000);
        return ((GroupChatInvitation) invitation.getExtension(GroupChatInvitation.ELEMENT_NAME,
                GroupChatInvitation.NAMESPACE)).getRoomAddress();
    }

    private boolean leaveItemShows() {
        Menu menu = chatMenu();
        MenuItem leave = menu == null ? null : menu.findItem(R.id.leave_conversation);
        // False while no tool bar shows or the item is hidden.
        return leave != null && leave.isVisible();
    }

    /** The menu of the tool bar that shows over the open chat on a phone; null when none shows. */
    private Menu chatMenu() {
        Fragment chat = main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        View bar = chat == null || chat.getView() == null ? null : chat.getView().findViewById(R.id.tool_bar);
        // isShown needs the bar and all its ancestors visible and attached, so a bar hidden by its
        // parent counts as none.
        return bar != null && bar.isShown() ? ((Toolbar) bar).getMenu() : null;
    }

    /** The number of occupants of the room; 0 once the server has closed it. */
    private int occupants(String room) {
        try {
            return MultiUserChat.getRoomInfo(bob, room).getOccupantsCount();
        } catch (XMPPException e) {
            // Any XMPPException counts as an empty room.
            return 0;
        }
    }

    @Test
    public void theOwnPresenceSetOnThePresenceScreenReachesTheBuddies() throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        drawer.performItemClick(null, 0, 0); // the own presence row
        Activity presence = host.await(PresenceEditActivity.class, 2000);
        ViewGroup statuses = (ViewGroup) presence.findViewById(R.id.presence_status_group);
        for (int i = 0; i < statuses.getChildCount(); i++) {
            // Every child is cast to TextView. Each child whose text is exactly "Busy" is clicked.
            if (((TextView) statuses.getChildAt(i)).getText().toString().equals("Busy")) {
                statuses.getChildAt(i).performClick();
            }
        }
        presence.findViewById(R.id.presence_save).performClick();

        // The full address of alice's own session, read from the app, is what bob's roster keys
        // the presence under.
        String alice = ClientCommonApplication.getInstance().getXmppManager().getOwnFullJid();
        // "Busy" on the screen must arrive at bob as Presence.Mode.dnd.
        waitFor(() -> bob.getRoster().getPresenceResource(alice).getMode() == Presence.Mode.dnd);
    }

    @Test
    public void theContactsTabShowsTheBuddiesPresence() throws Exception {
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        assertTrue(rowText(contacts, rowWith(contacts, "Bob Brown")).contains("Available"));
        // No recipient, so it goes to bob's subscribers; type available, no status, priority 0,
        // mode away.
        bob.sendPacket(new Presence(Presence.Type.available, null, 0, Presence.Mode.away));
        waitFor(() -> rowText(contacts, rowWith(contacts, "Bob Brown")).contains("Away"));
    }

    /** Runs the app until the condition holds, 10 s at most. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before each 100 ms step, at most 100 steps. If it first holds
        // on the fourth check, host.run runs three times, 300 ms in all.
        for (int waited = 0; waited < 10000 && !condition.getAsBoolean(); waited += 100) {
            host.run(100);
        }
        // Checked once more after the loop, so a condition that holds just at the limit still
        // passes.
        assertTrue(condition.getAsBoolean());
    }

    /** The view of the fragment that the panel shows under that tag. */
    private static View panel(FragmentActivity activity, String tag) {
        // Throws a NullPointerException when no fragment has the tag or its view is not created.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The position of the list's row that shows that text. */
    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by substring and returns the first hit, so a name contained in an earlier
            // row's text picks that row.
            if (rowText(list, i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String rowText(ListView list, int position) {
        // The adapter is asked for a fresh row with no view to reuse, so this reads what the
        // adapter would show, not the row on screen.
        return textOf(list.getAdapter().getView(position, null, list));
    }

    /** The text of the view and of the views in it, a line each. */
    private static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        // EditText and Button are TextViews, so typed text and button labels are included.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are read depth-first in child order, so the text follows the layout's
                // order.
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
