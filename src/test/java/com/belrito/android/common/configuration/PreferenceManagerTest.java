/*
 * Checks that the preference store returns the caller's default for an unknown key, and that a
 * second store under the same key replaces the first.
 */
package com.belrito.android.common.configuration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preference store that keeps the SIP stack's data, on the SQLCipher stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {

    @Test
    public void storesReplacesAndReadsBackAValue() {
        PreferenceManager preferences = new PreferenceManager(RuntimeEnvironment.getApplication());
        assertEquals("none", preferences.getPreference("sip.state", "none"));

        preferences.storePreference("sip.state", "first");
        preferences.storePreference("sip.state", "second");

        // The empty default is ignored here because the key now holds a value.
        assertEquals("second", preferences.getPreference("sip.state", ""));
    }
}
