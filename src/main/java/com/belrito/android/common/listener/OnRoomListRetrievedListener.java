/*
 * Two callbacks, one per retrieval, so each can be handled on its own.
 */
package com.belrito.android.common.listener;

/**
 * Listener for the room list and the own room id being retrieved.
 */
public interface OnRoomListRetrievedListener {

    void onRoomListRetrieved();

    void onOwnRoomIdRetrieved();
}
