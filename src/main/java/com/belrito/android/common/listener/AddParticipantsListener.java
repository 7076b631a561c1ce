/*
 * One callback; the chat bean passed tells which chat the chooser belongs to.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;

/**
 * Listener for opening the participant chooser of a chat.
 */
public interface AddParticipantsListener {

    void onAddParticipantChooser(ChatBean chatBean);
}
