package com.belrito.android.common.chat;

import com.belrito.xmpp.android.database.DBMessage;

import java.util.Date;

/**
 * One chat of the chat list, modelled as a session: a 1:1 chat (SingleChatBean), whose session id
 * is the buddy's bare JID, or a room (GroupChatBean), whose session id is the room JID. Two beans
 * of the same session are equal.
 */
public abstract class ChatBean {

    public static final int CHAT_TYPE_SINGLE = 1;
    public static final int CHAT_TYPE_GROUP = 2;

    private final String sessionId;
    private final int chatType;
    private String lastMessage;
    private Date lastMessageTime;
    private int newMessageCount;
    private ScreenSharingInfo screenSharingInfo;
    private boolean activeSharing;

    protected ChatBean(String sessionId, int chatType) {
        this.sessionId = sessionId;
        this.chatType = chatType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getChatType() {
        return chatType;
    }

    public abstract String getTitle();

    public String getLastMessage() {
        return lastMessage;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessage(DBMessage message) {
        if (message != null) {
            lastMessage = message.getBody();
            lastMessageTime = message.getStamp();
        }
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void setHaveNewMessage() {
        newMessageCount++;
    }

    /**
     * Counts one new message as read.
     */
    public void setMessageRead() {
        if (newMessageCount > 0) {
            newMessageCount--;
        }
    }

    /**
     * @return true when this chat is not the one on screen
     */
    public boolean isDifferentChat() {
        return !equals(MockMSRPChatManager.getInstance().getCurrentChat());
    }

    /**
     * Puts a system notice, such as a screen sharing error code, into the chat's history.
     */
    public void addSystemMessage(String text) {
        MockMSRPChatManager.getInstance().addChatRecord(sessionId, true, text, null, true, new Date(),
                DBMessage.SYSTEM_TYPE_SHARE_ERROR, true);
    }

    /**
     * Takes the screen share described by a {@code <uss-share>} message; a message that names no
     * share leaves the chat without one.
     */
    public void setScreenSharingInfo(String ussXml) {
        screenSharingInfo = ScreenSharingInfo.parse(ussXml);
    }

    public boolean hasScreenSharingInfo() {
        return screenSharingInfo != null;
    }

    public ScreenSharingInfo getScreenSharingInfo() {
        return screenSharingInfo;
    }

    public void clearScreenSharingInfo() {
        screenSharingInfo = null;
    }

    public boolean hasActiveSharing() {
        return activeSharing;
    }

    public void setActiveSharing(boolean activeSharing) {
        this.activeSharing = activeSharing;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChatBean && sessionId.equalsIgnoreCase(((ChatBean) o).sessionId);
    }

    @Override
    public int hashCode() {
        return sessionId.toLowerCase().hashCode();
    }
}
