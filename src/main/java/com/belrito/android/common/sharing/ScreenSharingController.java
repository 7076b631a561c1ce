/*
 * Coordinates screen sharing across chats so that one chat starts sharing only after other active
 * sharing has been stopped. A start request stops every active room, records those rooms in
 * stoppingRooms and parks the chat in waitingToStart. A per-chat UssCallbacksListener receives
 * state changes, updates the chat's active flag, reports errors and removes stopped rooms. Once no
 * recorded rooms remain, it starts the parked chat. Work runs on a shared thread pool, and the two
 * shared fields are changed under the controller's lock. The UI listener gets a callback and chat
 * to render, or null to drop the renderer.
 */
package com.belrito.android.common.sharing;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Class ScreenSharingController responsible for controlling screen sharing sessions of chats
 */

public class ScreenSharingController {

    private static final String TAG = Log.getTagClient(ScreenSharingController.class);

    /**
     * Pool with 10 core and 30 maximum threads, 1 second keep-alive and a queue of 10. When all 30
     * threads are busy and the queue is full, execute throws RejectedExecutionException.
     */
    private ThreadPoolExecutor callBacksPool;
    private ScreenSharingUIListener uiListener;
    /**
     * Room ids whose stop has been requested and whose stopped state has not yet been handled.
     */
    private ArrayList<String> stoppingRooms;
    /**
     * Chat whose sharing start is deferred until stoppingRooms becomes empty; null when nothing is
     * waiting.
     */
    private ChatBean waitingToStart;

    /**
     * Constructor
     */
    public ScreenSharingController(ScreenSharingUIListener listener) {
        callBacksPool = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(10));
        stoppingRooms = new ArrayList<>();
        this.uiListener = listener;
    }

    /**
     * Method to handle screen sharing on current chat.
     * @param chatBean ChatBean current chat object
     * @return boolean false if sharing for the chat is being started asynchronously, true otherwise
     */
    public boolean handleScreenSharingOnCurrentChat(final ChatBean chatBean) {
        // Stays true when nothing is started asynchronously: no licence, a null chat, or the chat
        // already shares.
        boolean screenSharingWasStopped = true;
        if (LicenseManager.getInstance().isScreenSharingLicensed() && chatBean != null) {
            Log.started(TAG, "[screen-sharing] handleScreenSharingOnCurrentChat " + chatBean.getTitle());

            // stop any other active sharing before starting sharing for this chat
            if (!chatBean.hasActiveSharing()) {

                // Only a chat without active sharing triggers the stop-then-start sequence.
                screenSharingWasStopped = false;

                callBacksPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The lock makes scanning, recording rooms and setting waitingToStart
                        // atomic with respect to handleSharingStopped.
                        synchronized (ScreenSharingController.this) {
                        List<ChatBean> chatList =
                                MockMSRPChatManager.getInstance().getChatListInstance();

                        //stop any active sharing
                        for (ChatBean chat : chatList) {
                            // For example, two other chats sharing give two stop calls and two
                            // recorded rooms. This chat then starts only after both rooms have
                            // reported stopping.
                            if (chat.hasActiveSharing()) {
                                //if active sharing stop it
                                String roomId = chat.getScreenSharingInfo().getRoomId();
                                Log.d(TAG, "[screen-sharing] stop room: " + roomId);
                                ClientCommonApplication.getInstance().getUnifiedScreenSharing()
                                        .stop(roomId);
                                // stoppingRooms and waitingToStart are changed from pool threads
                                // only while holding the controller lock.
                                stoppingRooms.add(roomId);
                            }
                        }

                        // Rooms left over from an earlier request also defer the start. A later
                        // request replaces an earlier parked chat, so only the newest one is
                        // started.
                        if (stoppingRooms.isEmpty()) {
                            //no active sharing in the chat list
                            initSharingForChat(chatBean);
                            waitingToStart = null;
                        } else {
                            //will start after all old sharing is stopped
                            waitingToStart = chatBean;
                        }
                        }
                    }
                });
            }
        }
        return screenSharingWasStopped;
    }

    /**
     * Method to initialize screen sharing for the chat
     * @param chatBean ChatBean
     */
    public void initSharingForChat(final ChatBean chatBean) {
        // Without a licence nothing happens, and the UI listener is not called.
        if (LicenseManager.getInstance().isScreenSharingLicensed()) {
            Log.started(TAG, "[screen-sharing] initSharingForChat " + chatBean.getTitle());

            // A chat without sharing info is handled as a stop. Any active room is stopped and the
            // renderer is cleared.
            if (!chatBean.hasScreenSharingInfo()) {
                stopSharingforChat(chatBean);
            } else {

                // A new listener is made on each call and handed to the UI listener together with
                // the chat.
                UssCallbacksListener callback = new UssCallbacksListener(chatBean);
                Log.started(TAG, "[screen-sharing] registerUssCallback " + callback.hashCode());

                uiListener.handleCurrentScreenSharing(callback, chatBean);

                //Mark USS messages as read
                new Thread("MarkUssStartedMessagesAsRead") {
                    public void run() {
                        MockMSRPChatManager chatManager =
                                MockMSRPChatManager.getInstance();
                        List<DBMessage> list = null;
                        // Other ChatBean types leave the list null, so nothing is marked.
                        if (chatBean instanceof SingleChatBean) {
                            list = chatManager.getChatHistory(chatBean);
                        } else if (chatBean instanceof GroupChatBean) {
                            list = chatManager.getChatRoomHistory(chatBean);
                        }

                        ArrayList<DBMessage> ussStartedMessagesList =
                                new ArrayList<DBMessage>();
                        if (list != null && !list.isEmpty()) {
                            for (DBMessage dbMessage : list) {
                                // unread "sharing started" system messages
                                if (dbMessage.getSystemType() == 4
                                        && dbMessage.getDeliveryStatus() != 2) {
                                    // setMessageRead is called once for each matching message, not
                                    // once per chat.
                                    ussStartedMessagesList.add(dbMessage);
                                    chatBean.setMessageRead();
                                    Log.started(TAG, "[screen-sharing] list has USS msg");
                                }
                            }


                            // Single chats and group rooms are marked through different XMPP
                            // manager calls, both keyed by session id.
                            if (!ussStartedMessagesList.isEmpty()) {
                                if (chatBean instanceof SingleChatBean) {
                                    ClientCommonApplication.getInstance().getXmppManager()
                                            .markMessagesAsRead(chatBean.getSessionId(),
                                                    ussStartedMessagesList);
                                } else if (chatBean instanceof GroupChatBean) {
                                    ClientCommonApplication.getInstance().getXmppManager()
                                            .markRoomMessagesAsRead(chatBean.getSessionId(),
                                                    ussStartedMessagesList);
                                }
                                //Notify UI
                                if (chatBean.getNewMessageCount() == 0) {
                                    // With no new messages left, the notification URI is removed
                                    // and the tray entry cleared. Otherwise the chat's
                                    // notification is rebuilt.
                                    chatManager.removeNotificationUri(chatBean.getSessionId());
                                    //clean notification tray
                                    ClientCommonApplication.getInstance().getAppNotificationManager()
                                            .notifyMessageRead(chatBean.getSessionId());
                                } else {
                                    ClientCommonApplication.getInstance().getAppNotificationManager()
                                            .rebuildXMPPMessageNotification(chatBean);
                                }
                                chatManager.notifyChatChanged();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Method to stop screen sharing from the sharing control
     * @param chatBean chatBean
     */
    public void stopSharingforChat(final ChatBean chatBean) {
        Log.started(TAG, "[screen-sharing] stopSharingforChat " + chatBean.getTitle());

        // The stop runs on the pool, and rooms with an empty id are skipped. This path does not
        // add to stoppingRooms.
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                if (chatBean.hasActiveSharing()) {
                    //if there is active sharing stop it
                    String roomId = chatBean.getScreenSharingInfo().getRoomId();
                    if (!TextUtils.isEmpty(roomId)) {
                        Log.d(TAG, "[screen-sharing] stop room: " + roomId);
                        ClientCommonApplication.getInstance().getUnifiedScreenSharing()
                                .stop(roomId);
                    }
                }
            }
        });
        // The renderer is dropped right away, without waiting for the room to report stopping.
        uiListener.handleCurrentScreenSharing(null, chatBean);
    }

    /**
     * Callback listener for screen sharing events
     */
    private class UssCallbacksListener implements IUssCallbacksListener {

        /**
         * Chat this listener reports on; every state change updates this chat and no other.
         */
        private ChatBean chat;

        public UssCallbacksListener(ChatBean chat) {
            this.chat = chat;
        }

        @Override
        public void onStateChanged(final int state, final int errorCode, final String room) {
            // Handling moves onto the pool, so two state changes may be handled at the same time
            // or out of order.
            callBacksPool.execute(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "[screen-sharing] onStateChanged chat: "
                            + chat.getTitle() + " room: " + room + " state: " + state
                            + " error: " + errorCode);
                    // State 9 always ends sharing. An error is reported if there is one, the chat
                    // is notified of the stop, its sharing info is cleared and the room is
                    // released.
                    if (state == 9) {
                        if (errorCode != 0) {
                            uiListener.onSharingError(errorCode, chat);
                        }
                        MockMSRPChatManager.getInstance().notifyScreenSharingStopped(chat);
                        chat.clearScreenSharingInfo();
                        handleSharingStopped(room);
                        return;
                    }
                    if (errorCode == 0) {
                        // With no error, states 6 and 1 mark the chat active. States 0 and 8
                        // release the room but keep the sharing info, and other states are
                        // ignored.
                        if (state == 6 || state == 1) {
                            chat.setActiveSharing(true);
                            return;
                        }
                        if (state == 0 || state == 8) {
                            //stop handling
                            handleSharingStopped(room);
                        }
                    } else {
                        // Any error in a state other than 9 ends sharing the same way as state 9.
                        uiListener.onSharingError(errorCode, chat);
                        MockMSRPChatManager.getInstance().notifyScreenSharingStopped(chat);
                        //we clear any sharing related info received from chat message
                        chat.clearScreenSharingInfo();
                        //stop handling as well
                        handleSharingStopped(room);
                    }
                }

                private void handleSharingStopped(final String room) {
                    synchronized (ScreenSharingController.this) {

                    // Removing a room that was never recorded changes nothing; only its first
                    // occurrence is removed.
                    stoppingRooms.remove(room);

                    chat.setActiveSharing(false);
                    // After the last recorded room is gone, the parked chat starts and its own
                    // renderer replaces the old one. Otherwise the renderer for this chat is
                    // dropped.
                    if (stoppingRooms.isEmpty() && waitingToStart != null) {
                        //all sharing stopped we than start the requested one as well
                        initSharingForChat(waitingToStart);
                        waitingToStart = null;
                    } else {
                        //stop the renderer AFTER room is released
                        uiListener.handleCurrentScreenSharing(null, chat);
                    }
                    }
                }
            });
        }

        @Override
        public void onRatioUpdated(double ratio, final String room) {
            Log.d(TAG, "[screen-sharing] onRatioUpdated  chat: " + chat.getTitle()
                    + " room: " + room);
            // Ratio updates go straight to the UI listener on the calling thread, not through the
            // pool.
            uiListener.onRatioUpdated(ratio, room);
        }

        @Override
        public void onSharerInfoUpdate(int state, String room, String sharer) {
            //nothing to do here
        }
    }
}
