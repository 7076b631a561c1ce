/*
 * Callbacks through which SecurityClassificationManager reports disabled, updated, level-changed
 * and failed-indication events.
 */
package com.belrito.android.common.module;

public interface SecurityClassificationEventListener {
    void onSecurityClassificationDisabled();
    void onSecurityClassificationUpdated();
    void onSecurityClassificationLevelModified(String newSecurityClassificationLevel);
    void onSecurityClassificationIndicationFailed();
}
