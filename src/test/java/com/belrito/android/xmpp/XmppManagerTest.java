/*
 * Drives XmppManager against a live XMPP server, with a second plain Smack client logged in
 * alongside. The app is configured from a document fetched from a local BroadWorks server. That
 * must happen before the second client logs in, because that client reads the XMPP host and port
 * from the parsed configuration. Listener callbacks arrive on other threads and reach the test
 * through blocking queues, which it polls with a timeout.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;
import com.cellcom.cellapp.standin.BroadWorksServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat jobs through XmppManager, logged in as alice with the configuration document of the
 * BroadWorks stand-in, against prosody as .ci/run starts it. Bob is a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    /**
     * Seconds for every queue poll, and the bound for the polling loop in await.
     */
    private static final long WAIT_S = 10;

    private BroadWorksServer server;
    private ClientCommonApplication app;
    private XmppManager xmppManager;
    /**
     * Names of the connection listener methods, in the order they are called.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    /**
     * The first argument of each onGroupChatCreated call.
     */
    private final BlockingQueue<Object> rooms = new LinkedBlockingQueue<Object>();
    private XMPPConnection bob;
    /**
     * Holds only chat message packets, because of the filter set in bobLogin.
     */
    private final BlockingQueue<Packet> bobPackets = new LinkedBlockingQueue<Packet>();

    @Before
    public void login() throws Exception {
        server = BroadWorksServer.start();
        app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        app.setUCConfiguration(configurationDocument("alice@example.com", "alice-secret"));
        bob = bobLogin();

        xmppManager = app.getXmppManager();
        // A dynamic proxy implements every listener method by returning null. That only works
        // while the called methods return void or an object; a primitive return type would throw.
        xmppManager.setChatManagementListener((ChatManagementListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ChatManagementListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onGroupChatCreated")) {
                        rooms.add(args[0]);
                    }
                    return null;
                }));
        xmppManager.loginXmpp((XMPPConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{XMPPConnectionListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }), 10000, false, false);
        // Login is asynchronous, so setup blocks until the first listener call and fails if that
        // call is anything but a successful connection.
        assertEquals("onXMPPConnected", events.poll(WAIT_S, TimeUnit.SECONDS));
        app.getOwnPresenceManager().onConnectionRestored();
    }

    @After
    public void logout() throws Exception {
        // JUnit runs this even when setup failed, and the second client is null if its login never
        // completed.
        if (bob != null) {
            bob.disconnect();
        }
        xmppManager.closeXmpp();
        // The chat manager is a shared instance, so its chats are cleared before the next test.
        MockMSRPChatManager.getInstance().clear();
        server.stop();
    }

    private String configurationDocument(String user, String password) throws Exception {
        // Requests the server root with Basic authentication of the user and password. An error
        // status makes getInputStream throw, which fails the setup.
        HttpURLConnection http = (HttpURLConnection) new URL(server.getBaseUrl() + "/").openConnection();
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString("UTF-8");
    }

    private XMPPConnection bobLogin() throws Exception {
        // Uses the host and registration port parsed from the configuration document, with
        // example.com as the service name.
        ConnectionConfiguration config = new ConnectionConfiguration(app.getUCConfiguration().getXmppHost(),
                app.getUCConfiguration().getXmppRegisterPort(), "example.com");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // The listener is added before login so that no message sent right after the login is
        // missed.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                bobPackets.add(packet);
            }
        }, new PacketTypeFilter(Message.class));
        connection.login("bob", "bob-chat", "XmppManagerTest");
        // A do-not-disturb presence with a status text, which rosterAndPresence expects to appear
        // as busy.
        connection.sendPacket(new Presence(Presence.Type.available, "in a meeting", 0, Presence.Mode.dnd));
        return connection;
    }

    private Message nextMessageToBob() throws InterruptedException {
        // Returns null when nothing arrives within WAIT_S seconds, so a missing message shows up
        // as a failure in the caller.
        return (Message) bobPackets.poll(WAIT_S, TimeUnit.SECONDS);
    }

    /** Waits for a condition that another thread makes true. */
    private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks at most WAIT_S * 10 = 100 times, 100 ms apart, about ten seconds. The final
        // assertion evaluates the condition once more, so a late change still passes and a timeout
        // fails with the given text.
        for (int i = 0; i < WAIT_S * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void rosterAndPresence() throws Exception {
        XMPPContactManager contacts = app.getXmppContactManager();
        // The contact can appear before its presence does, and the lookup is repeated because it
        // returns null until the roster arrives.
        await("bob in the roster, busy", () -> contacts.findContactByXmppUri("bob@example.com") != null
                && contacts.findContactByXmppUri("bob@example.com").getStatus() == OwnPresenceManager.STATUS_BUSY);
        assertTrue(contacts.findContactByXmppUri("bob@example.com").isSubscribed());

        app.getOwnPresenceManager().setPresence(OwnPresenceManager.STATUS_AWAY, "Office", "Back soon");
        // The away status should reach the second client as away mode, with the third argument as
        // the status text.
        await("bob sees alice away", () -> {
            Presence presence = bob.getRoster().getPresence("alice@example.com");
            return presence.getMode() == Presence.Mode.away && "Back soon".equals(presence.getStatus());
        });
    }

    @Test
    public void oneToOneChat() throws Exception {
        // The contact must be in the roster first, because the chat is retrieved for the contact
        // object found there.
        await("bob in the roster", () -> app.getXmppContactManager().findContactByXmppUri("bob@example.com") != null);
        XMPPContact bobContact = app.getXmppContactManager().findContactByXmppUri("bob@example.com");
        SingleChatBean chat = (SingleChatBean) MockMSRPChatManager.getInstance().retrieveContactChat(bobContact, null);
        chat.getChat().sendMessage("hello bob");
        Message sent = nextMessageToBob();
        assertEquals("hello bob", sent.getBody());

        // Replies to the address the received message came from, so the answer goes back to the
        // session that sent it.
        Message answer = new Message(sent.getFrom(), Message.Type.chat);
        answer.setBody("hello alice");
        bob.sendPacket(answer);
        // The sent message is already in the history, so the wait ends only when the newest entry
        // is an incoming one.
        await("alice's chat stores the answer", () -> {
            List<DBMessage> history = MockMSRPChatManager.getInstance().getChatHistory(chat);
            return !history.isEmpty() && history.get(history.size() - 1).isIncoming();
        });
        List<DBMessage> history = MockMSRPChatManager.getInstance().getChatHistory(chat);
        assertEquals("hello alice", history.get(history.size() - 1).getBody());
        ChatBean bean = MockMSRPChatManager.getInstance().findChatByXmppUri("bob@example.com");
        assertEquals("hello alice", bean.getLastMessage());
        // Only the incoming answer counts as new; the message sent earlier does not.
        assertEquals(1, bean.getNewMessageCount());
    }

    @Test
    public void groupChatInvitesTheBuddy() throws Exception {
        ArrayList<String> buddies = new ArrayList<String>();
        buddies.add("bob@example.com");
        // An empty room name with one invitee; the room arrives through the proxied
        // onGroupChatCreated call.
        xmppManager.createGroupChat("", buddies);
        XmppRoom room = (XmppRoom) rooms.poll(WAIT_S, TimeUnit.SECONDS);
        assertNotNull(room);
        assertTrue(room.getChat().isJoined());

        Message invitation = nextMessageToBob();
        // The invitation is a chat message carrying a group chat invitation extension, whose
        // address must be the created room's JID.
        GroupChatInvitation extension = (GroupChatInvitation) invitation.getExtension(
                GroupChatInvitation.ELEMENT_NAME, GroupChatInvitation.NAMESPACE);
        assertEquals(room.getRoomJid(), extension.getRoomAddress());
    }
}
