/*
 * Null-aware string checks: null counts as empty, and two nulls count as the same string.
 */
package com.amazon.whisperlink.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean sameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
