/*
 * Mutable bean for one location, built with the no-argument constructor and filled through
 * setters; every flag starts false and both strings start null. The same instances sit in
 * BroadWorksAnywhereData's list and in BroadWorksServiceInfo's copy of it, so a setter called on
 * one changes what both lists show.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One BroadWorks Anywhere location: a phone number that rings along with the user's own.
 */
public class BroadWorksAnywhereLocData {

    private String telephoneNumber;
    private String description;
    /**
     * A switch for this location alone, separate from the service-wide alert flags in
     * BroadWorksAnywhereData.
     */
    private boolean active;
    private boolean answerConfirmation;
    private boolean callControl;
    /**
     * Read through useDiversionInhibitor(), whose name matches the field instead of the is/has
     * form used by the other getters.
     */
    private boolean useDiversionInhibitor;

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean hasAnswerConfirmation() {
        return answerConfirmation;
    }

    public void setAnswerConfirmation(boolean answerConfirmation) {
        this.answerConfirmation = answerConfirmation;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean useDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }
}
