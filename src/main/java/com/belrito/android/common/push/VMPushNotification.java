/*
 * Holds the user and four voicemail counters taken from a push payload's key-value map. The type
 * is fixed to TYPE_VOICE_MAIL, and extractInfo fills every field, passing "" and "0" as fallback
 * values to the inherited getValue.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

/**
 * Voice Mail PUSH entity representation
 */
public class VMPushNotification extends PushNotification {

    private String user;
    private int newVM;
    private int oldVM;
    private int newUrgentVM;
    private int oldUrgentVM;

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the newVM
     */
    public int getNewVM() {
        return newVM;
    }

    /**
     * @return the oldVM
     */
    public int getOldVM() {
        return oldVM;
    }

    /**
     * @return the newUrgentVM
     */
    public int getNewUrgentVM() {
        return newUrgentVM;
    }

    /**
     * @return the oldUrgentVM
     */
    public int getOldUrgentVM() {
        return oldUrgentVM;
    }

    /**
     * Default Constructor
     */
    public VMPushNotification() {
        super(PushNotification.TYPE_VOICE_MAIL);
    }

    @Override
    public void extractInfo(HashMap<String, String> keys) {
        user = getValue(keys, "user", "");
        // Integer.parseInt throws NumberFormatException on non-numeric text, for example "3a".
        // Fields assigned before that point keep their new values.
        newVM = Integer.parseInt(getValue(keys, "newVM",  "0"));
        oldVM = Integer.parseInt(getValue(keys, "oldVM",  "0"));
        newUrgentVM = Integer.parseInt(getValue(keys, "newUrgentVM",  "0"));
        oldUrgentVM = Integer.parseInt(getValue(keys, "oldUrgentVM",  "0"));
    }
}
