/*
 * Owns the one live XMPPConnection and everything tied to it. loginXmpp connects and authenticates
 * on the caller's thread. setUpConnection then wires the connection, roster, chat, invitation,
 * guest and logging listeners, and a background thread reads the address book, the room service,
 * the own vCard and the buddies' vCards. Network work started from the UI (rooms, subscriptions,
 * private storage, vCard edits, guest links) runs on short-lived threads that read the volatile
 * connection field, so work begun after the session ended does nothing. The rest is an SQLCipher
 * store of chat and room messages keyed by session id.
 */
package com.belrito.android.xmpp;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.XMPPConnectionListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.util.CommonFunction;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.android.xsilibrary.util.CryptoUtils;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridge;
import com.belrito.xmpp.android.callbridge.MyRoomCallBridgeChangeListener;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The XMPP session: the connection to the server set up in the configuration, the 1:1 chats and
 * the rooms (XEP-0045), the roster subscriptions, the user's vCard (avatar, My Room) and private
 * storage (address book, My Room bridge, XEP-0049), the guest client requests of the My Room, and
 * the local chat history.
 */
public class XmppManager {

    private static final String TAG = Log.getTagClient(XmppManager.class);

    private static final String DATABASE_NAME = "chat_history";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MESSAGES = "messages";
    /**
     * Preferences key under which the database password is kept, only in its encrypted form.
     */
    private static final String SHARED_PREF_ENCRYPTED_PASS = "shared_pref_encrypted_chat_history_pass";

    static {
        // Registered in a static block, so Smack can parse these private storage elements and
        // guest IQs before any connection exists; the registrations hold for the whole process.
        PrivateDataManager.addPrivateDataProvider(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE,
                new Addressbook.Provider());
        PrivateDataManager.addPrivateDataProvider(MyRoomCallBridge.ELEMENT_NAME, MyRoomCallBridge.NAMESPACE,
                new MyRoomCallBridge.Provider());
        ProviderManager.getInstance().addIQProvider(GuestIQ.ELEMENT_NAME, GuestIQ.NAMESPACE, new GuestIQ.Provider());
    }

    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Volatile; methods copy it into a local before use, so it can't turn null between the check
     * and the call.
     */
    private volatile XMPPConnection connection;
    /**
     * The listener of the last loginXmpp; the connection callbacks report to it.
     */
    private volatile XMPPConnectionListener connectionListener;
    private volatile ChatManagementListener chatManagementListener;
    private volatile INotificationListener typingNotificationListener;
    private volatile boolean packetLogging;
    /**
     * The first room service found during session setup, or null; getMucService falls back when it
     * is null.
     */
    private String mucService;

    /** The 1:1 chat with each buddy, by bare JID. */
    private final Map<String, Chat> activeChats = new ConcurrentHashMap<String, Chat>();
    /** The chats whose chat bean the user closed. */
    private final Set<Chat> closedChats = Collections.synchronizedSet(new HashSet<Chat>());
    /**
     * Guest requests waiting for the user's answer, in arrival order; after an answer the
     * notification shows the first one left.
     */
    private final List<GuestIQ> pendingGuests = new CopyOnWriteArrayList<GuestIQ>();

    /**
     * Opened lazily, under this object's lock, by initDatabaseEncryption.
     */
    private SQLiteDatabase database;

    /**
     * Connects and logs in with the account of the configuration, then reports the result to the
     * listener. Runs on the caller's thread.
     *
     * @param timeoutMs how long to wait for each answer of the server
     * @param isReconnect true when the session was lost and comes back
     * @param presenceAggregation whether the server aggregates presence; this client sends its
     *        presence the same way either way
     */
    public void loginXmpp(XMPPConnectionListener listener, int timeoutMs, boolean isReconnect,
            boolean presenceAggregation) {
        // Set before connecting, so the connection callbacks report to this listener.
        connectionListener = listener;
        UCConfiguration config = app.getUCConfiguration();
        Log.d(TAG, "loginXmpp reconnect=" + isReconnect + " presenceAggregation=" + presenceAggregation);

        // A process-wide Smack setting: it applies to every later request, including
        // requestGuestLink's wait.
        SmackConfiguration.setPacketReplyTimeout(timeoutMs);
        if (config.getKeepAliveInterval() > 0) {
            // The configuration gives seconds and Smack takes milliseconds, so 60 becomes 60000;
            // zero or less leaves Smack's current interval.
            SmackConfiguration.setKeepAliveInterval(config.getKeepAliveInterval() * 1000);
        }
        String domain = config.getXmppDomain();
        ConnectionConfiguration connectionConfig;
        if (config.isXmppSrvEnabled()) {
            // With SRV the host and port come from the domain's DNS SRV records.
            connectionConfig = new ConnectionConfiguration(domain);
        } else {
            // Without SRV, an empty host setting means connecting to the domain name itself.
            String host = TextUtils.isEmpty(config.getXmppHost()) ? domain : config.getXmppHost();
            connectionConfig = new ConnectionConfiguration(host, config.getXmppRegisterPort(), domain);
        }
        connectionConfig.setSecurityMode(config.isXmppSSLEnabled() ? ConnectionConfiguration.SecurityMode.enabled
                : ConnectionConfiguration.SecurityMode.disabled);
        connectionConfig.setSelfSignedCertificateEnabled(config.isSelfSignedCertificateEnabled());
        connectionConfig.setNotMatchingDomainCheckEnabled(config.isUseDomainForSSLValidation());
        connectionConfig.setSASLAuthenticationEnabled(config.isXmppSASLEnabled());
        connectionConfig.setCompressionEnabled(false);
        // ChatConnectionManager runs the reconnects.
        connectionConfig.setReconnectionAllowed(false);
        // OwnPresenceManager sends the first presence once the session is set up, so that the buddy
        // requests the server kept for the user meet this session's listeners, not Smack's default.
        connectionConfig.setSendPresence(false);

        String resource = config.getResource();
        if (TextUtils.isEmpty(resource)) {
            // A resource is generated only when the configuration gives none.
            resource = CommonFunction.generateXmppResourceId(app);
        }
        XMPPConnection newConnection = new XMPPConnection(connectionConfig);
        try {
            newConnection.connect();
            // A user name given as a full JID logs in with its user part; parseName returns ""
            // when there is no user part, so a plain name is sent unchanged.
            newConnection.login(StringUtils.parseName(config.getXmppUserName()).length() > 0
                    ? StringUtils.parseName(config.getXmppUserName()) : config.getXmppUserName(),
                    config.getXmppPassword(), resource);
        } catch (XMPPException e) {
            Log.e(TAG, "loginXmpp failed", e);
            // The half-open connection is closed before the failure is reported, so no socket is
            // left behind.
            newConnection.disconnect();
            // A certificate failure anywhere in the cause chain is reported as unauthorised; every
            // other failure as a plain failure.
            if (isCertificateError(e)) {
                listener.onXMPPConnectionUnauthorised();
            } else {
                listener.onXMPPConnectionFailed();
            }
            return;
        }
        // Chats of an earlier session are forgotten before the new connection becomes current.
        activeChats.clear();
        closedChats.clear();
        // Set before setUpConnection, whose connection callbacks compare their own connection
        // against this field.
        connection = newConnection;
        setUpConnection(newConnection);
        // The listener hears of the connection before the session data is read; that data arrives
        // later from the thread below.
        listener.onXMPPConnected();

        // The address book and vCard reads block on the server, so they run off the caller's
        // thread.
        new Thread("xmppSessionSetup") {
            @Override
            public void run() {
                loadSessionData();
            }
        }.start();
    }

    private static boolean isCertificateError(Throwable e) {
        // Walks the chain, following an XMPPException's wrapped throwable first and otherwise the
        // standard cause, until a CertificateException is found or the chain ends.
        while (e != null) {
            if (e instanceof CertificateException) {
                return true;
            }
            e = e instanceof XMPPException && ((XMPPException) e).getWrappedThrowable() != null
                    ? ((XMPPException) e).getWrappedThrowable() : e.getCause();
        }
        return false;
    }

    private void setUpConnection(final XMPPConnection xmppConnection) {
        xmppConnection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
                // Events of a replaced connection are ignored, so an old session closing never
                // reports the current one as down.
                if (xmppConnection == connection) {
                    connectionListener.onXMPPDisconnected();
                }
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.e(TAG, "connection lost", e);
                if (xmppConnection == connection) {
                    connectionListener.onXMPPConnectionLost();
                }
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
                connectionListener.onXMPPReconnected();
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });

        // Records every chat, local or remote, under the participant's lowercased bare JID for
        // getActiveChat; a later chat with the same buddy replaces the earlier one.
        xmppConnection.getChatManager().addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                activeChats.put(StringUtils.parseBareAddress(chat.getParticipant()).toLowerCase(), chat);
            }
        });
        // Added for each connection, because each connection has its own ChatManager.
        xmppConnection.getChatManager().addChatListener(XMPPChatManagerUIListener.getInstance());

        Roster roster = xmppConnection.getRoster();
        // Manual mode stops Smack from answering subscribe requests itself and leaves them to
        // onSubscriptionPresence.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The contacts are rebuilt from this connection's roster.
        app.getXmppContactManager().setRoster(roster);

        xmppConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // The type filter makes the cast hold; every presence comes here, but
                // onSubscriptionPresence acts only on subscribe and unsubscribe.
                onSubscriptionPresence((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));

        xmppConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // A mediated invitation carries the muc#user extension and reaches the invitation
                // listener below; skipping it here keeps the user from being asked twice.
                if (packet.getExtension("x", "http://jabber.org/protocol/muc#user") != null) {
                    return; // an invitation through the room, which the invitation listener below has
                }
                GroupChatInvitation invitation = (GroupChatInvitation) packet.getExtension(
                        GroupChatInvitation.ELEMENT_NAME, GroupChatInvitation.NAMESPACE);
                // The inviter is the sender's bare JID, with the roster name when the sender is a
                // buddy; this form carries no password.
                String inviter = StringUtils.parseBareAddress(packet.getFrom());
                XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(inviter);
                onGroupChatInvitationReceived(invitation.getRoomAddress(), inviter,
                        contact != null ? contact.getDisplayName() : null, "");
            }
        }, new PacketExtensionFilter(GroupChatInvitation.ELEMENT_NAME, GroupChatInvitation.NAMESPACE));

        MultiUserChat.addInvitationListener(xmppConnection, new InvitationListener() {
            @Override
            public void invitationReceived(org.jivesoftware.smack.Connection conn, String room, String inviter,
                    String reason, String password, Message message) {
                // Mediated invitations give no display name; the room password, if any, is passed
                // on.
                onGroupChatInvitationReceived(room, StringUtils.parseBareAddress(inviter), null, password);
            }
        });

        xmppConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                GuestIQ iq = (GuestIQ) packet;
                // Only SET requests come from guests; GET and RESULT IQs, such as the answers
                // requestGuestLink waits for, are ignored here.
                if (iq.getType() == IQ.Type.SET) {
                    onGuestClientRequestReceived(iq);
                }
            }
        }, new PacketTypeFilter(GuestIQ.class));

        // A null filter lets every stanza through; the flag is checked per stanza, so
        // updatePacketLogging takes effect at once.
        xmppConnection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packetLogging) {
                    Log.d(TAG, "RCV " + packet.toXML());
                }
            }
        }, null);
        // The interceptor sees each outgoing stanza before it is sent.
        xmppConnection.addPacketInterceptor(new PacketInterceptor() {
            @Override
            public void interceptPacket(Packet packet) {
                if (packetLogging) {
                    Log.d(TAG, "SND " + packet.toXML());
                }
            }
        }, null);
    }

    /**
     * After login: the address book, the own vCard with the avatar and the My Room, the buddies'
     * vCards.
     */
    private void loadSessionData() {
        // The session may have ended before this thread ran.
        XMPPConnection xmppConnection = connection;
        if (xmppConnection == null) {
            return;
        }
        XMPPContactManager contactManager = app.getXmppContactManager();
        // Any failure is only logged, so the rest of the setup still runs.
        try {
            Addressbook stored = (Addressbook) new PrivateDataManager(xmppConnection)
                    .getPrivateData(Addressbook.ELEMENT_NAME, Addressbook.NAMESPACE);
            contactManager.onAddressBookLoaded(stored);
        } catch (Exception e) {
            Log.e(TAG, "address book not read", e);
        }

        try {
            Collection<String> services = MultiUserChat.getServiceNames(xmppConnection);
            // The first service discovered is used; an empty answer leaves null and the fallback
            // of getMucService.
            mucService = services.isEmpty() ? null : services.iterator().next();
        } catch (XMPPException e) {
            Log.e(TAG, "no room service found", e);
        }
        // A blocking read: null when it fails, an empty card when none is stored yet.
        VCard ownVCard = loadVCard(null);
        if (ownVCard != null && ownVCard.getAvatar() != null) {
            app.getOwnAvatarManager().setOwnAvatar(ownVCard.getAvatar());
        }
        String roomId = ownVCard != null ? ownVCard.getField(XMPPContact.VCARD_MYROOM_ID) : null;
        // With no published room, the default is the user part at the room service; user alice
        // with nothing discovered gives alice@conference. followed by the XMPP domain.
        if (TextUtils.isEmpty(roomId)) {
            roomId = StringUtils.parseName(xmppConnection.getUser()) + "@" + getMucService();
        }
        // The bridge number and type come from the vCard fields; without a vCard the bridge data
        // is empty.
        RoomBridgeData publishedRoomData = ownVCard != null
                ? createRoomBridgeData(ownVCard.getField(XMPPContact.VCARD_MYROOM_CALL_ID),
                        ownVCard.getField(XMPPContact.VCARD_MYROOM_TYPE))
                : new RoomBridgeData();
        app.getMyRoomDataManager().populateMyRoomData(roomId, publishedRoomData);
        String ownRoomId = MockMSRPChatManager.getInstance().getOwnRoomId();
        // The vCard is republished only when there is no vCard or its room differs from the own
        // room; the own room id goes as both the room and the value.
        if (!TextUtils.isEmpty(ownRoomId) && (ownVCard == null
                || !ownRoomId.equals(ownVCard.getField(XMPPContact.VCARD_MYROOM_ID)))) {
            updateOwnMyRoomId(ownRoomId, ownRoomId);
        }
        // Called whether or not the vCard was changed.
        MockMSRPChatManager.getInstance().onOwnRoomIdRetrieved();

        // The buddies' vCards come last, after the own data, because they are one blocking read
        // per buddy.
        contactManager.loadVCards();
    }

    private String getMucService() {
        // Falls back to conference. plus the configured domain while discovery hasn't run or found
        // nothing.
        return mucService != null ? mucService : "conference." + app.getUCConfiguration().getXmppDomain();
    }

    /**
     * Ends the session; the listener hears onXMPPDisconnected.
     */
    public void closeXmpp() {
        XMPPConnection xmppConnection = connection;
        if (xmppConnection != null && xmppConnection.isConnected()) {
            // Sends an unavailable presence as it closes; the connectionClosed callback then
            // reports onXMPPDisconnected. The connection field stays set until clearCredentials.
            xmppConnection.disconnect(new Presence(Presence.Type.unavailable));
        }
    }

    /**
     * Forgets the ended session.
     */
    public void clearCredentials() {
        // After this, every method that copies connection sees null and does nothing.
        connection = null;
        activeChats.clear();
        closedChats.clear();
        pendingGuests.clear();
    }

    public boolean isConnected() {
        XMPPConnection xmppConnection = connection;
        // Requires authentication as well as a connected socket, so a connection that is up but
        // not logged in counts as disconnected.
        return xmppConnection != null && xmppConnection.isConnected() && xmppConnection.isAuthenticated();
    }

    /**
     * @return the user's full JID in this session, or null
     */
    public String getOwnFullJid() {
        XMPPConnection xmppConnection = connection;
        return xmppConnection != null ? xmppConnection.getUser() : null;
    }

    /**
     * Logs every stanza sent and received while on.
     */
    public void updatePacketLogging(boolean enabled) {
        packetLogging = enabled;
    }

    public void sendPresence(Presence presence) {
        XMPPConnection xmppConnection = connection;
        if (xmppConnection != null && xmppConnection.isConnected()) {
            // Without a live connection the presence is dropped without notice.
            xmppConnection.sendPacket(presence);
        }
    }

    public void setChatManagementListener(ChatManagementListener listener) {
        chatManagementListener = listener;
    }

    public void removeChatManagementListener(ChatManagementListener listener) {
        // Only the current listener can remove itself, so a late call from an old screen leaves a
        // newer listener in place.
        if (chatManagementListener == listener) {
            chatManagementListener = null;
        }
    }

    public ChatManagementListener getChatManagementListener() {
        return chatManagementListener;
    }

    /**
     * @return the Smack chat with the buddy, begun now if there is none
     */
    public Chat getActiveChat(String bareJid) {
        // Any form of the JID gives the same key, e.g. Bob@Host/phone gives bob@host.
        String key = StringUtils.parseBareAddress(bareJid).toLowerCase();
        Chat chat = activeChats.get(key);
        XMPPConnection xmppConnection = connection;
        if (chat == null && xmppConnection != null) {
            // createChat fires the chat listeners of setUpConnection, which put the new chat into
            // activeChats; with no connection the result is null.
            chat = xmppConnection.getChatManager().createChat(key, null);
        }
        return chat;
    }

    public boolean isClosedChat(Chat chat) {
        return closedChats.contains(chat);
    }

    public void closeChat(Chat chat) {
        // Only marks the chat; the Smack chat and its listeners stay in place.
        closedChats.add(chat);
    }

    /**
     * The chat is open again.
     *
     * @param initiate true to show it to the user
     */
    public void notifyNewChat(Chat chat, boolean initiate) {
        // The mark is removed whether or not initiate is set.
        closedChats.remove(chat);
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(chat.getParticipant());
        // The chat is shown only when a chat bean exists for the participant and a listener is
        // set.
        if (initiate && chatBean != null && chatManagementListener != null) {
            chatManagementListener.initiateChat(chatBean);
        }
    }

    public void unregisterChatListener(XMPPChatManagerUIListener listener) {
        XMPPConnection xmppConnection = connection;
        if (xmppConnection != null) {
            xmppConnection.getChatManager().removeChatListener(listener);
        }
    }

    public INotificationListener getTypingNotificationListener() {
        return typingNotificationListener;
    }

    public void setTypingNotificationListener(INotificationListener listener) {
        typingNotificationListener = listener;
    }

    /**
     * Makes a room, joins it and invites the buddies; the listener hears onGroupChatCreated.
     *
     * @param name the room's name, or "" for an ad hoc room with a made-up name
     */
    public void createGroupChat(final String name, final ArrayList<String> jids) {
        new Thread("createGroupChat") {
            @Override
            public void run() {
                // An ad hoc room is named chat- followed by ten random characters, lowercased.
                String roomName = TextUtils.isEmpty(name) ? "chat-" + StringUtils.randomString(10).toLowerCase() : name;
                // create true also submits an instant-room configuration after joining.
                XmppRoom room = joinRoom(roomName + "@" + getMucService(), true);
                if (room != null) {
                    GroupChatBean chatBean = MockMSRPChatManager.getInstance().createGroupChatBean(room);
                    // Invitations go out only after the join succeeded.
                    com.belrito.android.common.activity.MainActivity.inviteParticipantsToGroupChat(jids, chatBean);
                }
            }
        }.start();
    }

    /**
     * Joins the room; the listener hears onGroupChatCreated, or onGroupChatJoinFailed.
     */
    public void joinGroupChat(final String roomJid) {
        new Thread("joinGroupChat") {
            @Override
            public void run() {
                joinRoom(roomJid, false);
            }
        }.start();
    }

    public void joinOwnRoom() {
        String ownRoomId = MockMSRPChatManager.getInstance().getOwnRoomId();
        if (!TextUtils.isEmpty(ownRoomId)) {
            joinGroupChat(ownRoomId);
        }
    }

    private XmppRoom joinRoom(String roomJid, boolean create) {
        XMPPConnection xmppConnection = connection;
        // The listener is copied once, so every callback below goes to the same one.
        ChatManagementListener listener = chatManagementListener;
        if (xmppConnection == null) {
            if (listener != null) {
                // No session reports false, as does every failure other than the two error codes
                // below.
                listener.onGroupChatJoinFailed(false);
            }
            return null;
        }
        // Room JIDs are lowercased here; other room lookups compare without case.
        MultiUserChat muc = new MultiUserChat(xmppConnection, roomJid.toLowerCase());
        XmppRoom room;
        try {
            // The nickname is the user part of the own JID, which onRoomMessage compares to pick
            // out the user's own messages.
            muc.join(StringUtils.parseName(xmppConnection.getUser()));
            if (create) {
                // an instant room: the server's default configuration
                muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            }
            // A disco info read; its persistent and members-only flags go into the room.
            RoomInfo info = MultiUserChat.getRoomInfo(xmppConnection, muc.getRoom());
            room = new XmppRoom(muc, getRoomData(roomJid), info.isPersistent(), info.isMembersOnly());
        } catch (XMPPException e) {
            Log.e(TAG, "joining " + roomJid + " failed", e);
            XMPPError error = e.getXMPPError();
            if (listener != null) {
                // In XEP-0045 the codes 403 and 407 mean banned and members-only; the listener
                // gets true only for those.
                listener.onGroupChatJoinFailed(error != null && (error.getCode() == 403 || error.getCode() == 407));
            }
            return null;
        }
        // Listeners are added only once the join succeeded and the room object exists.
        addRoomListeners(room);
        if (listener != null) {
            listener.onGroupChatCreated(room);
        }
        return room;
    }

    /**
     * @return the conference bridge of the own My Room or of the buddy's whose room it is
     */
    private RoomBridgeData getRoomData(String roomJid) {
        // The own room uses the bridge data MockMSRPChatManager keeps; a null own room id never
        // matches.
        if (roomJid.equalsIgnoreCase(MockMSRPChatManager.getInstance().getOwnRoomId())) {
            return MockMSRPChatManager.getInstance().getMyRoomInfoData();
        }
        XMPPContact owner = app.getXmppContactManager().getContactForRoom(roomJid);
        // A buddy's room uses the number its vCard publishes; a room of nobody known gets empty
        // data.
        if (owner != null && owner.getvCard() != null) {
            return createRoomBridgeData(owner.getvCard().getCallId(), owner.getvCard().getRoomType());
        }
        return new RoomBridgeData();
    }

    /**
     * @param callId a vCard's number;room id[;pin]
     */
    private static RoomBridgeData createRoomBridgeData(String callId, String confType) {
        RoomBridgeData data = new RoomBridgeData();
        if (!TextUtils.isEmpty(callId)) {
            // For example 100;200;300 gives number 100, room id 200 and pin 300, and a string
            // without ';' sets only the number.
            String[] parts = callId.split(";");
            data.setNumber(parts[0]);
            if (parts.length > 1) {
                data.setRoomId(parts[1]);
            }
            if (parts.length > 2) {
                data.setPin(parts[2]);
            }
            // The type and the vCard number are set only when there is a call id; an empty call id
            // leaves the data blank.
            data.setConfType(confType == null ? "" : confType);
            data.generateVCardNumber();
        }
        return data;
    }

    private void addRoomListeners(final XmppRoom room) {
        room.getChat().addMessageListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Every room message goes to onRoomMessage, which stores it.
                onRoomMessage(room, (Message) packet);
            }
        });
        room.getChat().addParticipantListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Occupant presence changes only refresh the chat list.
                MockMSRPChatManager.getInstance().notifyChatChanged();
            }
        });
        room.getChat().addUserStatusListener(new DefaultUserStatusListener() {
            @Override
            public void kicked(String actor, String reason) {
                // Kicks and bans both dismiss the chat; every other status change keeps the
                // default of doing nothing.
                onRoomDismissed(room);
            }

            @Override
            public void banned(String actor, String reason) {
                onRoomDismissed(room);
            }
        });
    }

    private void onRoomDismissed(XmppRoom room) {
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(room.getRoomJid());
        // Only a group chat bean is dismissed; a room without one is ignored.
        if (chatBean instanceof GroupChatBean && chatManagementListener != null) {
            chatManagementListener.onGroupChatDismissed((GroupChatBean) chatBean);
        }
    }

    /**
     * Stores a room message. Messages sent here come back from the room and are stored then;
     * the room's history, sent on joining, is stored as read.
     */
    private void onRoomMessage(XmppRoom room, Message message) {
        String body = message.getBody();
        // Bodiless messages such as subject changes are skipped, and so are ids already stored,
        // which keeps the joining history from being stored twice on a rejoin.
        if (TextUtils.isEmpty(body) || hasMessageByID(message.getPacketID())) {
            return;
        }
        MultiUserChat muc = room.getChat();
        // The resource of a room JID is the sender's nickname in the room.
        String nickname = StringUtils.parseResource(message.getFrom());
        Occupant occupant = muc.getOccupant(message.getFrom());
        // The real bare JID is stored when the room shows it to this user; otherwise the nickname
        // stands as the sender.
        String sender = occupant != null && !TextUtils.isEmpty(occupant.getJid())
                ? StringUtils.parseBareAddress(occupant.getJid()) : nickname;
        // The room echoes the user's own messages back, and the nickname is what tells them apart.
        boolean incoming = !nickname.equals(muc.getNickname());
        DelayInfo delay = (DelayInfo) message.getExtension("delay", "urn:xmpp:delay");
        // Only history sent on joining carries an XEP-0203 delay, so live messages have a null
        // stamp here.
        Date stamp = delay != null ? delay.getStamp() : null;

        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        ChatBean chatBean = chatManager.findChatByXmppUri(room.getRoomJid());
        // Read when it is the user's own message, when it is history, or when a chat bean exists
        // that isn't isDifferentChat and the app has focus; a live message from another occupant
        // with the app in the background counts as unread.
        boolean isRead = !incoming || stamp != null
                || (chatBean != null && !chatBean.isDifferentChat() && app.hasFocus());
        DBMessage dbMessage = chatManager.addRoomRecord(room.getRoomJid(), sender, incoming, body,
                message.getPacketID(), stamp, DBMessage.SYSTEM_TYPE_NONE, isRead);
        if (chatBean != null) {
            chatBean.setLastMessage(dbMessage);
            if (!isRead) {
                // Unread messages flag the chat and raise a notification.
                chatBean.setHaveNewMessage();
                app.getAppNotificationManager().showXMPPMessageNotification(chatBean);
            }
        }
        // The chat list is refreshed for every stored message, with or without a chat bean.
        chatManager.notifyChatChanged();
    }

    public void declineGroupChat(String room, String inviterJid) {
        XMPPConnection xmppConnection = connection;
        if (xmppConnection != null) {
            // Without a connection the decline is dropped.
            MultiUserChat.decline(xmppConnection, room, inviterJid, null);
        }
    }

    /**
     * An invitation to a room, over XMPP or by push: the user is asked, unless the room is joined
     * already.
     */
    public void onGroupChatInvitationReceived(String roomJid, String inviterJid, String inviterName,
            String password) {
        Log.d(TAG, "invitation to " + roomJid + " from " + inviterJid);
        // A room already joined is not asked about again.
        if (MockMSRPChatManager.getInstance().isJoinedGroupChat(
                MockMSRPChatManager.getInstance().findChatByXmppUri(roomJid))) {
            return;
        }
        // The background event manager asks the user; inviterName may be null and the password
        // empty.
        app.getBackgroundEventManager().createRoomInviteRequest(inviterJid, inviterName, roomJid, password);
    }

    private void onSubscriptionPresence(Presence presence) {
        String from = StringUtils.parseBareAddress(presence.getFrom());
        // Only subscribe and unsubscribe are handled; every other presence type is left to the
        // roster.
        if (presence.getType() == Presence.Type.subscribe) {
            if (app.getUCConfiguration().isAutoSubscribeEnabled()) {
                // With auto-subscribe the request is accepted at once and the buddy is asked back.
                sendSubscribeAccepted(from);
            } else {
                XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(from);
                // Otherwise the user is asked, with the buddy's name when the sender is on the
                // roster.
                app.getBackgroundEventManager().createSubscribtionRequest(from,
                        contact != null ? contact.getDisplayName() : null);
            }
        } else if (presence.getType() == Presence.Type.unsubscribe) {
            // An unsubscribe is passed on as handled for that sender.
            app.getBackgroundEventManager().createSubscribtionHandledRequest(from);
        }
    }

    private void sendPresence(Presence.Type type, String jid) {
        Presence presence = new Presence(type);
        presence.setTo(jid);
        // Goes through sendPresence, so nothing is sent without a live connection.
        sendPresence(presence);
    }

    /**
     * Asks the buddy for its presence, adding it to the roster first when it isn't there.
     */
    public void sendSubscribe(final String jid) {
        final XMPPConnection xmppConnection = connection;
        if (xmppConnection == null) {
            return;
        }
        // An existing roster entry only needs the subscribe presence.
        if (xmppConnection.getRoster().getEntry(jid) != null) {
            sendPresence(Presence.Type.subscribe, jid);
            return;
        }
        new Thread("sendSubscribe") {
            @Override
            public void run() {
                try {
                    // createEntry blocks for the roster answer, so it runs on a thread; Smack then
                    // sends the subscribe request itself.
                    xmppConnection.getRoster().createEntry(jid, null, null);
                } catch (XMPPException e) {
                    Log.e(TAG, "sendSubscribe", e);
                }
            }
        }.start();
    }

    public void sendUnSubscribe(String jid) {
        sendPresence(Presence.Type.unsubscribe, jid);
    }

    /**
     * Lets the buddy see the user's presence, and asks for the buddy's in turn.
     */
    public void sendSubscribeAccepted(String jid) {
        sendPresence(Presence.Type.subscribed, jid);
        XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(jid);
        // Asks back unless already subscribed or asked; a sender off the roster is always asked.
        if (contact == null || contact.canSubscribe()) {
            sendSubscribe(jid);
        }
    }

    public void sendSubscribeRejected(String jid) {
        sendPresence(Presence.Type.unsubscribed, jid);
    }

    /**
     * Adds the address book contact to the roster, which asks for the buddy's presence.
     */
    public void addEntryFromAddressbook(final XMPPContact contact) {
        final XMPPConnection xmppConnection = connection;
        if (xmppConnection == null) {
            return;
        }
        new Thread("addEntryFromAddressbook") {
            @Override
            public void run() {
                try {
                    // The display name becomes the roster name; Smack sends the subscribe request
                    // after adding the entry.
                    xmppConnection.getRoster().createEntry(contact.getUri(), contact.getDisplayName(), null);
                } catch (XMPPException e) {
                    Log.e(TAG, "addEntryFromAddressbook", e);
                }
            }
        }.start();
    }

    /**
     * Stores the address book. A JID of the contact that isn't on the roster yet is added to it,
     * which asks that buddy for its presence.
     */
    public void editExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        for (String jid : contact.getJidList()) {
            // Each JID not yet a buddy is added to the roster, one thread per JID.
            if (app.getXmppContactManager().findContactByXmppUri(jid) == null) {
                addEntryFromAddressbook(new XMPPContact(jid, contact.getDisplayName()));
            }
        }
        // The whole address book is stored, not just this contact.
        storePrivateData(addressbook);
    }

    public void removeExtendedContact(ExtendedContact contact, Addressbook addressbook) {
        storePrivateData(addressbook);
    }

    public void editGroup(Group group, Addressbook addressbook) {
        storePrivateData(addressbook);
    }

    public void removeGroup(Group group, Addressbook addressbook) {
        storePrivateData(addressbook);
        // Only group removal also notifies the data listeners.
        app.getXmppContactManager().notifyContactDataChanged();
    }

    public void setCallBridgePrivateStorageData(MyRoomCallBridge bridge) {
        storePrivateData(bridge);
    }

    /**
     * Reads the My Room bridge; the listener gets it, or an empty one, on another thread.
     */
    public void getCallBridgePrivateStorageData(final MyRoomCallBridgeChangeListener listener) {
        new Thread("getCallBridge") {
            @Override
            public void run() {
                // Null when there is no connection or the read fails; the listener then gets an
                // empty bridge, never null.
                MyRoomCallBridge bridge = null;
                XMPPConnection xmppConnection = connection;
                if (xmppConnection != null) {
                    try {
                        bridge = (MyRoomCallBridge) new PrivateDataManager(xmppConnection)
                                .getPrivateData(MyRoomCallBridge.ELEMENT_NAME, MyRoomCallBridge.NAMESPACE);
                    } catch (XMPPException e) {
                        Log.e(TAG, "getCallBridgePrivateStorageData", e);
                    }
                }
                // The listener is called on this background thread.
                listener.onMyRoomCallBridgeChanged(bridge != null ? bridge : new MyRoomCallBridge());
            }
        }.start();
    }

    private void storePrivateData(final org.jivesoftware.smackx.packet.PrivateData data) {
        // An address book that canUploadAddressBook refuses is never sent; other private data
        // always is.
        if (data instanceof Addressbook && !((Addressbook) data).canUploadAddressBook()) {
            return;
        }
        new Thread("storePrivateData") {
            @Override
            public void run() {
                // The connection is read when the thread runs, so data queued just before logout
                // is dropped.
                XMPPConnection xmppConnection = connection;
                if (xmppConnection != null) {
                    try {
                        new PrivateDataManager(xmppConnection).setPrivateData(data);
                    } catch (XMPPException e) {
                        Log.e(TAG, "storing " + data.getElementName() + " failed", e);
                    }
                }
            }
        }.start();
    }

    /**
     * @param jid the buddy's JID, or null for the user's own vCard
     * @return the vCard, or null when it can't be read
     */
    public VCard loadVCard(String jid) {
        XMPPConnection xmppConnection = connection;
        if (xmppConnection == null) {
            return null;
        }
        // A new VCard each time; a 404 answer leaves it empty but it is still returned.
        VCard vCard = new VCard();
        try {
            if (jid == null) {
                vCard.load(xmppConnection);
            } else {
                vCard.load(xmppConnection, jid);
            }
        } catch (XMPPException e) {
            XMPPError error = e.getXMPPError();
            // No vCard stored yet is an empty one.
            if (error == null || error.getCode() != 404) {
                Log.e(TAG, "loadVCard " + jid, e);
                return null;
            }
        }
        return vCard;
    }

    /**
     * One edit of the own vCard, applied between reading it and saving it.
     */
    private interface VCardChange {
        void apply(VCard vCard);
    }

    /**
     * A read-modify-write on its own thread: the current card is read first so that saving keeps
     * every field the change leaves alone, and a card that can't be read is never saved, so a
     * failed read can't overwrite the stored card with a blank one.
     */
    private void updateOwnVCard(final VCardChange change) {
        new Thread("updateOwnVCard") {
            @Override
            public void run() {
                VCard vCard = loadVCard(null);
                XMPPConnection xmppConnection = connection;
                if (vCard != null && xmppConnection != null) {
                    change.apply(vCard);
                    try {
                        vCard.save(xmppConnection);
                    } catch (XMPPException e) {
                        Log.e(TAG, "updateOwnVCard", e);
                    }
                }
            }
        }.start();
    }

    /**
     * Publishes the avatar in the user's vCard.
     *
     * @param avatarBase64 the PNG image in Base64, or "" to take the avatar out
     */
    public void updateOwnAvatar(final String avatarBase64) {
        updateOwnVCard(new VCardChange() {
            @Override
            public void apply(VCard vCard) {
                if (TextUtils.isEmpty(avatarBase64)) {
                    // The cast picks the byte array overload of setAvatar for null.
                    vCard.setAvatar((byte[]) null);
                } else {
                    // The image type is always image/png, whatever the bytes are.
                    vCard.setAvatar(Base64.decode(avatarBase64, Base64.DEFAULT), "image/png");
                }
            }
        });
    }

    /**
     * Publishes the My Room in the user's vCard, for the buddies to join.
     *
     * @param roomId the own room
     * @param value the room JID to publish, or "" to take the room out
     */
    public void updateOwnMyRoomId(final String roomId, final String value) {
        // roomId only goes to the log; value is what gets written.
        Log.d(TAG, "updateOwnMyRoomId " + roomId + " -> '" + value + "'");
        updateOwnVCard(new VCardChange() {
            @Override
            public void apply(VCard vCard) {
                vCard.setField(XMPPContact.VCARD_MYROOM_ID, value);
            }
        });
    }

    /**
     * Publishes the number to call the My Room on, when it changed.
     */
    public void updateOwnMyRoomNumber(RoomBridgeData oldData, final RoomBridgeData newData) {
        // RoomBridgeData.equals decides; unchanged data is not republished.
        if (newData.equals(oldData)) {
            return;
        }
        updateOwnVCard(new VCardChange() {
            @Override
            public void apply(VCard vCard) {
                // The number and the type are written in one save.
                vCard.setField(XMPPContact.VCARD_MYROOM_CALL_ID, newData.getVCardNumber());
                vCard.setField(XMPPContact.VCARD_MYROOM_TYPE, newData.getConfType());
            }
        });
    }

    public List<GuestIQ> getRoomPendingGuestClients() {
        // The list itself, so answers made later show through in it.
        return pendingGuests;
    }

    private void onGuestClientRequestReceived(GuestIQ iq) {
        // Requests over XMPP and by push join one list; a repeated request adds a second entry.
        pendingGuests.add(iq);
        // The notification shows this request and the count; true marks it as new.
        app.getAppNotificationManager().showPendingGuestNotification(iq, pendingGuests.size(), true);
        if (chatManagementListener != null) {
            chatManagementListener.onGuestClientRequestReceived(iq);
        }
    }

    /**
     * A guest's request that came by push while XMPP was down.
     */
    public void onGuestClientRequestPNReceived(GuestIQ iq) {
        onGuestClientRequestReceived(iq);
    }

    public void acceptRoomGuestClientRequest(GuestIQ iq) {
        // An empty result IQ to the request means accepted.
        answerGuestClientRequest(iq, IQ.createResultIQ(iq));
    }

    public void rejectRoomGuestClientRequest(GuestIQ iq) {
        // A not-allowed error answer means rejected.
        answerGuestClientRequest(iq, IQ.createErrorResponse(iq, new XMPPError(XMPPError.Condition.not_allowed)));
    }

    private void answerGuestClientRequest(GuestIQ iq, IQ answer) {
        // Every pending request with the same sender and room goes, so repeats are answered
        // together; the copy-on-write list allows removing while iterating.
        for (GuestIQ pending : pendingGuests) {
            if (TextUtils.equals(pending.getFrom(), iq.getFrom())
                    && TextUtils.equals(pending.getRoomID(), iq.getRoomID())) {
                pendingGuests.remove(pending);
            }
        }
        // Without a live connection the answer is not sent, though the requests are still removed.
        sendPacket(answer);
        if (pendingGuests.isEmpty()) {
            app.getAppNotificationManager().cancelPendingGuestNotification();
        } else {
            // Otherwise the notification moves to the oldest remaining request, with false because
            // it isn't new.
            app.getAppNotificationManager().showPendingGuestNotification(pendingGuests.get(0), pendingGuests.size(),
                    false);
        }
    }

    private void sendPacket(Packet packet) {
        XMPPConnection xmppConnection = connection;
        if (xmppConnection != null && xmppConnection.isConnected()) {
            xmppConnection.sendPacket(packet);
        }
    }

    /**
     * Asks the guest client service for the room's guest link; the listener hears
     * onRoomsGuestLinkDataRetrieved, with a null link when there is none.
     *
     * @param action what the user does with the link (see GuestClientUtils)
     */
    public void getRoomGuestClientLinkData(final String roomJid, final int action) {
        new Thread("getGuestLink") {
            @Override
            public void run() {
                // Blocks for up to the reply timeout; null on a timeout, an error or no session.
                GuestIQ answer = requestGuestLink(roomJid, GuestIQ.ACTION_LINK, IQ.Type.GET);
                // The listener is read after the wait, so whichever one is set then gets the
                // answer.
                ChatManagementListener listener = chatManagementListener;
                if (listener != null) {
                    // The configured user name, the room and the action go back along with the
                    // link.
                    listener.onRoomsGuestLinkDataRetrieved(answer != null ? answer.getLink() : null,
                            app.getUCConfiguration().getXmppUserName(), roomJid, action);
                }
            }
        }.start();
    }

    /**
     * Asks the guest client service for a new guest link; the old one stops working.
     */
    public void resetRoomGuestClientLinkData(final String roomJid) {
        new Thread("resetGuestLink") {
            @Override
            public void run() {
                // Only the reset is sent; its answer is not reported.
                requestGuestLink(roomJid, GuestIQ.ACTION_RESET, IQ.Type.SET);
            }
        }.start();
    }

    private GuestIQ requestGuestLink(String roomJid, String action, IQ.Type type) {
        XMPPConnection xmppConnection = connection;
        if (xmppConnection == null) {
            return null;
        }
        GuestIQ request = new GuestIQ();
        request.setType(type);
        // Addressed to the guest client domain of the configuration.
        request.setTo(app.getUCConfiguration().getGuestClientDomain());
        request.setRoomID(roomJid);
        request.setAction(action);
        // The collector is made before sending, so an answer can't arrive before it listens.
        PacketCollector collector = xmppConnection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        xmppConnection.sendPacket(request);
        Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelled after the wait, whatever came back, so it stops collecting.
        collector.cancel();
        // Only a GuestIQ of type RESULT counts; an error or any other packet with the same id
        // gives null.
        return answer instanceof GuestIQ && ((GuestIQ) answer).getType() == IQ.Type.RESULT ? (GuestIQ) answer : null;
    }

    /**
     * Opens the chat history database, whose password is made once and kept encrypted with the
     * application's key.
     */
    public synchronized void initDatabaseEncryption(String packageName) {
        // Opened once; later calls return at once.
        if (database != null) {
            return;
        }
        // SQLCipher needs its native libraries loaded before any database call.
        SQLiteDatabase.loadLibs(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String encrypted = prefs.getString(SHARED_PREF_ENCRYPTED_PASS, null);
        // decrypt is given the package name and the stored text; with nothing stored, the password
        // is null.
        String password = TextUtils.isEmpty(encrypted) ? null : CryptoUtils.decrypt(packageName, encrypted);
        if (TextUtils.isEmpty(password)) {
            // A random number of up to 130 bits written in base 32, about 26 characters, made only
            // when no usable password is found.
            password = new BigInteger(130, new SecureRandom()).toString(32);
            // commit writes synchronously, so the password is saved before the database is created
            // with it.
            prefs.edit().putString(SHARED_PREF_ENCRYPTED_PASS, CryptoUtils.encrypt(app, packageName, password)).commit();
        }
        // getWritableDatabase with the password runs onCreate on first use, otherwise it opens the
        // existing file with that password.
        database = new SQLiteOpenHelper(app, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A room's messages use the room JID as their session; msg_id is the stanza id
                // used for duplicate checks and read marks.
                db.execSQL("create table " + TABLE_MESSAGES + " (_id integer primary key autoincrement, "
                        + "session text not null, jid text, incoming integer, body text, msg_id text, "
                        + "stamp integer, system_type integer, delivery_status integer);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase(password);
    }

    private synchronized SQLiteDatabase getDatabase() {
        // Whatever calls first opens the database, with the app's own package name.
        if (database == null) {
            initDatabaseEncryption(app.getPackageName());
        }
        return database;
    }

    public void storeMessage(DBMessage message) {
        ContentValues values = new ContentValues();
        values.put("session", message.getSessionId());
        values.put("jid", message.getJid());
        values.put("incoming", message.isIncoming() ? 1 : 0);
        values.put("body", message.getBody());
        values.put("msg_id", message.getMsgId());
        // Stored as epoch milliseconds; the message must have a stamp.
        values.put("stamp", message.getStamp().getTime());
        values.put("system_type", message.getSystemType());
        values.put("delivery_status", message.getDeliveryStatus());
        getDatabase().insert(TABLE_MESSAGES, null, values);
    }

    /**
     * @return the chat's messages, oldest first
     */
    public List<DBMessage> getMessages(String sessionId) {
        ArrayList<DBMessage> messages = new ArrayList<DBMessage>();
        Cursor cursor = getDatabase().query(TABLE_MESSAGES,
                new String[]{"session", "jid", "incoming", "body", "msg_id", "stamp", "system_type", "delivery_status"},
                "session=?", new String[]{sessionId}, null, null, "stamp, _id");
        while (cursor.moveToNext()) {
            // Columns are read by their position in the projection above.
            messages.add(new DBMessage(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1,
                    cursor.getString(3), cursor.getString(4), new Date(cursor.getLong(5)), cursor.getInt(6),
                    cursor.getInt(7)));
        }
        cursor.close();
        return messages;
    }

    public boolean hasMessageByID(String msgId) {
        // A missing id never matches, so messages without one are always stored.
        if (TextUtils.isEmpty(msgId)) {
            return false;
        }
        Cursor cursor = getDatabase().query(TABLE_MESSAGES, new String[]{"_id"}, "msg_id=?", new String[]{msgId},
                null, null, null);
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public void clearHistory(String sessionId) {
        getDatabase().delete(TABLE_MESSAGES, "session=?", new String[]{sessionId});
    }

    public void deleteMessagesForRoom(String roomJid) {
        // Room messages use the room JID as their session.
        clearHistory(roomJid);
    }

    public void markMessagesAsRead(String sessionId, ArrayList<DBMessage> messages) {
        ContentValues values = new ContentValues();
        values.put("delivery_status", DBMessage.DELIVERY_STATUS_READ);
        for (DBMessage message : messages) {
            message.setDeliveryStatus(DBMessage.DELIVERY_STATUS_READ);
            // A message without an id is marked only in memory, since its row can't be found.
            if (message.getMsgId() != null) {
                getDatabase().update(TABLE_MESSAGES, values, "session=? and msg_id=?",
                        new String[]{sessionId, message.getMsgId()});
            }
        }
    }

    public void markRoomMessagesAsRead(String roomJid, ArrayList<DBMessage> messages) {
        markMessagesAsRead(roomJid, messages);
    }

    /**
     * @return the chat session of the message if it was unread, else null
     */
    public String markMessageAsRead(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return null;
        }
        // The session comes back only when the message isn't read yet.
        Cursor cursor = getDatabase().query(TABLE_MESSAGES, new String[]{"session"}, "msg_id=? and delivery_status<>?",
                new String[]{msgId, String.valueOf(DBMessage.DELIVERY_STATUS_READ)}, null, null, null);
        String sessionId = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (sessionId != null) {
            ContentValues values = new ContentValues();
            values.put("delivery_status", DBMessage.DELIVERY_STATUS_READ);
            // Marks every row with this id, in any session.
            getDatabase().update(TABLE_MESSAGES, values, "msg_id=?", new String[]{msgId});
        }
        return sessionId;
    }
}
