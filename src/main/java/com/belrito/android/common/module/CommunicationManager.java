package com.belrito.android.common.module;

import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.utils.JidInitials;
import com.belrito.android.util.SipSimpleUtils;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.conferencing.RoomBridgeData;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Manager class.
 */
public class CommunicationManager {

    /**
     * Caches the chat for each call id; a stored null marks a call already looked up with no chat,
     * so the search is not repeated.
     */
    private SparseArray<ChatBean> chats = new SparseArray<>();

    /**
     * Check if is active call for chat.
     * @param findChatBySipUriOrMsrpUri chat bean
     * @return boolean
     */
    public boolean hasActiveCallForChat(ChatBean findChatBySipUriOrMsrpUri) {
        if (findChatBySipUriOrMsrpUri != null) {
            Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
            ChatBean chatForCall = getChatBeanForCall(currentCall);
            // Also true when both are null, but a null argument was already excluded above.
            if (findChatBySipUriOrMsrpUri.equals(chatForCall)) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Get jid for a phone number.
     * @param number phone number
     * @return JidInitials jid initials
     */
    public JidInitials getJidForNumber(String number) {
        JidInitials jidInitials = null;
        XMPPContactManager manager = ClientCommonApplication.getInstance().getXmppContactManager();
        // A number equal to the user's own room number yields no contact.
        String ownMyRoomNumber = MockMSRPChatManager.getInstance().getMyRoomInfoData().getConferenceNumber();
        if (!number.equals(ownMyRoomNumber)) {
            //get phone number of contact
            ArrayList<AbstractContact> listOfContacts = new ArrayList<>();
            // Copied so the loop walks a snapshot instead of the address book's own list.
            listOfContacts.addAll(manager.getAddressbook().getContactList());
            for (AbstractContact contact : listOfContacts) {
                if (contact instanceof ExtendedContact) {
                    ExtendedContact extendedContact = (ExtendedContact) contact;

                    for (Communication phone : extendedContact.getAllNumbers()) {
                        if (StringUtils.isPhoneMatch(number, phone.getNumber())) {
                            if (!extendedContact.getJidList().isEmpty()) {
                                jidInitials = new JidInitials(extendedContact.getJidList().get(0), ContactUtils.getInitials(extendedContact));
                            }
                            // Returns at the first number that matches, even if that contact has
                            // no jid and the result is null.
                            return jidInitials;
                        }
                    }
                }
            }
        }

        return jidInitials;
    }

    /**
     * Find a call for chat.
     * @param findChatBySipUriOrMsrpUri chat bean
     * @return Call containing the chat bean
     */
    public Call getCallForChat(ChatBean findChatBySipUriOrMsrpUri) {
        if (findChatBySipUriOrMsrpUri != null) {
            ArrayList<Call> allCalls = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getAllCalls();
            for (Call call : allCalls) {
                ChatBean chatForCall = getChatBeanForCall(call);
                if (findChatBySipUriOrMsrpUri.equals(chatForCall)) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Find the chat for the respective call.
     * Assumes the chat contains only 1 person, if you pass a conference call you get null a result
     * @param call call to get ChatBean for
     * @return ChatBean the matching Chat.
     */
    public ChatBean getChatBeanForCall(Call call) {
        // Conference and FAC calls, and missing chat licence, never get a chat and are not cached.
        if (call == null || call.isFAC() || call.isConference() || !LicenseManager.getInstance().isChatLicensed()) {
            return null;
        }
        int id = call.getId();
        // indexOfKey is needed because get alone cannot tell a cached null from an absent key.
        if (chats.indexOfKey(id) >= 0) {
            return chats.get(id);
        } else {
            String originalDialedNumberString = call.getOriginalDialedNumber();
            if (TextUtils.isEmpty(originalDialedNumberString)) {
                // Falls back to the first remote contact's number; this assumes the list has at
                // least one entry.
                originalDialedNumberString = call.getRemoteContactInfosList().get(0).getNumber();
            }

            if (!TextUtils.isEmpty(originalDialedNumberString)) {
                originalDialedNumberString = SipSimpleUtils.partialStripSipUri(originalDialedNumberString);
                // Both sides are stripped and have "#" removed the same way so equals can compare
                // them.
                originalDialedNumberString = originalDialedNumberString.replace("#", "");
            }

            if (TextUtils.isEmpty(originalDialedNumberString)) {
                return null;
            } else {
                // if not in contact list we need to provide the complete uri
                // if in contactList we only need to provide the jid of the contact
                //case normal contact or unknown contact (unknown contacts get modelled as my room contacts internally)
                String xmppUri = null;
                XMPPContactManager manager = ClientCommonApplication.getInstance().getXmppContactManager();
                RoomBridgeData data = MockMSRPChatManager.getInstance().getMyRoomInfoData();
                String ownMyRoomNumber = data.getConferenceNumber();

                if (!TextUtils.isEmpty(ownMyRoomNumber)) {
                    ownMyRoomNumber = SipSimpleUtils.partialStripSipUri(ownMyRoomNumber);
                    ownMyRoomNumber = ownMyRoomNumber.replace("#", "");
                }

                if (!originalDialedNumberString.equals(ownMyRoomNumber)) { // not from my room

                    //1. get phone number of contact
                    ArrayList<AbstractContact> listOfContacts = new ArrayList<>();
                    listOfContacts.addAll(manager.getAddressbook().getContactList());
                    for (AbstractContact contact : listOfContacts) {
                        if (contact instanceof ExtendedContact) {
                            ExtendedContact extendedContact = (ExtendedContact) contact;
                            if (!extendedContact.getJidList().isEmpty()) {
                                String jidString = extendedContact.getJidList().get(0);
                                //2. try to find a xmpp contact (solution to match phone number from UCASS with the one which would be needed for xmpp conferences based on jid)
                                XMPPContact xmppContact = manager.findContactByXmppUri(jidString);
                                // A vCard call id equal to the dialed number maps straight to that
                                // contact's room.
                                if (null != xmppContact && xmppContact.getvCard() != null && originalDialedNumberString.equals(xmppContact.getvCard().getCallId())) {
                                    xmppUri = xmppContact.getvCard().getRoomId();
                                    break;
                                } else if (null != xmppContact) {

                                    // Otherwise the contact's own room chat is tried, matched by
                                    // its SIP number, which depends on whether the room type is
                                    // UVS.
                                    ChatBean chatBeanByMyRoomNumber = MockMSRPChatManager.getInstance().findChatByXmppUri(xmppContact.getMyRoomId());
                                    if (null != chatBeanByMyRoomNumber && chatBeanByMyRoomNumber instanceof GroupChatBean) {
                                        GroupChatBean groupChatBean = (GroupChatBean) chatBeanByMyRoomNumber;
                                        RoomBridgeData roomBridgeData = groupChatBean.getXmppRoom().getData();
                                        String uvsSipNumberForMyRoom;
                                        if ("UVS".equalsIgnoreCase(roomBridgeData.getConfType())) {
                                            uvsSipNumberForMyRoom = roomBridgeData.getUVSSIPNumber();
                                        } else {
                                            uvsSipNumberForMyRoom = xmppContact.getMyRoomCallId();
                                        }
                                        uvsSipNumberForMyRoom = SipSimpleUtils.partialStripSipUri(uvsSipNumberForMyRoom);
                                        uvsSipNumberForMyRoom = uvsSipNumberForMyRoom.replace("#", "");

                                        if (originalDialedNumberString.equals(uvsSipNumberForMyRoom)) {
                                            // Cached here because this path returns before the
                                            // common caching below.
                                            chats.put(id, chatBeanByMyRoomNumber);
                                            return chatBeanByMyRoomNumber;
                                        }
                                    }
                                }
                                //3. else if we did not find the contact
                                // check if  phone number of contact == calllogged remote phone number
                                Iterator<Communication> iteratorToSearchCommunication = extendedContact.getAllNumbers().iterator();

                                while (iteratorToSearchCommunication.hasNext()) {
                                    Communication communication = iteratorToSearchCommunication.next();
                                    if (StringUtils.isPhoneMatch(call.getDisplayNumber(), communication.getNumber())) {
                                        // Matches on the display number, not the stripped dialed
                                        // number used above.
                                        xmppUri = jidString; //found contact phone == phone at some point, use it
                                        break;
                                    }
                                }
                                if (!TextUtils.isEmpty(xmppUri)) {
                                    break;
                                }
                            }
                        }
                    }
                } else { // from my room
                    // A call to the user's own room maps to the user's own room id.
                    if (!TextUtils.isEmpty(MockMSRPChatManager.getInstance().getOwnRoomId())) {
                        xmppUri = MockMSRPChatManager.getInstance().getOwnRoomId();
                    }
                }
                ChatBean retval = null;
                if (TextUtils.isEmpty(xmppUri)) { // remembering null result
                    // Caching the null result means later calls skip the address-book search until
                    // refreshChatBeanForCall.
                    chats.put(id, retval);
                } else { // known contact or my room found
                    // iterate list and match by xmpp URI sipXMPPuri
                    retval = MockMSRPChatManager.getInstance().findChatByXmppUri(xmppUri);
                    if (null == retval) { // no local chat with these participants and none in DB
                        // create one from the URI
                        XMPPContact contact = manager.findContactByXmppUri(xmppUri);
                        if (null != contact) {
                            // Creates the chat when none exists locally; if the contact cannot be
                            // found either, null is cached.
                            retval = MockMSRPChatManager.getInstance().retrieveContactChat(contact, null);
                        }
                    }

                    chats.put(id, retval);
                }

                return retval;
            }
        }
    }

    /**
     * Refresh calls chat.
     * @param call call containing a chat bean
     */
    public void refreshChatBeanForCall(Call call) {
        // Drops the cached entry first, since getChatBeanForCall would otherwise return the old
        // value.
        chats.delete(call.getId());
        getChatBeanForCall(call);
    }

    /**
     * Release resources.
     */
    public void releaseResources() {
        chats.clear();
    }
}
