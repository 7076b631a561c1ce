/*
 * Checks two signs in order and stops at the first hit: the build tags, then a fixed list of su
 * and Superuser paths.
 */
package com.belrito.android.common.utils;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted.
 */
public class RootingUtils {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    /**
     * A device counts as rooted when its build is signed with test keys or an su binary or
     * Superuser app is present.
     */
    public static boolean isPhoneRooted() {
        String buildTags = Build.TAGS;
        // Build.TAGS may be null, and contains is a plain substring match.
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Only existence is checked; the file is never opened or run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
