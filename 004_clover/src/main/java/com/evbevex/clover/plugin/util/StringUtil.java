package com.evbevex.clover.plugin.util;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
