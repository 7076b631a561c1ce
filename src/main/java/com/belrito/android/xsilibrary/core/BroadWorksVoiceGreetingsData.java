/*
 * Immutable holder of the two announcement selections and the ring count, all set in the
 * constructor. The selections are kept as the strings passed in, and the ring count is stored with
 * no range check.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The voice mail greetings: which announcement is played when busy and when not answered, and
 * after how many rings an unanswered call goes to voice mail.
 */
public class BroadWorksVoiceGreetingsData {

    private final String busyAnnouncementSelection;
    private final String noAnswerAnnouncementSelection;
    /**
     * Applies to the no-answer case only; this class holds no ring count for the busy case.
     */
    private final int noAnswerNumberOfRings;

    public BroadWorksVoiceGreetingsData(String busyAnnouncementSelection, String noAnswerAnnouncementSelection,
            int noAnswerNumberOfRings) {
        this.busyAnnouncementSelection = busyAnnouncementSelection;
        this.noAnswerAnnouncementSelection = noAnswerAnnouncementSelection;
        this.noAnswerNumberOfRings = noAnswerNumberOfRings;
    }

    public String getBusyAnnouncementSelection() {
        return busyAnnouncementSelection;
    }

    public String getNoAnswerAnnouncementSelection() {
        return noAnswerAnnouncementSelection;
    }

    public int getNoAnswerNumberOfRings() {
        return noAnswerNumberOfRings;
    }
}
