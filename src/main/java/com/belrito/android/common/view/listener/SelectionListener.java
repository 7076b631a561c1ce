/*
 * Each select call names what to highlight, by the type of item the right panel shows. Each remove
 * call clears the highlight of that kind of item.
 */
package com.belrito.android.common.view.listener;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Listener that keeps the list rows of what the right panel shows selected.
 */
public interface SelectionListener {

    /**
     * There are two overloads for the two contact types; a contact of either kind goes to the
     * matching one.
     */
    void onSelectContact(AbstractContact contact);

    void onSelectContact(ContactInfo contact);

    void onRemoveContactSelection();

    void onSelectChat(ChatBean chatBean);

    void onRemoveChatSelection();

    void onSelectCurrentCall(Call call);

    void onRemoveCallSelection();

    void onSelectCallLog(CallLogInfo info);

    void onRemoveCallLogSelection();
}
