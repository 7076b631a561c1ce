/*
 * Holds the user's allowed security classification levels and the level in effect, and forwards
 * changes to one optional listener. setSecurityClassificationData enables the feature only when at
 * least one level is allowed. It resets the current level to the override if one is set, or else
 * to the first allowed level. Level change requests go to the VoIP manager on a new thread.
 * inCallSecurityClassificationLevelModified later records the result and tells the listener. The
 * feature counts as enabled only when both the UC configuration and the received data allow it.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * SecurityClassificationManager manages all Security Classification related requests.
 *
 */
public class SecurityClassificationManager {
    private static final String TAG = Log.getTagClient(SecurityClassificationManager.class);
    /**
     * Null until data is first set; the getters below treat null and an empty allowed list alike.
     */
    private SecurityClassificationData securityClassificationData;
    /**
     * Changed only by setting data or by a level-modified response;
     * modifySecurityClassificationLevel compares against it to skip requests that would change
     * nothing.
     */
    private String currentSecurityClassificationLevel = "";
    /**
     * Only one listener is held; setting another replaces it.
     */
    private SecurityClassificationEventListener classificationListener = null;
    /**
     * Reflects the last data received; isSecurityClassificationEnabled also requires the
     * configuration flag.
     */
    private boolean isSecurityClassificationEnabled = false;

    public void setSecurityClassificationEventListener(SecurityClassificationEventListener listener) {
        this.classificationListener = listener;
    }

    /**
     * remove listener
     */
    public void removeSecurityClassificationEventListener() {
        this.classificationListener = null;
    }

    /**
     * @return true if security classification is enabled, false otherwise.
     */
    public boolean isSecurityClassificationEnabled() {
        UCConfiguration config = CallController.getInstance().getUCConfiguration();
        // A missing configuration counts as disabled.
        return config != null && config.isSecurityClassificationEnabled() && isSecurityClassificationEnabled;
    }


    /**
     * Sets Security Classification Data
     * If allowedLevels array is not empty, Security Classification is enabled
     */
    public void setSecurityClassificationData(String[] allowedLevels, String overrideLevel) {
        // allowedLevels must not be null, as Arrays.asList would throw; the levels are copied into
        // a new list.
        SecurityClassificationData data = new SecurityClassificationData();
        data.setAllowedLevels(new ArrayList<String>(Arrays.asList(allowedLevels)));
        data.setOverrideLevel(overrideLevel);
        setSecurityClassificationData(data);
        // if allowed security classification levels exist
        // then security classification is enabled
        if (this.securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty()) {
            isSecurityClassificationEnabled = true;
        } else {
            isSecurityClassificationEnabled = false;
        }
        if (this.classificationListener != null) {
            if (isSecurityClassificationEnabled) {
                this.classificationListener.onSecurityClassificationUpdated();
            } else {
                this.classificationListener.onSecurityClassificationDisabled();
            }
        }
    }

    /**
     * When the security classification intervals is invalid
     */
    public void onSecurityClassificationDisabled() {
        // The current level is recomputed from the newly constructed data object.
        setSecurityClassificationData(new SecurityClassificationData());
        isSecurityClassificationEnabled = false;
        if (this.classificationListener != null) {
            this.classificationListener.onSecurityClassificationDisabled();
        }
    }

    public void onSecurityClassificationIndicationFailed() {
        if (this.classificationListener != null) {
            this.classificationListener.onSecurityClassificationIndicationFailed();
        }
    }

    /**
     * Method called when we receive a response from modifySecurityClassificationLevel method
     */
    public void inCallSecurityClassificationLevelModified(String newSecurityClassificationLevel) {
        // A null response keeps the previous level, but the listener is still told, with null.
        if (newSecurityClassificationLevel != null) {
            this.currentSecurityClassificationLevel = newSecurityClassificationLevel;
        }
        if (this.classificationListener != null) {
            this.classificationListener.onSecurityClassificationLevelModified(newSecurityClassificationLevel);
        }
    }

    /**
     * @return assigned security classification level
     */
    public String getAssignedSecurityClassificationLevel() {
        // The list order matters: the first entry is the assigned level and the last is the
        // lowest, so {"TOP","MID","LOW"} gives "TOP" here and "LOW" from getLowestSecurityLevel.
        return (securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty()) ?
                this.securityClassificationData.getAllowedLevels().get(0) :  "";
    }

    /**
     * @return list containing allowed security classification levels
     */
    public ArrayList<String> getAllowedSecurityClassificationLevels() {
        // Returns the stored list itself, and null rather than an empty list when there are no
        // levels.
        return (securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty()) ?
                securityClassificationData.getAllowedLevels() :  null;
    }

    /**
     * @return the lowest security level defined in {@code SecurityClassificationData#getAllowedLevels()}
     */
    public String getLowestSecurityLevel() {
        return (securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty()) ?
                this.securityClassificationData.getAllowedLevels().get(this.securityClassificationData.getAllowedLevels().size()-1) :  "";
    }

    /**
     * @return current security classification level
     */
    public String getCurrentSecurityClassificationLevel() {
        return currentSecurityClassificationLevel;
    }

    /**
     * Request to modify the security classification level setting.
     */
    public void modifySecurityClassificationLevel(final String newSecurityClassificationLevel) {
        // Empty values and values equal to the current level, ignoring case, are skipped: with the
        // current level "Secret", "SECRET" sends nothing. The current level is not changed here,
        // only when the response arrives.
        if (!TextUtils.isEmpty(newSecurityClassificationLevel) && !this.currentSecurityClassificationLevel.equalsIgnoreCase(newSecurityClassificationLevel)) {
            // The send runs off the caller's thread, and the caller does not wait for a result.
            new Thread() {
                @Override
                public void run() {
                    CallController.getInstance().getVoipManager().sendSecurityClassificationLevel(newSecurityClassificationLevel);
                };
            }.start();
        }
    }

    /**
     * The data must be stored before the level is computed, because the computation reads it.
     */
    private void setSecurityClassificationData(SecurityClassificationData securityClassificationData) {
        this.securityClassificationData = securityClassificationData;
        this.currentSecurityClassificationLevel = getActualSecurityClassificationLevel();
    }

    /**
     * get actual security classification level.
     * When override level is set it takes precedence over assigned securityClassification level.
     */
    private String getActualSecurityClassificationLevel() {
        // Example: override "X" with allowed {"A"} gives "X"; an empty or null override gives "A";
        // no data gives "".
        return (securityClassificationData != null && !TextUtils.isEmpty(securityClassificationData.getOverrideLevel()))
                ? securityClassificationData.getOverrideLevel() : getAssignedSecurityClassificationLevel();
    }
}
