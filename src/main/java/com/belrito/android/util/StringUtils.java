/*
 * Wraps string checks so a null input gets a fixed answer without reaching the libraries. Phone
 * matching goes to libphonenumber, JID parsing goes to Smack, and the script check walks the
 * name's code points.
 */
package com.belrito.android.util;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Null-safe string helpers.
 */
public class StringUtils
{
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * Any libphonenumber result other than no match or not a number counts, so a number without a
     * country code still matches the full one. Empty numbers never match.
     */
    public static boolean isPhoneMatch(String first, String second)
    {
        if (isEmpty(first) || isEmpty(second))
        {
            return false;
        }
        PhoneNumberUtil.MatchType res = PhoneNumberUtil.getInstance().isNumberMatch(first, second);
        return !PhoneNumberUtil.MatchType.NO_MATCH.equals(res) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(res);
    }

    /**
     * True if the name holds a Chinese, Japanese or Korean character.
     */
    public static boolean isCJKName(String name)
    {
        if (name == null)
        {
            return false;
        }
        for (int i = 0; i < name.length(); )
        {
            // Stepping by code point, not by char, keeps characters outside the Basic Multilingual
            // Plane whole, such as rare Han ideographs stored as a surrogate pair; a char-by-char
            // loop would split them into surrogates that have no script.
            int codePoint = name.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL)
            {
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * The user part of a JID, e.g. "alice" of "alice@example.com/phone"; "" if there is none.
     */
    public static String parseName(String jid)
    {
        // A null JID is answered here without calling Smack, and parseServer below does the same.
        return (jid == null) ? "" : org.jivesoftware.smack.util.StringUtils.parseName(jid);
    }

    /**
     * The server part of a JID, e.g. "example.com" of "alice@example.com/phone".
     */
    public static String parseServer(String jid)
    {
        return (jid == null) ? "" : org.jivesoftware.smack.util.StringUtils.parseServer(jid);
    }
}
