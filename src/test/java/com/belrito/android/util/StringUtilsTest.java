/*
 * Checks the phone number match, the CJK name test and the splitting of a JID into user name and
 * server, including null and empty input.
 */
package com.belrito.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void phoneNumbersMatchWithOrWithoutCountryCode() {
        // Spacing, dashes and a leading country code are ignored, yet two empty strings still do
        // not match.
        assertTrue(StringUtils.isPhoneMatch("+1 415-555-0100", "4155550100"));
        assertFalse(StringUtils.isPhoneMatch("+14155550100", "+14155550199"));
        assertFalse(StringUtils.isPhoneMatch(null, "4155550100"));
        assertFalse(StringUtils.isPhoneMatch("", ""));
    }

    @Test
    public void cjkNamesAreRecognised() {
        // One CJK character is enough, even beside Latin letters; an accented Latin name is not
        // CJK.
        assertTrue(StringUtils.isCJKName("Li 李"));
        assertTrue(StringUtils.isCJKName("김"));
        assertFalse(StringUtils.isCJKName("Zoë"));
        assertFalse(StringUtils.isCJKName(null));
    }

    @Test
    public void jidIsSplitIntoNameAndServer() {
        assertEquals("alice", StringUtils.parseName("alice@example.com/phone"));
        assertEquals("example.com", StringUtils.parseServer("alice@example.com/phone"));
        assertEquals("", StringUtils.parseName(null));
    }
}
