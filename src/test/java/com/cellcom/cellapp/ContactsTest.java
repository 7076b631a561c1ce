/*
 * Drives bob's app under Robolectric against a local chat server, with plain Smack sessions for
 * bob and carol that watch what the server sees and stores. setUp starts the server and the Host
 * that runs the app, registers the address-book parser, logs both sessions in and keeps a copy of
 * bob's stored address book. tearDown signs the app out, writes that copy back and rebuilds the
 * two-way subscription. Each test checks the app's list rows through rowWith, directoryRow and
 * rowText, and the stored book through storedBook. It polls with waitFor, which keeps the app
 * running until a condition holds.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ContactGroupActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.PrivateData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Managing contacts from bob's contacts tab and contact cards. Carol, and another session of bob,
 * are plain Smack clients on prosody, whose shared roster group makes everyone a buddy of everyone;
 * a test that needs carol not to be bob's buddy takes her off bob's roster first. Prosody keeps
 * roster changes while it runs, so every test leaves bob and carol buddies again, and bob's
 * address book as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static final String BOB = "bob@example.com";
    private static final String CAROL = "carol@example.com";

    /**
     * Started fresh in setUp and stopped as the last step of tearDown.
     */
    private BroadWorksServer server;
    private Host host;
    /**
     * Stays null until a test signs in; tearDown signs out only when it is set.
     */
    private MainActivity main;
    /** Another session of bob; it reads his roster and address book on prosody. */
    private XMPPConnection bob;
    private XMPPConnection carol;
    /**
     * Bob's stored address book before the test; tearDown writes it back, so favourites, groups
     * and contacts saved by a test don't reach the next one.
     */
    private PrivateData bookBefore;

    @Before
    public void setUp() throws Exception {
        server = BroadWorksServer.start();
        host = new Host();
        UCSharedPreference.setLisenceAccepted(true);
        // Must be registered before any getPrivateData call, so the server's reply is parsed into
        // the Addressbook that storedBook casts to.
        PrivateDataManager.addPrivateDataProvider(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE,
                new Addressbook.Provider());
        bob = login("bob", "bob-chat");
        carol = login("carol", "carol-chat");
        // Taken after both logins and before any test signs the app in, so it holds nothing the
        // app wrote.
        bookBefore = new PrivateDataManager(bob).getPrivateData(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE);
    }

    /** Bob signs out; his address book and the buddies of the shared roster group come back. */
    @After
    public void tearDown() throws Exception {
        if (main != null) {
            // Signs out through the drawer, confirms the dialog, then waits up to 3 s for the
            // login screen before the server-side state is restored.
            main.findViewById(R.id.left_drawer_sigout_view).performClick();
            host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok));
            host.await(LoginActivity.class, 3000);
        }
        // Writing the copy back replaces whatever the test stored.
        new PrivateDataManager(bob).setPrivateData(bookBefore);
        // Both sides re-add the entry in the "Users" group and then approve the subscription.
        // Their manual subscription mode means the subscribed packets must be sent explicitly.
        bob.getRoster().createEntry(CAROL, "Carol Clark", new String[] {"Users"});
        carol.getRoster().createEntry(BOB, "Bob Brown", new String[] {"Users"});
        bob.sendPacket(presence(Presence.Type.subscribed, CAROL));
        carol.sendPacket(presence(Presence.Type.subscribed, BOB));
        // Polls every 50 ms for up to 5000 ms until both rosters show a two-way entry; the loop
        // ends at the time limit without asserting.
        for (int waited = 0; waited < 5000 && !(isBoth(bob, CAROL) && isBoth(carol, BOB)); waited += 50) {
            Thread.sleep(50);
        }
        bob.disconnect();
        carol.disconnect();
        server.stop();
    }

    @Test
    public void aDirectoryEntryAddedAsBuddyIsAskedAndShowsOnceItAccepts() throws Exception {
        // The collector is created before the app signs in, so carol's session catches the
        // subscribe request the app sends later.
        PacketCollector requests = carol.createPacketCollector(presence(Presence.Type.subscribe));
        // With carol off bob's roster, the search can only show her as a directory entry.
        takeCarolOffBobsRoster();
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");

        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        ((EditText) main.findViewById(R.id.contact_search_edit)).setText("Carol");
        // directoryRow matches only directory rows, so a buddy row for carol could not satisfy
        // this wait.
        waitFor(() -> directoryRow(contacts, "Carol Clark") >= 0);
        contacts.performItemClick(null, directoryRow(contacts, "Carol Clark"), 0);
        host.run(200);
        // The card's add-to-buddies action sends the subscribe request collected above.
        card().findViewById(R.id.add_to_im_buddies_layout).findViewById(R.id.action_button).performClick();

        // nextResult waits up to 10 s and returns null when nothing arrives, which fails the test
        // at getFrom.
        Presence request = (Presence) requests.nextResult(10000);
        assertEquals(BOB, StringUtils.parseBareAddress(request.getFrom()));
        // Carol approves. Clearing the search returns the list to buddies, and her row must then
        // show her presence as "Available".
        carol.sendPacket(presence(Presence.Type.subscribed, BOB));
        ((EditText) main.findViewById(R.id.contact_search_edit)).setText("");
        waitFor(() -> rowWith(contacts, "Carol Clark") >= 0
                && rowText(contacts, rowWith(contacts, "Carol Clark")).contains("Available"));
    }

    /** Carol asks while bob is signed out: the request comes as he signs in. */
    @Test
    public void aSubscriptionRequestAcceptedInItsDialogMakesABuddy() throws Exception {
        PacketCollector requests = carol.createPacketCollector(presence(Presence.Type.subscribe));
        takeCarolOffBobsRoster();
        // Sent while the app is signed out; the accept button clicked next belongs to the dialog
        // the app raises for this request.
        carol.sendPacket(presence(Presence.Type.subscribe, BOB));
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.accept));

        waitFor(() -> carol.getRoster().getPresence(BOB).isAvailable()); // she sees bob now
        // Accepting also makes the app ask carol back; the collector created first catches that
        // request.
        Presence request = (Presence) requests.nextResult(10000); // and bob asks her back
        assertEquals(BOB, StringUtils.parseBareAddress(request.getFrom()));
    }

    @Test
    public void aContactRemovedFromItsCardLeavesTheRosterAndTheTab() throws Exception {
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        openCard(contacts, "Carol Clark");
        ((Toolbar) card().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.remove, 0);
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok));

        // The row leaving the list is not enough: bob's own session must also see the roster entry
        // gone.
        waitFor(() -> rowWith(contacts, "Carol Clark") < 0 && bob.getRoster().getEntry(CAROL) == null);
    }

    /** The tab shows the favourites and the groups; a group's menu starts a group chat, edits and removes it. */
    @Test
    public void aFavouriteAndAGroupShowInTheTabAndTheGroupsMenuActsOnIt() throws Exception {
        // Alice's session only receives the group-chat invitation; the collector keeps only
        // messages with that extension.
        XMPPConnection alice = Host.chatLogin("alice", "alice-chat", "ContactsTest");
        PacketCollector invitations = alice.createPacketCollector(
                new PacketExtensionFilter(GroupChatInvitation.ELEMENT_NAME, GroupChatInvitation.NAMESPACE));
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        openCard(contacts, "Carol Clark");
        card().findViewById(R.id.favorite_layout).findViewById(R.id.action_button).performClick();

        // The add menu's options are in a list inside the first child of the overflow container.
        main.findViewById(R.id.contact_add_button).performClick();
        host.run(200);
        ListView actions = (ListView) ((ViewGroup) main.findViewById(R.id.contact_add_overflow_container)).getChildAt(0)
                .findViewById(android.R.id.list);
        actions.performItemClick(null, rowWith(actions, "Add group"), 0);
        Activity group = host.await(ContactGroupActivity.class, 2000);
        ((EditText) group.findViewById(R.id.group_name_edit)).setText("Team");
        ListView members = (ListView) group.findViewById(R.id.group_contact_list);
        // Checks the member row that shows alice's name.
        members.setItemChecked(rowWith(members, "Alice Adams"), true);
        group.findViewById(R.id.group_save).performClick();

        // The stored book must mark carol as a favourite and put alice in a group whose id equals
        // the name typed, "Team".
        waitFor(() -> {
            Addressbook stored = storedBook();
            return stored.getContactsByJid(CAROL).get(0).isFavorite()
                    && "Team".equals(stored.getContactsByJid("alice@example.com").get(0).getGroupId());
        });
        waitFor(() -> rowWith(contacts, "Favourites") >= 0 && rowWith(contacts, "Team") >= 0);
        // Each header row is followed directly by its member row, so the row after "Favourites"
        // must be carol's and the row after "Team" alice's.
        assertTrue(rowText(contacts, rowWith(contacts, "Favourites") + 1).contains("Carol Clark"));
        assertTrue(rowText(contacts, rowWith(contacts, "Team") + 1).contains("Alice Adams"));

        // Starting a group chat from the group's menu must invite alice, and the invitation must
        // come from bob.
        chooseInGroupMenu(contacts, "Team", R.string.contact_start_chat_with_group);
        Message invitation = (Message) invitations.nextResult(10000);
        assertEquals(BOB, StringUtils.parseBareAddress(invitation.getFrom()));
        alice.disconnect();

        chooseInGroupMenu(contacts, "Team", R.string.contact_edit_group);
        Activity edit = host.await(ContactGroupActivity.class, 2000);
        members = (ListView) edit.findViewById(R.id.group_contact_list);
        // Adds carol to the existing group; the wait then needs both the form closed and her
        // stored group id.
        members.setItemChecked(rowWith(members, "Carol Clark"), true);
        edit.findViewById(R.id.group_save).performClick();
        waitFor(() -> host.top() == main && "Team".equals(storedBook().getContactsByJid(CAROL).get(0).getGroupId()));

        chooseInGroupMenu(contacts, "Team", R.string.contact_remove_group);
        host.clickDialogButton(RuntimeEnvironment.getApplication().getString(R.string.call_ok));
        // Removing the group must clear both its list header and the stored book's groups.
        waitFor(() -> rowWith(contacts, "Team") < 0 && storedBook().getGroups().isEmpty());
    }

    /** The directory is asked once the search text has the configuration's minimum length, 3 by default. */
    @Test
    public void theDirectoryIsSearchedOnceTheTextHasTheMinimumLength() throws Exception {
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        EditText search = (EditText) main.findViewById(R.id.contact_search_edit);
        waitFor(() -> rowWith(contacts, "Carol Clark") >= 0);
        search.setText("Ca");
        // A two-letter search filters the buddy rows at once.
        assertTrue(rowWith(contacts, "Carol Clark") >= 0); // the buddies are filtered at once
        // host.until returns false after 4000 ms without a directory row, so two letters never
        // reach the directory.
        assertFalse(host.until(() -> directoryRow(contacts, "Carol Clark") >= 0, 4000)); // past the search delay

        search.setText("Car");
        waitFor(() -> directoryRow(contacts, "Carol Clark") >= 0);
    }

    @Test
    public void aContactEditedInTheFormIsStoredInTheAddressBook() throws Exception {
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        ListView contacts = (ListView) main.findViewById(R.id.contact_list);
        openCard(contacts, "Carol Clark");
        ((Toolbar) card().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.edit, 0);
        Activity form = host.await(ContactAddActivity.class, 2000);
        // The edit form must arrive prefilled with the card's name.
        assertEquals("Carol Clark", ((EditText) form.findViewById(R.id.contact_add_name)).getText().toString());
        ((EditText) form.findViewById(R.id.contact_add_name)).setText("Carol at home");
        ((EditText) form.findViewById(R.id.contact_add_phone)).setText("+15557770003");
        form.findViewById(R.id.contact_add_save).performClick();

        waitFor(() -> {
            // The typed phone must be stored as the contact's first home number.
            ExtendedContact stored = storedBook().getContactsByJid(CAROL).get(0);
            return "Carol at home".equals(stored.getName())
                    && "+15557770003".equals(stored.getHomePhoneList().get(0).getNumber());
        });
    }

    @Test
    public void aContactAddedInTheFormIsStoredAndToldAsAdded() throws Exception {
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        Activity form = openAddForm(R.string.contact_add_local);
        ((EditText) form.findViewById(R.id.contact_add_name)).setText("Dana Smith");
        ((EditText) form.findViewById(R.id.contact_add_phone)).setText("1004");
        form.findViewById(R.id.contact_add_save).performClick();

        // The form activity finishes once the save succeeds; only then is the "was added" toast
        // checked.
        waitFor(form::isFinishing);
        assertEquals("Dana Smith was added.", ShadowToast.getTextOfLatestToast());
    }

    /** A conference's PINs stay when it is edited and saved without typing them again. */
    @Test
    public void aConferenceEditedInTheFormKeepsItsPins() throws Exception {
        main = host.signIn(server.getBaseUrl(), BOB, "bob-secret");
        // Only the first PIN is typed.
        Activity form = openAddForm(R.string.contact_add_conf);
        ((EditText) form.findViewById(R.id.contact_add_name)).setText("Team bridge");
        ((EditText) form.findViewById(R.id.contact_add_conf_number)).setText("9000");
        ((EditText) form.findViewById(R.id.contact_add_pin1)).setText("1234");
        form.findViewById(R.id.contact_add_save).performClick();
        // The conference must be saved and the form closed before its card can be opened.
        waitFor(() -> host.top() == main);

        openCard((ListView) main.findViewById(R.id.contact_list), "Team bridge");
        ((Toolbar) card().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.edit, 0);
        Activity edit = host.await(ContactAddActivity.class, 2000);
        ((EditText) edit.findViewById(R.id.contact_add_name)).setText("Team call");
        // Saves without touching the PIN fields, so pin1 can survive only if the edit form
        // refilled it from the stored conference.
        edit.findViewById(R.id.contact_add_save).performClick();

        waitFor(() -> storedBook().getContactList().stream().anyMatch(c -> "Team call".equals(c.getName())));
        // Every stored contact named "Team call" must keep pin1 "1234".
        for (AbstractContact contact : storedBook().getContactList()) {
            if ("Team call".equals(contact.getName())) {
                assertEquals("1234", ((ExtendedContact) contact).getConfNumberList().get(0).getPin1());
            }
        }
    }

    /** Opens the contact form by that option of the tab's add menu. */
    private Activity openAddForm(int option) throws Exception {
        main.findViewById(R.id.contact_add_button).performClick();
        host.run(200);
        // Host.position finds the option's row by the string resource's text.
        ListView options = Host.findList(main.findViewById(R.id.contact_add_overflow_container));
        options.performItemClick(null, Host.position(options, option), 0);
        return host.await(ContactAddActivity.class, 2000);
    }

    /** Taps the group's row, then the item of the group's menu. */
    private void chooseInGroupMenu(ListView contacts, String group, int item) throws Exception {
        int row = rowWith(contacts, group);
        // Unlike the other taps, this one passes a freshly built row view rather than null.
        contacts.performItemClick(contacts.getAdapter().getView(row, null, contacts), row, 0);
        host.run(200);
        // The group's menu is the list inside the latest dialog's window.
        ListView menu = Host.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        menu.performItemClick(null, Host.position(menu, item), 0);
        host.run(200);
    }

    /** Bob's roster loses carol; she gets his unsubscription while she is online. */
    private void takeCarolOffBobsRoster() throws Exception {
        Roster roster = bob.getRoster();
        // Waits up to 5 s, in 50 ms steps, for carol's entry to show in bob's roster before
        // removing it.
        for (int waited = 0; roster.getEntry(CAROL) == null && waited < 5000; waited += 50) {
            Thread.sleep(50);
        }
        roster.removeEntry(roster.getEntry(CAROL));
    }

    private static boolean isBoth(XMPPConnection connection, String jid) {
        RosterEntry entry = connection.getRoster().getEntry(jid);
        // True only for an entry that exists with a subscription both ways.
        return entry != null && entry.getType() == RosterPacket.ItemType.both;
    }

    /** The address book stored on prosody, or an empty one. */
    private Addressbook storedBook() {
        try {
            // A fresh Addressbook filled from the stored data, so each call reflects what the
            // server holds now.
            Addressbook book = new Addressbook();
            book.load((Addressbook) new PrivateDataManager(bob).getPrivateData(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE));
            return book;
        } catch (XMPPException e) {
            // BooleanSupplier can't throw checked exceptions; wrapping lets the waitFor lambdas
            // call this method.
            throw new AssertionError(e);
        }
    }

    /** Opens the card of the contact of the list that shows that text, once the list has it. */
    private void openCard(ListView contacts, String text) throws Exception {
        waitFor(() -> rowWith(contacts, text) >= 0);
        contacts.performItemClick(null, rowWith(contacts, text), 0);
        host.run(200);
    }

    private View card() {
        // The contact card is the detail fragment found by its tag; with no card shown, getView
        // fails.
        return main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG").getView();
    }

    /** A plain Smack session of the user, that answers subscription requests only when told. */
    private XMPPConnection login(String user, String password) throws Exception {
        XMPPConnection connection = Host.chatLogin(user, password, "ContactsTest");
        // In manual mode, subscription requests to these sessions wait until a test or tearDown
        // sends subscribed.
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        return connection;
    }

    /**
     * Builds an outgoing presence of that type addressed to the given user.
     */
    private static Presence presence(Presence.Type type, String to) {
        Presence presence = new Presence(type);
        presence.setTo(to);
        return presence;
    }

    /**
     * Accepts only presences of that type, whoever sends them.
     */
    private static PacketFilter presence(final Presence.Type type) {
        return new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Presence && ((Presence) packet).getType() == type;
            }
        };
    }

    /** Runs the app until the condition holds, 10 s at most. */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // Fails the test when the condition still doesn't hold after 10000 ms.
        assertTrue(host.until(condition, 10000));
    }

    /** The position of the row of a directory entry that shows that text, or -1. */
    private static int directoryRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Directory results are ContactInfo items, unlike the app's own contacts and headers.
            if (list.getAdapter().getItem(i) instanceof ContactInfo && rowText(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the list's row that shows that text, or -1. */
    private static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Returns the first row whose text contains the given text anywhere, not only rows
            // that equal it.
            if (rowText(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static String rowText(ListView list, int position) {
        // Builds a new row view on each call, so the text shows the adapter's current data.
        return textOf(list.getAdapter().getView(position, null, list));
    }

    /** The text of the view and of the views in it, a line each. */
    private static String textOf(View view) {
        // Walks the tree depth-first: each TextView's text and then its children, so a layout
        // holding TextViews "A" and "B" gives "A\nB\n".
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
