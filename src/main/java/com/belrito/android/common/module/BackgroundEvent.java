/*
 * Mutable holder for a pending subscription request or room invite. Identity ignores name, room
 * and password, so a second event of the same type from the same inviter counts as a duplicate in
 * a set or a contains check.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

/**
 * A subscription request (type 0) or room invite (type 1) that waits to be shown. Two events are
 * the same event when their type and inviter match.
 */
public class BackgroundEvent {

    private int type;
    private String inviter;
    private String name;
    private String room;
    private String password;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BackgroundEvent)) {
            return false;
        }
        BackgroundEvent other = (BackgroundEvent) o;
        // TextUtils.equals treats two null inviters as equal.
        return type == other.type && TextUtils.equals(inviter, other.inviter);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal events hash alike. For example, type 1 with
        // a null inviter hashes to 31.
        return 31 * type + (inviter == null ? 0 : inviter.hashCode());
    }
}
