/*
 * Queues buddy subscription requests and group-chat room invites that arrive in the background,
 * and shows them one at a time as dialogs over a foreground activity. Producers add events to a
 * list that also serves as the lock, skipping duplicates and the event on screen. They call the
 * listener's onNewEvent while nothing is displayed. checkForEvents takes the newest queued event,
 * records it as shownEvent and builds its dialog on the UI thread. Dialog handlers send the XMPP
 * reply and usually call checkForEvents again to show the next event, and setListener replays
 * pending events when a listener attaches.
 */
package com.belrito.android.common.module;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.belrito.android.common.activity.ThemedAlertDialog;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manages events that are processed in the background.
 * <p/>
 * These events might cause a user interaction in form of a dialog and therefore are only shown when activity context is available.
 * <p/>
 */

public class BackgroundEventManager {

    /** Show dialog for subscription request */
    public static final int TYPE_SUBSCRIPTION_REQUEST = 0;

    /** Show dialog for room invite request */
    public static final int TYPE_ROOM_INVITE_REQUEST = 1;

    /**
     * Pending events; this list is also the lock for every queue change, and the newest entry is
     * taken first.
     */
    private ArrayList<BackgroundEvent> backgroundEvents;

    /**
     * Event whose dialog is currently shown, or null; new events trigger onNewEvent only while
     * this is null.
     */
    private BackgroundEvent shownEvent = null;

    /**
     * Receives onNewEvent when a pending event can be shown; while it is null, subscription
     * requests just wait in the queue.
     */
    private BackgroundEventListener listener;

    /**
     * Kept so a subscription dialog can be dismissed when the request is handled elsewhere.
     */
    private ThemedAlertDialog subscriptionDialog;

    public BackgroundEventManager() {
        this.backgroundEvents = new ArrayList<BackgroundEvent>();
    }

    /**
     * Create buddy request event if not allready shown.
     *
     * @param inviterJid The buddy request invite jid.
     * @param localName  The buddy request invite name.
     */
    public void createSubscribtionRequest(String inviterJid, String localName) {
        synchronized (this.backgroundEvents) {
            BackgroundEvent backgroundEvent = new BackgroundEvent();
            backgroundEvent.setType(TYPE_SUBSCRIPTION_REQUEST);
            backgroundEvent.setInviter(inviterJid);
            backgroundEvent.setName(localName);
            // Duplicate detection relies on BackgroundEvent.equals: a request equal to the one on
            // screen or to one already queued is not added again.
            if (!backgroundEvent.equals(shownEvent) && !this.backgroundEvents.contains(backgroundEvent)) {
                this.backgroundEvents.add(backgroundEvent);
            }
            // The listener is notified only when no dialog is shown; otherwise the event waits
            // until a dialog handler calls checkForEvents.
            if (shownEvent == null && listener != null) {
                this.listener.onNewEvent();
            }
        }
    }

    /**
     * Drop a buddy request that has already been handled, dismissing its dialog if it is shown.
     *
     * @param inviterJid The buddy request invite jid.
     */
    public void createSubscribtionHandledRequest(String inviterJid) {
        synchronized (this.backgroundEvents) {
            BackgroundEvent backgroundEvent = new BackgroundEvent();
            backgroundEvent.setType(TYPE_SUBSCRIPTION_REQUEST);
            backgroundEvent.setInviter(inviterJid);

            // If the handled request is the one on screen, its dialog is closed and the listener
            // is prompted to show the next event; otherwise any matching queued copy is removed.
            boolean requestAlreadyShowOnUi = backgroundEvent.equals(shownEvent);
            if (requestAlreadyShowOnUi) {
                hideSubscriptionDialog();
                shownEvent = null;
                if (listener != null) {
                    this.listener.onNewEvent();
                }
            } else {
                this.backgroundEvents.remove(backgroundEvent);
            }
        }
    }

    /**
     * Create room invite event if not allready shown.
     *
     * @param inviterJid The room invite inviter jid.
     * @param localName  The room request invite name.
     * @param room       The rooms name.
     * @param password   The rooms password.
     */
    public void createRoomInviteRequest(String inviterJid, String localName, String room, String password) {
        // The inviter's display name is resolved outside the lock. The order is the first
        // address-book contact for the JID, then the XMPP contact, then a directory lookup by
        // email, and finally the supplied localName when all of these are empty.
        String realName = "";
        if (!TextUtils.isEmpty(inviterJid)) {
            ArrayList<ExtendedContact> contactsFunciton = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(inviterJid);
            if (contactsFunciton != null && !contactsFunciton.isEmpty()) {
                realName = ContactUtils.getDisplayName(contactsFunciton.get(0));
            } else {
                XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(inviterJid);
                if (xmppContact != null) {
                    realName = xmppContact.getDisplayName();
                }
            }
            if (TextUtils.isEmpty(realName)) {
                realName = ContactUtils.getNameByEmailFromXsiDirectory(inviterJid);
            }
        }
        if (TextUtils.isEmpty(realName)) {
            realName = localName;
        }

        synchronized (this.backgroundEvents) {
            BackgroundEvent backgroundEvent = new BackgroundEvent();
            backgroundEvent.setType(TYPE_ROOM_INVITE_REQUEST);
            backgroundEvent.setInviter(inviterJid);
            backgroundEvent.setName(realName);
            backgroundEvent.setRoom(room);
            backgroundEvent.setPassword(password);

            if (!backgroundEvent.equals(shownEvent) && !backgroundEvents.contains(backgroundEvent)) {
                this.backgroundEvents.add(backgroundEvent);
            }

            // With no listener attached, a background notification stands in for the dialog until
            // a screen starts listening.
            if (shownEvent == null) {
                if (listener != null) {
                    listener.onNewEvent();
                } else {
                    ClientCommonApplication.getInstance().getAppNotificationManager().showBackgroundEventNotification();
                }
            }
        }
    }

    /**
     * Get the next background event.
     *
     * @return The next background event.
     */
    private BackgroundEvent getNextEvent() {
        synchronized (this.backgroundEvents) {
            final int size = this.backgroundEvents.size();

            // Takes the last element, so the most recently queued event is shown first; for
            // example, with A then B queued, B is shown before A. Returns null on an empty queue.
            return (size == 0) ? null : this.backgroundEvents.remove(size - 1);
        }
    }

    /**
     * Check for background events and show dialogs if needed.
     * <p/>
     * Shows the next undisplayed event. After this dialog is closed (handled), this method should be called again.
     *
     * @param foregroundActivity The current foreground activity.
     */
    public void checkForEvents(final Activity foregroundActivity) {
        synchronized (this.backgroundEvents) {
            // The monitor is reentrant, so getNextEvent can lock the same list again; the taken
            // event is no longer in the queue.
            final BackgroundEvent latest = getNextEvent();

            // Nothing is shown when the queue is empty or the activity is finishing. shownEvent is
            // cleared so that later events notify the listener again.
            if (latest == null || foregroundActivity.isFinishing()) {
                this.shownEvent = null;

            } else {
                this.shownEvent = latest;

                // The dialog itself is built on the UI thread. shownEvent is already set, so
                // events arriving in the meantime are queued without a new notification.
                ClientCommonApplication.getInstance().getAppNotificationManager().notifyBackgroundEventRead();

                foregroundActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        switch (latest.getType()) {
                            case TYPE_SUBSCRIPTION_REQUEST:
                                showSubscribtionDialog(foregroundActivity, latest);
                                break;
                            case TYPE_ROOM_INVITE_REQUEST:
                                showRoomInviteDialog(foregroundActivity, latest);
                                break;
                        }
                    }
                });

            }
        }
    }

    private void showSubscribtionDialog(final Activity foregroundActivity, BackgroundEvent latest) {
        String name = latest.getName();
        final String from = latest.getInviter();

        // A request from a contact who is already subscribed needs no answer, so it is skipped and
        // the next event is checked at once.
        XMPPContact contactByXmppUri = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(from);
        if (contactByXmppUri != null && contactByXmppUri.isSubscribed()) {
            checkForEvents(foregroundActivity);
            return;
        }

        ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(foregroundActivity);

        // Accept, decline and cancel each send the XMPP reply, close the stored dialog and move on
        // to the next event; cancelling counts as a rejection.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                ClientCommonApplication.getInstance().getXmppManager().sendSubscribeAccepted(from);
                hideSubscriptionDialog();
                checkForEvents(foregroundActivity);
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                ClientCommonApplication.getInstance().getXmppManager().sendSubscribeRejected(from);
                hideSubscriptionDialog();
                checkForEvents(foregroundActivity);
            }
        };

        DialogInterface.OnCancelListener onCancelListner = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ClientCommonApplication.getInstance().getXmppManager().sendSubscribeRejected(from);
                hideSubscriptionDialog();
                checkForEvents(foregroundActivity);
            }
        };

        // An empty name falls back to the inviter JID.
        if (TextUtils.isEmpty(name)) {
            name = from;
        }
        String question = foregroundActivity.getString(R.string.buddy_request_dialog_message, name);
        subscriptionDialog = dialogBuilder.setMessage(question)
                .setCancelable(true)
                .setTitle(R.string.presence_request_title)
                .setPositiveButton(R.string.accept, okListener)
                .setNegativeButton(R.string.decline, noListener)
                .setOnCancelListener(onCancelListner)
                .build();
        subscriptionDialog.show();
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field stops a later
     * handled-request call from dismissing a dialog that is already closed.
     */
    private void hideSubscriptionDialog() {
        if (subscriptionDialog != null) {
            subscriptionDialog.dismiss();
            subscriptionDialog = null;
        }
    }

    private void showRoomInviteDialog(final Activity foregroundActivity, BackgroundEvent latest) {
        String name = latest.getName();
        final String from = latest.getInviter();
        final String room = latest.getRoom();

        ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(foregroundActivity);

        // Accepting joins the room and clears shownEvent without calling checkForEvents, so the
        // next queued event waits for another trigger. Declining or cancelling sends a decline to
        // the inviter and moves on.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(room);
                dialog.dismiss();
                shownEvent = null;
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getXmppManager().declineGroupChat(room, from);
                dialog.dismiss();
                checkForEvents(foregroundActivity);
            }
        };

        DialogInterface.OnCancelListener onCancelListner = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ClientCommonApplication.getInstance().getXmppManager().declineGroupChat(room, from);
                dialog.dismiss();
                checkForEvents(foregroundActivity);
            }
        };

        if (TextUtils.isEmpty(name)) {
            name = from;
        }

        XMPPContact roomOwner = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(room);
        String ownChatId = MockMSRPChatManager.getInstance().getOwnRoomId();

        String question;
        String title;

        // The own-room wording is used when the room has an owner contact or equals the user's own
        // room id; otherwise the generic group-chat text is shown.
        if (roomOwner == null && !room.equals(ownChatId)) {
            question = foregroundActivity.getString(R.string.group_chat_invite_dialog_message, name);
            title = foregroundActivity.getString(R.string.group_chat_title);
        } else {
            question = foregroundActivity.getString(R.string.my_room_invite_dialog_message, name);
            title = foregroundActivity.getString(R.string.my_room_title);
        }

        dialogBuilder.setMessage(question).
                setCancelable(true)
                .setTitle(title)
                .setPositiveButton(R.string.accept, okListener)
                .setNegativeButton(R.string.group_chat_decline, noListener)
                .setOnCancelListener(onCancelListner);
        // Unlike the subscription dialog, this one is not kept in a field.
        ThemedAlertDialog dialog = dialogBuilder.build();

        dialog.show();
    }

    public void setListener(BackgroundEventListener backgroundListener) {
        // Passing null detaches the listener; events then queue silently or, for room invites,
        // raise a notification.
        this.listener = backgroundListener;
        // Events that came while no screen listened show now.
        synchronized (this.backgroundEvents) {
            if (listener != null && shownEvent == null && !backgroundEvents.isEmpty()) {
                listener.onNewEvent();
            }
        }
    }

    /**
     * Counts only queued events, not the one currently shown.
     */
    public boolean haveBackgroundEventNotRead() {
        return backgroundEvents.size() > 0;
    }

    public int getBackgroundEventSize() {
        return backgroundEvents.size();
    }
}
