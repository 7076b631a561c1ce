/*
 * Immutable pair holding a JID together with the initials given for it at construction.
 */
package com.belrito.android.common.utils;

public class JidInitials {

    private String jid;
    private String initials;

    public JidInitials(String jid, String initials) {
        this.jid = jid;
        this.initials = initials;
    }

    public String getInitials() {
        return initials;
    }

    public String getJid() {
        return jid;
    }
}
