/*
 * Maps the five XML special characters to entities and back, escaping one character at a time and
 * unescaping with chained replacements. Escaping and then unescaping gives back the input: "&lt;"
 * escapes to "&amp;lt;" and unescapes to "&lt;" again.
 */
package com.belrito.android.xsilibrary.util;

/**
 * Escapes text for XML content and reads it back.
 */
public class XMLHelper {

    /**
     * Replaces the five XML special characters by their entities. null stays null.
     */
    public static String escapeForXML(String text) {
        if (text == null) {
            return null;
        }
        // Sized for text with nothing to escape. Each special character makes the output longer:
        // "a<b" has 3 characters and becomes "a&lt;b" with 6, so the builder grows as needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the five XML entities back into their characters. "&amp;" is done last, so
     * "&amp;lt;" becomes "&lt;" and not "<". null stays null.
     */
    public static String unescapeForXML(String text) {
        if (text == null) {
            return null;
        }
        // None of the first four patterns occurs inside an escaped ampersand. "&amp;lt;" has no
        // "&lt;" in it, so only the last replacement touches it.
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
