package com.belrito.android.common.chat;

import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.common.listener.UMSMessageSyncListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Singleton holding the open chats as sessions (the name comes from MSRP chat sessions, which XMPP
 * chats and rooms are modelled on here): the chat list, the chat on screen, the chats with unread
 * messages, the rooms to join again after a reconnect, and the user's My Room. The messages
 * themselves are kept in XmppManager's history.
 */
public class MockMSRPChatManager {

    private static final String TAG = Log.getTagClient(MockMSRPChatManager.class);

    private static MockMSRPChatManager instance;

    private final List<ChatBean> chatList = new CopyOnWriteArrayList<ChatBean>();
    private volatile ChatBean currentChat;
    private final Set<String> notificationUris = Collections.synchronizedSet(new HashSet<String>());
    private final List<OnChatBeanDataChangedEventListener> chatModificationListeners =
            new CopyOnWriteArrayList<OnChatBeanDataChangedEventListener>();
    private final List<OnRoomListRetrievedListener> roomListRetrievedListeners =
            new CopyOnWriteArrayList<OnRoomListRetrievedListener>();
    private final ArrayList<GroupChatBean> pendingChatBeans = new ArrayList<GroupChatBean>();
    private String ownRoomId = "";
    private RoomBridgeData myRoomInfoData = new RoomBridgeData();

    private MockMSRPChatManager() {
    }

    public static synchronized MockMSRPChatManager getInstance() {
        if (instance == null) {
            instance = new MockMSRPChatManager();
        }
        return instance;
    }

    private XmppManager getXmppManager() {
        return ClientCommonApplication.getInstance().getXmppManager();
    }

    /**
     * @return the chat whose session is the bare form of the JID, or null
     */
    public ChatBean findChatByXmppUri(String uri) {
        if (uri == null) {
            return null;
        }
        String sessionId = StringUtils.parseBareAddress(uri);
        for (ChatBean chat : chatList) {
            if (chat.getSessionId().equalsIgnoreCase(sessionId)) {
                return chat;
            }
        }
        return null;
    }

    public List<ChatBean> getChatListInstance() {
        return chatList;
    }

    public ChatBean getCurrentChat() {
        return currentChat;
    }

    public void setCurrentChat(ChatBean chat) {
        currentChat = chat;
    }

    /**
     * Adds a 1:1 chat for the buddy, or binds the Smack chat to the one already there.
     */
    public synchronized ChatBean createChatBean(XMPPContact contact, Chat chat) {
        ChatBean bean = findChatByXmppUri(contact.getUri());
        if (bean instanceof SingleChatBean) {
            if (chat != null) {
                ((SingleChatBean) bean).setChat(chat);
            }
        } else {
            bean = new SingleChatBean(contact, chat);
            chatList.add(bean);
            notifyChatChanged();
        }
        return bean;
    }

    /**
     * The chat with the buddy, opened (again) when needed: while connected it gets the buddy's
     * Smack chat.
     *
     * @param chat the Smack chat to use, or null for the buddy's current one
     */
    public ChatBean retrieveContactChat(XMPPContact contact, Chat chat) {
        ChatBean bean = findChatByXmppUri(contact.getUri());
        if (bean instanceof SingleChatBean && ((SingleChatBean) bean).getChat() != null) {
            return bean;
        }
        if (chat == null && ClientCommonApplication.getInstance().isXmppConnected()) {
            chat = getXmppManager().getActiveChat(contact.getUri());
        }
        if (chat != null) {
            getXmppManager().notifyNewChat(chat, false);
        }
        return createChatBean(contact, chat);
    }

    /**
     * Adds the room's chat, or gives the one already there the newly joined room.
     */
    public synchronized GroupChatBean createGroupChatBean(XmppRoom room) {
        ChatBean bean = findChatByXmppUri(room.getRoomJid());
        if (bean instanceof GroupChatBean) {
            ((GroupChatBean) bean).setXmppRoom(room);
            return (GroupChatBean) bean;
        }
        GroupChatBean groupChatBean = new GroupChatBean(room);
        chatList.add(groupChatBean);
        notifyChatChanged();
        return groupChatBean;
    }

    /**
     * Takes the chat off the chat list. A message that comes later in a closed 1:1 chat opens it
     * as a new chat.
     */
    public void closeChat(ChatBean chat) {
        if (chat == null) {
            return;
        }
        chatList.remove(chat);
        if (chat.equals(currentChat)) {
            currentChat = null;
        }
        removeNotificationUri(chat.getSessionId());
        if (chat instanceof SingleChatBean && ((SingleChatBean) chat).getChat() != null) {
            getXmppManager().closeChat(((SingleChatBean) chat).getChat());
        }
        notifyChatChanged();
    }

    public void closeContactChat(String jid) {
        closeChat(findChatByXmppUri(jid));
    }

    public void removeGroupChat(ChatBean chat) {
        synchronized (pendingChatBeans) {
            pendingChatBeans.remove(chat);
        }
        closeChat(chat);
    }

    /**
     * Drops every chat, for a new login or a logout.
     */
    public void clear() {
        chatList.clear();
        currentChat = null;
        notificationUris.clear();
        clearPendingChatBeans();
        notifyChatChanged();
    }

    /**
     * For a lost connection: the rooms are gone (the joined ones wait among the pending chats) and
     * the 1:1 chats lose their Smack chats.
     */
    public void clearChats() {
        for (ChatBean chat : chatList) {
            if (chat instanceof SingleChatBean) {
                ((SingleChatBean) chat).setChat(null);
            } else {
                chatList.remove(chat);
            }
        }
        notifyChatChanged();
    }

    public List<DBMessage> getChatHistory(ChatBean chat) {
        return getXmppManager().getMessages(chat.getSessionId());
    }

    public List<DBMessage> getChatRoomHistory(ChatBean chat) {
        return getXmppManager().getMessages(chat.getSessionId());
    }

    /**
     * Stores a message of a 1:1 chat and tells the listeners.
     *
     * @param jid the buddy's JID
     * @param isShare true for a screen sharing message; its system type says which
     * @param stamp the server's time of a delayed message, or null for now
     */
    public DBMessage addChatRecord(String jid, boolean incoming, String body, String msgId, boolean isShare,
            Date stamp, int systemType, boolean isRead) {
        DBMessage message = addChatRecordNoNotify(jid, incoming, body, msgId, isShare, stamp, systemType, isRead);
        notifyChatChanged();
        return message;
    }

    public DBMessage addChatRecordNoNotify(String jid, boolean incoming, String body, String msgId,
            boolean isShare, Date stamp, int systemType, boolean isRead) {
        String sessionId = StringUtils.parseBareAddress(jid);
        return addRoomRecord(sessionId, incoming ? sessionId : null, incoming, body, msgId, stamp, systemType,
                isRead);
    }

    /**
     * Stores a message of a room.
     *
     * @param senderJid the occupant who sent an incoming message
     */
    public DBMessage addRoomRecord(String roomJid, String senderJid, boolean incoming, String body, String msgId,
            Date stamp, int systemType, boolean isRead) {
        DBMessage message = new DBMessage(roomJid, senderJid, incoming, body, msgId, stamp == null ? new Date() : stamp,
                systemType, isRead ? DBMessage.DELIVERY_STATUS_READ : DBMessage.DELIVERY_STATUS_UNREAD);
        getXmppManager().storeMessage(message);
        return message;
    }

    public void addNotificationUri(String uri) {
        notificationUris.add(uri);
    }

    public void removeNotificationUri(String uri) {
        notificationUris.remove(uri);
    }

    public int getNotificationUrisSize() {
        return notificationUris.size();
    }

    public void notifyChatChanged() {
        for (OnChatBeanDataChangedEventListener listener : chatModificationListeners) {
            listener.onChatBeanDataChanged();
        }
    }

    /**
     * A message read on another device: it counts as read here too.
     */
    public void markMessageAsRead(String msgId) {
        String sessionId = getXmppManager().markMessageAsRead(msgId);
        ChatBean chat = findChatByXmppUri(sessionId);
        if (chat != null) {
            chat.setMessageRead();
            if (chat.getNewMessageCount() == 0) {
                removeNotificationUri(chat.getSessionId());
                ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(chat.getSessionId());
            }
            notifyChatChanged();
        }
    }

    /**
     * Every message was read on another device.
     */
    public void handleAllChatsAsReadPushNotification() {
        for (ChatBean chat : chatList) {
            while (chat.getNewMessageCount() > 0) {
                chat.setMessageRead();
            }
        }
        notificationUris.clear();
    }

    /**
     * The chat titles follow the name display settings, so the listeners draw them again.
     */
    public void checkContactDisplaySettingsChanged() {
        notifyChatChanged();
    }

    public void addChatModificationListener(OnChatBeanDataChangedEventListener listener) {
        if (!chatModificationListeners.contains(listener)) {
            chatModificationListeners.add(listener);
        }
    }

    public void removeChatModificationListener(OnChatBeanDataChangedEventListener listener) {
        chatModificationListeners.remove(listener);
    }

    public void addRoomListRetrievedListener(OnRoomListRetrievedListener listener) {
        if (!roomListRetrievedListeners.contains(listener)) {
            roomListRetrievedListeners.add(listener);
        }
    }

    public void removeRoomsListRetrievedListener(OnRoomListRetrievedListener listener) {
        roomListRetrievedListeners.remove(listener);
    }

    public boolean isJoinedGroupChat(ChatBean chat) {
        return chat instanceof GroupChatBean && ((GroupChatBean) chat).getXmppRoom().getChat().isJoined();
    }

    public void addPendingChatBean(GroupChatBean chat) {
        synchronized (pendingChatBeans) {
            if (!pendingChatBeans.contains(chat)) {
                pendingChatBeans.add(chat);
            }
        }
    }

    public void removePendingChatBean(GroupChatBean chat) {
        synchronized (pendingChatBeans) {
            pendingChatBeans.remove(chat);
        }
    }

    public ArrayList<GroupChatBean> getPendingChatBeans() {
        synchronized (pendingChatBeans) {
            return new ArrayList<GroupChatBean>(pendingChatBeans);
        }
    }

    /**
     * Keeps the joined rooms, to join them again when the connection is back.
     */
    public void storePendingChatBeans() {
        for (ChatBean chat : chatList) {
            if (isJoinedGroupChat(chat)) {
                addPendingChatBean((GroupChatBean) chat);
            }
        }
    }

    public void restorePendingChatBeans() {
        for (GroupChatBean chat : getPendingChatBeans()) {
            Log.d(TAG, "restorePendingChatBeans " + chat.getSessionId());
            getXmppManager().joinGroupChat(chat.getSessionId());
        }
    }

    public void clearPendingChatBeans() {
        synchronized (pendingChatBeans) {
            pendingChatBeans.clear();
        }
    }

    public String getOwnRoomId() {
        return ownRoomId;
    }

    public void setOwnRoomId(String ownRoomId) {
        this.ownRoomId = ownRoomId == null ? "" : ownRoomId.toLowerCase();
    }

    public boolean isOwnRoomJoined() {
        return ownRoomId.length() > 0 && isJoinedGroupChat(findChatByXmppUri(ownRoomId));
    }

    public RoomBridgeData getMyRoomInfoData() {
        return myRoomInfoData;
    }

    public void setMyRoomInfoData(RoomBridgeData myRoomInfoData) {
        this.myRoomInfoData = myRoomInfoData == null ? new RoomBridgeData() : myRoomInfoData;
    }

    public void onOwnRoomIdRetrieved() {
        for (OnRoomListRetrievedListener listener : roomListRetrievedListeners) {
            listener.onOwnRoomIdRetrieved();
        }
    }

    /**
     * The user left the own room.
     *
     * @param xmppUser the user's XMPP account
     */
    public void notifyOwnRoomLeft(String xmppUser) {
        Log.d(TAG, "notifyOwnRoomLeft " + xmppUser);
        ChatManagementListener listener = getXmppManager().getChatManagementListener();
        if (listener != null) {
            listener.onLeaveAllGroupChatRooms();
        }
    }

    public void notifyScreenSharingInfoReceived(ChatBean chat) {
        ChatManagementListener listener = getXmppManager().getChatManagementListener();
        if (listener != null) {
            listener.onScreenSharingInfoReceived(chat);
        }
    }

    public void notifyScreenSharingStopped(ChatBean chat) {
        chat.setActiveSharing(false);
        notifyChatChanged();
    }

    /**
     * The UMS message log would bring the history of chats held on other devices; this client keeps
     * the history it received itself and has nothing to sync.
     */
    public void getUMSMessageChangeLog() {
        Log.d(TAG, "getUMSMessageChangeLog: history is kept locally");
    }

    public void getUMSMessageChangeLog(UMSMessageSyncListener listener) {
        getUMSMessageChangeLog();
        listener.onMessageLogSynced();
    }
}
