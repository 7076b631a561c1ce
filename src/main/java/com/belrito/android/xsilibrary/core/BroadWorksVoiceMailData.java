/*
 * Immutable holder of the Voice Messaging switch and its three redirect flags, all set in the
 * constructor, so a changed setting needs a new object.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The Voice Messaging service settings.
 */
public class BroadWorksVoiceMailData {

    private final boolean active;
    /**
     * Stored independently of the busy and no-answer flags, and nothing here reconciles them, so
     * all three can be true at once; each is returned as given even when active is false.
     */
    private final boolean alwaysRedirectToVoiceMail;
    private final boolean busyRedirectToVoiceMail;
    private final boolean noAnswerRedirectToVoiceMail;

    public BroadWorksVoiceMailData(boolean active, boolean alwaysRedirectToVoiceMail, boolean busyRedirectToVoiceMail,
            boolean noAnswerRedirectToVoiceMail) {
        this.active = active;
        this.alwaysRedirectToVoiceMail = alwaysRedirectToVoiceMail;
        this.busyRedirectToVoiceMail = busyRedirectToVoiceMail;
        this.noAnswerRedirectToVoiceMail = noAnswerRedirectToVoiceMail;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAlwaysRedirectToVoiceMail() {
        return alwaysRedirectToVoiceMail;
    }

    public boolean isBusyRedirectToVoiceMail() {
        return busyRedirectToVoiceMail;
    }

    public boolean isNoAnswerRedirectToVoiceMail() {
        return noAnswerRedirectToVoiceMail;
    }
}
