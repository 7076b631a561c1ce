/*
 * Takes XMPP messages from Smack, handles them one at a time on a background thread, and turns
 * chat messages into stored chat records, typing events and notifications. processMessage queues
 * each message for onNewMessage. onNewMessage drops packet IDs the XmppManager already knows and
 * sends error messages to the group-chat rejoin logic. Chat messages with a body go to
 * handleMessage, which finds or creates the contact and chat bean. handleMessageDetails then
 * rewrites screen-sharing markup, stores the record and picks a notification.
 */
package com.belrito.android.xmpp;

import android.os.Handler;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.cellcom.cellapp.R;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DelayInfo;

public class XMPPMessageUIListener implements MessageListener 
{
    private final String TAG = Log.getTagClient(XMPPMessageUIListener.class);
    
    /**
     * The single instance, created by getInstance under objectMutex so that concurrent first
     * callers receive the same object.
     */
    private static XMPPMessageUIListener instance = null;
    private static Object objectMutex = new Object();
    private final ExecutorService messageExecutor = Executors.newSingleThreadExecutor();

    private XMPPMessageUIListener(){}
    
    public static XMPPMessageUIListener getInstance()
    {
        // Returns without locking once the instance exists; the check is repeated under the lock
        // because another thread may have created it in between.
        if(instance != null) return instance;
       
        synchronized( objectMutex )
        {
            if(instance != null) return instance;
            
            if(instance == null) 
            	instance = new XMPPMessageUIListener();
        }
        
        return instance;
    }
    
    @Override
	public void processMessage(final Chat xmppChat, final Message message) {
		// Messages are handled in arrival order on one background thread so the Smack listener
		// thread is not blocked by the sleep and database work below.
		messageExecutor.execute(new Runnable(){
			@Override
			public void run() {
				String jid = xmppChat.getParticipant();
				onNewMessage(xmppChat, jid, message, false);
			}
		});
	}
    
    /**
     * Can also be called directly, with a null xmppChat and a caller-chosen isRead; synchronized
     * so that such calls never overlap with the executor thread.
     */
    public synchronized void onNewMessage(Chat xmppChat, String jid, Message message, boolean isRead) 
    {
    	ClientCommonApplication app = ClientCommonApplication.getInstance();

        // A live chat that arrives while the connection is reported down waits 2000 ms before
        // processing; an interrupt only ends the wait early.
        if(!app.isXmppConnected() && xmppChat != null)
		{
            try{
                Thread.sleep(2000);
            }catch (InterruptedException e){}
        }
    	
    	XmppManager xmppManager = app.getXmppManager();
    	
        // A packet ID the manager already holds is skipped, so a message delivered twice is stored
        // and notified only once.
        if(xmppManager.hasMessageByID(message.getPacketID())) {
            return;
        }
    	
	    Message.Type messageType = message.getType();
	    
	    // Only the error and chat types are handled; groupchat, normal and headline messages fall
	    // through and are ignored.
	    if(messageType == Message.Type.error) {
	        handleErrorMesage(message);
	    } else if(messageType == Message.Type.chat) {
	        
	        // A chat-state-only message has an empty body and returns on the next check, so typing
	        // state is reported first.
	        handleTypingNotification(message, xmppManager.getTypingNotificationListener(), jid);
	        
	        String body = message.getBody();
	        if (TextUtils.isEmpty(body)) return;
	        
	        // Strips the resource so lookups use the bare JID: user@domain/resource becomes
	        // user@domain.
	        if(jid != null && jid.contains("/")) jid = jid.split("/")[0];
	
	        Log.started(TAG, "processMessage()#started");
	        handleMessage(xmppChat, jid, message, isRead);
	        Log.finished(TAG, "processMessage()#finished");
	
	    }
    }

    /**
     * An unknown sender gets a contact created from the participant, and if that fails the message
     * is dropped. The chat counts as new when no bean exists and either the Smack chat is marked
     * closed or the contact was just created.
     */
    private void handleMessage(Chat xmppChat, String jid, Message message, boolean isRead) 
    {
        boolean isNewChat = false;
        boolean isNewContact = false;

        ClientCommonApplication app = ClientCommonApplication.getInstance();
	    XmppManager xmppManager = app.getXmppManager();
	    
        AbstractContact contact = app.getXmppContactManager().findContactByXmppUri(jid);
	    
	    if (contact == null) {
	        Log.d(TAG, String.format("processMessage# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", jid));
            contact = app.getXmppContactManager().createContactFromParticipant(jid);
            isNewContact = true;
            if (contact == null){
                Log.d(TAG, String.format("processMessage# create contact from participant with uri = %s failed ...", jid));
                return;
            }
		}
        
        // By Java precedence this reads: no bean AND ((live chat AND closed) OR new contact).
        if (MockMSRPChatManager.getInstance().findChatByXmppUri(jid) == null &&
                (xmppChat != null && xmppManager.isClosedChat(xmppChat) || isNewContact)){
            isNewChat = true;
        }
        
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(((XMPPContact) contact).getUri());
        // A group bean counts as absent here, so only a single-chat bean with an attached Smack
        // chat skips the invitation path.
        SingleChatBean singleChatBean = (chatBean instanceof SingleChatBean)?
                (SingleChatBean)chatBean:
                null;

	    if (isNewChat) {
            xmppManager.notifyNewChat(xmppChat, false);
        }

	    if ((isNewChat || (singleChatBean == null || singleChatBean.getChat() == null))) {
	        
	        if (singleChatBean == null){
	            chatBean = MockMSRPChatManager.getInstance().createChatBean((XMPPContact) contact, xmppChat);
	        }
	        // A just-created contact is passed the incoming Smack chat; otherwise the manager's
	        // active chat for the URI is used.
	        if (isNewContact){
	            showXMPPChatInvitationReceived(message, xmppChat, (XMPPContact) contact, isRead);
	        } else {
		      showXMPPChatInvitationReceived(message, xmppManager.getActiveChat(((XMPPContact) contact).getUri()), (XMPPContact) contact, isRead);
            }
		}

        handleMessageDetails(message, app, contact, chatBean, isRead);
    }

    /**
     * Screen-sharing markup becomes a localized notice on phones or on unlicensed tablets, and is
     * attached to the chat bean on licensed tablets. An empty room-ip, a payload the bean rejects,
     * and any body starting with <share> all return without storing anything.
     */
    private void handleMessageDetails(Message message, ClientCommonApplication app, AbstractContact contact,
    		ChatBean chatBean, boolean isRead)
    {
        String body = message.getBody();
	    String messageId = message.getPacketID();
        boolean isShare = false;
        // system message type stored with the chat record: 0 normal, 7 share error, 4 share started
        int type = 0;
        boolean showNotification = true;
        
        boolean foreground = ClientCommonApplication.getInstance().hasFocus();
		// Only a body that starts with exactly this prefix is treated as screen sharing.
		if (body.startsWith("<uss-share><room-ip>")) {
		    // screen sharing xml received via xmpp
		    if (!ClientCommonApplication.getInstance().isTablet() || 
		            !LicenseManager.getInstance().isScreenSharingLicensed()){
		        if (body.contains("<room-ip></room-ip>")) {
                    return;
                } else {
                    // phone, or tablet with no screen sharing license
                    body = ClientCommonApplication.getInstance().getString(R.string.share_error);
                    showNotification = false;
                    type = 7;
                    isShare = true;
                }
            } else {
                // hasScreenSharingInfo, read right after the set, decides whether the payload was
                // accepted.
                chatBean.setScreenSharingInfo(body);
                if (!chatBean.hasScreenSharingInfo()){
                    Log.d(TAG, "[screen-sharing] groupChat processPacket tablet skipped");
                    return;
                } else {
                    Log.d(TAG, "[screen-sharing] groupChat processPacket tablet started");
                    body = ClientCommonApplication.getInstance().getString(R.string.share_started);
                    MockMSRPChatManager.getInstance().notifyScreenSharingInfoReceived(chatBean);
                    type = 4;
                    isShare = true;
                    if (foreground && chatBean.equals(MockMSRPChatManager.getInstance().getCurrentChat()))
                        showNotification = false;
                }
            }
		} else if (body.startsWith("<share>")){
		    // share markup is not stored or shown
		    return; 
		}

	    Date date = null;
        try{
            // A delayed-delivery stamp, when present, becomes the stored date; otherwise the date
            // stays null, and any failure reading it is ignored.
            DelayInfo delay = (DelayInfo)message.getExtension("urn:xmpp:delay");
            if (delay != null){
                date = delay.getStamp();
            }
        } catch (Exception ignored){}
        
        // With a chat bean the record is stored with notifications; without one it is stored
        // silently, and only while connected.
        if (chatBean != null) {
        	
        	SingleChatBean currentChat = (MockMSRPChatManager.getInstance().getCurrentChat() instanceof SingleChatBean)?
                    (SingleChatBean)MockMSRPChatManager.getInstance().getCurrentChat():
                    null;

            boolean hasCurrentCall = currentChat != null &&
                    ClientCommonApplication.getInstance().getCommunicationManager().hasActiveCallForChat(currentChat);
            
            boolean isDifferentChat = chatBean.isDifferentChat();
            
            boolean showPopupOnListView = showNotification && !isRead;
            boolean showPopupOnChatScreen = isDifferentChat || !foreground;

            
            DBMessage dbMessage = MockMSRPChatManager.getInstance().addChatRecord(
            		((XMPPContact)contact).getUri(), true, body, messageId, isShare, date, type, isRead);

            if (!isShare) {
            	chatBean.setLastMessage(dbMessage);
            }
            
            // Example: an unread plain message for the chat open in the foreground, with no call
            // and no sharing, gives true && (false || false || false), so the chat is not flagged.
            boolean haveNewMessage = showPopupOnListView && (showPopupOnChatScreen || hasCurrentCall || chatBean.hasActiveSharing());
        	if(haveNewMessage){
        		chatBean.setHaveNewMessage(); 
        	}
            
            MockMSRPChatManager.getInstance().notifyChatChanged();
            
            // An unread message gets a share or message notification when no single chat is open,
            // when it is for another chat, or when the app is in the background. Otherwise a phone
            // with a call on the open chat records its session and signals arrival, a tablet gets
            // the tablet notification, and a phone without a call gets nothing.
            if (showPopupOnListView) {
            	if (currentChat == null || showPopupOnChatScreen) {
            		if(isShare) {
            			ClientCommonApplication.getInstance().getAppNotificationManager().showSharingNotification(chatBean);
            		}
            		else {
            			ClientCommonApplication.getInstance().getAppNotificationManager().showXMPPMessageNotification(chatBean);
            		}
            	} else if (hasCurrentCall && !ClientCommonApplication.getInstance().isTablet()) {
	                MockMSRPChatManager.getInstance().addNotificationUri(currentChat.getSessionId());
	                
	                ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageArrived();
	            } else if (ClientCommonApplication.getInstance().isTablet()){
	                ClientCommonApplication.getInstance().getAppNotificationManager().showTabletXMPPMessageNotification(chatBean);
	            }
            } 
            
        } else if (app.isXmppConnected()) {
        	MockMSRPChatManager.getInstance().addChatRecordNoNotify(
            		((XMPPContact)contact).getUri(), true, body, messageId, isShare, date, type, isRead);

        }
    }

    /**
     * Acts only on error codes 403 or 404 for a joined group chat. The bean is queued as pending,
     * the room is left, and a new thread rejoins the same JID after one second.
     */
    private void handleErrorMesage(Message message) {
        int errorCode = message.getError().getCode();
        if (errorCode == 403 || errorCode == 404) {
            final String jid = message.getFrom();
            ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(jid);
            if (MockMSRPChatManager.getInstance().isJoinedGroupChat(chat)) {
                MockMSRPChatManager.getInstance().addPendingChatBean((GroupChatBean)chat);
                ((GroupChatBean)chat).leaveRoom();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(jid);
                    }
                }.start();
            }
        }
    }

    /**
     * Runs later on the main looper and looks the bean up again by URI there. It shows a message
     * notification only when the app is in the background and the message is unread.
     */
    private void showXMPPChatInvitationReceived(final Message message, final Chat chat, final XMPPContact chatContact, final boolean isRead) {
        Handler handler = new Handler(ClientCommonApplication.getInstance().getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                ClientCommonApplication clientApp = ClientCommonApplication.getInstance();
                
                ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(chatContact.getUri());
                if(chatBean != null && clientApp.isAppRunAtBackground() && !isRead) {
            		clientApp.getAppNotificationManager().showXMPPMessageNotification(chatBean);
            	}
            }
        });
    }
    
    /**
     * Searches the serialized XML for the state's element name. Composing starts the typing
     * indicator and active cancels it; paused triggers nothing. Needs a listener and typing
     * notifications enabled in the configuration.
     */
    private void handleTypingNotification(Message message, INotificationListener listener, String jid ) {
        if (listener != null && ClientCommonApplication.getInstance().getUCConfiguration().isChatTypingNotificationsEnabled()) {
            if (message.toXML().contains(new ChatStateExtension(ChatState.composing).getElementName())) {
                listener.onTypingNotification(jid);
            } else if (message.toXML().contains(new ChatStateExtension(ChatState.active).getElementName())) {
                listener.onTypingNotificationCanceled(jid);
            }
        }
    }
}
