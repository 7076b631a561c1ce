/*
 * Ties a roster contact to the Smack chat used to message it, and works out the title shown for
 * the conversation.
 */
package com.belrito.android.common.chat;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;

/**
 * A 1:1 chat with a buddy. Its Smack chat is dropped with the connection and bound again when the
 * chat is used after a reconnect.
 */
public class SingleChatBean extends ChatBean {

    private final XMPPContact contact;
    /**
     * Not final, because setChat rebinds it; code outside this package can only read it.
     */
    private Chat chat;

    public SingleChatBean(XMPPContact contact, Chat chat) {
        super(contact.getUri(), CHAT_TYPE_SINGLE);
        this.contact = contact;
        this.chat = chat;
    }

    public XMPPContact getContact() {
        return contact;
    }

    public Chat getChat() {
        return chat;
    }

    void setChat(Chat chat) {
        this.chat = chat;
    }

    /**
     * The buddy's name from the address book, else the roster's.
     */
    @Override
    public String getTitle() {
        // The address book is asked first on every call, so a name edited there shows at once;
        // when it holds several entries for the session, the first one is used.
        ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager()
                .getAddressbook().getContactsByJid(getSessionId());
        if (!contacts.isEmpty()) {
            return ContactUtils.getDisplayName(contacts.get(0));
        }
        return contact.getDisplayName();
    }
}
