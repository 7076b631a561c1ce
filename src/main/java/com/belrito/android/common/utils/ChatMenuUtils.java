/*
 * Shows, hides and titles the chat screen's call, participant, profile, delete and leave menu
 * items, and places voice or video calls from that menu, with separate rules for one-to-one and
 * group chats chosen by the chat bean's runtime type. onPrepareOptionsMenu and
 * handleCallItemSelected are the two entry points. Both read application-wide singletons (contact
 * manager, configuration, license, communication and call-controller logic) and keep no state of
 * their own. A one-to-one chat dials the number from getPriorityNumberForXmppContact, while a
 * group chat dials through handleCallRoom's room lookup. Any item missing from the inflated menu
 * is skipped.
 */
package com.belrito.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.cellcom.cellapp.R;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class ChatMenuUtils {

    /**
     * A null bean or a bean of any other type matches neither instanceof test, so the menu is left
     * as it is.
     */
    public static void onPrepareOptionsMenu(Menu menu, ChatBean currentChatBean, boolean isSharing, Context context) {
        if (currentChatBean instanceof SingleChatBean) {
            prepareSingleChatMenu(menu, currentChatBean, isSharing, context);
        } else if (currentChatBean instanceof GroupChatBean) {
            prepareGroupChatMenu(menu, currentChatBean, isSharing, context);
        }
    }

    /**
     * Returns true only for the voice or video call item on a single or group chat; every other
     * case returns false so the caller can handle the item itself. The single-chat number is
     * looked up again here rather than kept from menu preparation, so it reflects the contact list
     * at the moment of the tap.
     */
    public static boolean handleCallItemSelected(MenuItem item, ChatBean currentChatBean, Activity activity) {
        if (currentChatBean instanceof SingleChatBean) {
            String chatId = currentChatBean.getSessionId();
            XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
                    .findContactByXmppUri(chatId);
            String sipUri = getPriorityNumberForXmppContact(chatId, contact);
            if (item.getItemId() == R.id.action_call_voice) {
                CallHelper callHelper = new CallHelper(activity);
                callHelper.makeVoiceCall(sipUri);
                return true;
            } else if (item.getItemId() == R.id.action_call_video) {
                CallHelper callHelper = new CallHelper(activity);
                callHelper.makeVideoCall(sipUri);
                return true;
            }
        } else if (currentChatBean instanceof GroupChatBean) {
            if (item.getItemId() == R.id.action_call_voice) {
                handleCallRoom(false, currentChatBean, activity);
                return true;
            } else if (item.getItemId() == R.id.action_call_video) {
                handleCallRoom(true, currentChatBean, activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Calling is allowed only when the contact is known, its number is non-empty, no call already
     * exists for this chat and the license permits calls. The name appended to both call titles is
     * the short name of the first address-book entry for the contact's URI, falling back to the
     * contact's display name.
     */
    private static void prepareSingleChatMenu(Menu menu, ChatBean currentChatBean, boolean isSharing, Context context) {

        String chatId = currentChatBean.getSessionId();
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chatId);
        String sipUri = getPriorityNumberForXmppContact(chatId, contact);
        Call call = ClientCommonApplication.getInstance().getCommunicationManager().getCallForChat(currentChatBean);
        boolean isCallingDisabled = true;
        if (contact != null && !TextUtils.isEmpty(sipUri) && call == null && LicenseManager.getInstance().canCall()) {
            isCallingDisabled = false;
        }

        ArrayList<ExtendedContact> exContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                .getAddressbook().getContactsByJid(
                        ((SingleChatBean) currentChatBean).getContact().getUri());
        String title;
        if (exContacts != null && !exContacts.isEmpty()) {
            title = ContactUtils.getShortName(exContacts.get(0), true);
        } else {
            title = ((SingleChatBean) currentChatBean).getContact().getDisplayName();
        }

        MenuItem voiceCall = menu.findItem(R.id.action_call_voice);
        if (voiceCall != null) {
            voiceCall.setVisible(!isCallingDisabled);
            // The title is the localized call label, a space, then the contact name.
            voiceCall.setTitle(context.getString(R.string.contextmenu_voicecall) + " " + title);
        }
        MenuItem videoCall = menu.findItem(R.id.action_call_video);
        if (videoCall != null) {
            // Video also requires video to be enabled in the call controller logic, on top of the
            // shared calling checks.
            videoCall.setVisible(!isCallingDisabled && ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isVideoEnabled());
            videoCall.setTitle(context.getString(R.string.contextmenu_videocall) + " " + title);
        }

        // The variable holds the negation of the configuration flag, so adding a participant is
        // offered only when not sharing and the configuration reports rooms as not enabled.
        boolean areRoomsEnabled = !ClientCommonApplication.getInstance().getUCConfiguration().areRoomsEnabled();
        MenuItem addPartitipant = menu.findItem(R.id.action_participants_add);
        if (addPartitipant != null) {
            addPartitipant.setVisible((!isSharing && !areRoomsEnabled));
        }
        MenuItem contactCard = menu.findItem(R.id.action_contactcard);
        if (contactCard != null) {
            contactCard.setTitle(R.string.view_profile);
            contactCard.setVisible(!isSharing);
        }

        MenuItem delete = menu.findItem(R.id.delete_chat);
        if (delete != null) {
            delete.setTitle(R.string.delete_chat);
            delete.setVisible(!isSharing);
        }

        // Participant viewing and leaving apply only to group chats, so both items are always
        // hidden here.
        MenuItem viewParticipants = menu.findItem(R.id.action_participants_view);
        if (viewParticipants != null) {
            viewParticipants.setVisible(false);
        }
        MenuItem leaveConversation = menu.findItem(R.id.leave_conversation);
        if (leaveConversation != null) {
            leaveConversation.setTitle(R.string.leave_conversation);
            leaveConversation.setVisible(false);
        }

    }

    /**
     * Group counterpart of prepareSingleChatMenu. Calling is first allowed from the room's numbers
     * or its UVS conference type, then withdrawn again if a call already exists for this chat.
     */
    private static void prepareGroupChatMenu(Menu menu, ChatBean currentChatBean, boolean isSharing, Context context) {
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        String chatId = currentChatBean.getSessionId();
        String ownRoomId = chatManager.getOwnRoomId();
        boolean isOwnRoom = chatId.equals(ownRoomId);
        ClientCommonApplication clientCommonApplication = ClientCommonApplication.getInstance();
        XMPPContact roomContact = clientCommonApplication.getXmppContactManager().getContactForRoom(chatId);
        boolean isCallingDisabled = true;
        // Calls are allowed when the license permits and either this is the user's own room with
        // My Room enabled and a non-empty vCard number, or the room contact has a non-empty call
        // id.
        if (LicenseManager.getInstance().canCall()
                && ((clientCommonApplication.getUCConfiguration().isMyRoomEnabled()
                && isOwnRoom && !TextUtils.isEmpty(chatManager.getMyRoomInfoData().getVCardNumber()))
                || (roomContact != null && !TextUtils.isEmpty(roomContact.getMyRoomCallId())))) {
            isCallingDisabled = false;
        }
        // A room whose conference type is "UVS" (compared ignoring case) is callable even without
        // those numbers, as long as the license permits.
        if (isCallingDisabled && (currentChatBean instanceof GroupChatBean)) {
            if (LicenseManager.getInstance().canCall() && "UVS".equalsIgnoreCase(
                    ((GroupChatBean) currentChatBean).getXmppRoom().getData().getConfType())) {
                isCallingDisabled = false;
            }
        }
        Call call = clientCommonApplication.getCommunicationManager()
                .getCallForChat(currentChatBean);
        // An existing call for this chat disables calling no matter how the checks above turned
        // out.
        if (isCallingDisabled || (call != null)) {
            isCallingDisabled = true;
        } else {
            isCallingDisabled = false;
        }

        // The own room gets the "my room" label and a room with a contact gets the chat title.
        // Otherwise the title stays empty, so the item title ends with the label and a trailing
        // space.
        String title = "";
        if (isOwnRoom) {
            title = context.getString(R.string.my_room);
        } else if (roomContact != null) {
            title = ((GroupChatBean) currentChatBean).getTitle();
        }

        MenuItem voiceCall = menu.findItem(R.id.action_call_voice);
        if (voiceCall != null) {
            voiceCall.setVisible(!isCallingDisabled);
            voiceCall.setTitle(context.getString(R.string.contextmenu_voicecall) + " " + title);
        }
        MenuItem videoCall = menu.findItem(R.id.action_call_video);
        if (videoCall != null) {
            boolean isVideoCallingDisabled = true;
            // An audio-only own room suppresses video only while UVS audio is not enabled.
            boolean isOwnRoomAndIsAudioOnly = isOwnRoom
                    && clientCommonApplication.getUCConfiguration().isMyRoomAudioOnly()
                    && !ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                    .isUvsAudioEnabled();

            // Video is offered when UVS audio is off and plain video is on, or when UVS audio and
            // UVS video are both on. For example, with UVS audio on and UVS video off, video stays
            // disabled even if plain video is enabled.
            if ((!ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                    .isUvsAudioEnabled() && ClientCommonApplication.getInstance().
                    getCallControllerBusinessLogic().isVideoEnabled()) ||
                    (ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
                            .isUvsAudioEnabled() && ClientCommonApplication.getInstance().
                            getCallControllerBusinessLogic().isUvsVideoEnabled())) {
                isVideoCallingDisabled = false;
            }

            videoCall.setVisible(!isCallingDisabled && !isVideoCallingDisabled && !isOwnRoomAndIsAudioOnly);
            videoCall.setTitle(context.getString(R.string.contextmenu_videocall) + " " + title);
        }
        MenuItem delete = menu.findItem(R.id.delete_chat);
        if (delete != null) {
            delete.setTitle(R.string.delete_chat);
            delete.setVisible(!isSharing);
        }
        MenuItem contactCard = menu.findItem(R.id.action_contactcard);
        if (contactCard != null) {
            contactCard.setTitle(R.string.view_profile);
            contactCard.setVisible(false);
        }
        MenuItem addPartitipant = menu.findItem(R.id.action_participants_add);
        if (addPartitipant != null) {
            // Members-only rooms never offer adding participants.
            addPartitipant.setVisible(!isSharing && currentChatBean != null &&
                    !((GroupChatBean) currentChatBean).isRoomMembersOnly());
        }

        MenuItem viewParticipants = menu.findItem(R.id.action_participants_view);
        if (viewParticipants != null) {
            // Hidden while sharing, and hidden for the own room on tablets.
            viewParticipants.setVisible((!isOwnRoom || !clientCommonApplication.isTablet()) && !isSharing);
        }

        MenuItem leaveConversation = menu.findItem(R.id.leave_conversation);
        if (leaveConversation != null) {
            leaveConversation.setTitle(R.string.leave_conversation);
            leaveConversation.setVisible(!isSharing);
        }
    }

    /**
     * videoCall picks makeVideoCall or makeVoiceCall. The room's bridge data, from the own-room
     * info or the group's XMPP room, is passed along with the dialled number.
     */
    private static void handleCallRoom(boolean videoCall, ChatBean currentChatBean, Activity activity) {
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        String chatId = currentChatBean.getSessionId();
        String ownRoomId = chatManager.getOwnRoomId();
        String call = "";
        RoomBridgeData callRoomBridgeData;
        XMPPContact roomContact = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(chatId);
        // A null own room id never matches. The own room dials its conference number; other rooms
        // prefer the UVS SIP number and fall back to the room contact's call id, otherwise an
        // empty string is dialled.
        if (chatId.equals(ownRoomId)) {
            callRoomBridgeData = chatManager.getMyRoomInfoData();
            call = callRoomBridgeData.getConferenceNumber();
        } else {
            callRoomBridgeData = ((GroupChatBean) currentChatBean).getXmppRoom().getData();
            if (currentChatBean != null && "UVS".equalsIgnoreCase(callRoomBridgeData.getConfType())) {
                call = callRoomBridgeData.getUVSSIPNumber();
            } else if (roomContact != null) {
                call = roomContact.getMyRoomCallId();
            }
        }
        CallHelper callHelper = new CallHelper(activity);
        if (videoCall) {
            callHelper.makeVideoCall(call, callRoomBridgeData);
        } else {
            callHelper.makeVoiceCall(call, callRoomBridgeData);
        }
    }

    /**
     * Returns an empty string when the contact is null. Otherwise it starts from the contact's SIP
     * URI and replaces it with the first address-book entry's priority number when the chat id
     * matches any entry. For example, a contact with two address-book entries dials the first
     * entry's priority number.
     */
    private static String getPriorityNumberForXmppContact(String chatId, XMPPContact contact) {
        String sipUri = "";
        if (contact != null) {
            sipUri = contact.getSipUri();
            ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressbook().getContactsByJid(chatId);
            if (extendedContacts != null && !extendedContacts.isEmpty()) {
                sipUri = extendedContacts.get(0).getPriorityNumber();
            }
        }
        return sipUri;
    }

}
