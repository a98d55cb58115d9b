/*
 * Replaces tokens in text, using either a number's decimal text or a string as the value.
 */
package net.fenvatro.util;

/**
 * Text helpers for URL templates.
 */
public final class Utils {
    /** Replaces every occurrence of token with the value's decimal text. */
    public static String replace(String text, String token, float value) {
        return replace(text, token, Float.toString(value));
    }

    public static String replace(String text, String token, int value) {
        return replace(text, token, Integer.toString(value));
    }

    public static String replace(String text, String token, String value) {
        StringBuffer b = new StringBuffer();
        int start = 0;
        int index;
        while ((index = text.indexOf(token, start)) != -1) {
            b.append(text.substring(start, index)).append(value);
            // Scanning resumes after the token, so an inserted value is never scanned again:
            // replacing "{z}" with 3 in "{z}/{z}" gives "3/3".
            start = index + token.length();
        }
        return b.append(text.substring(start)).toString();
    }
}
