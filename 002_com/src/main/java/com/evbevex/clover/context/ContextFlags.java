/*
 * Maps sixteen keyword strings to distinct single-bit flags and turns space- or comma-separated
 * keyword lists into masks. Parsing starts from ALL_BITS and clears the bit of each listed
 * keyword, so a set bit means that kind of context is still included. The static block fills the
 * keyword map first and then builds a sorted, unmodifiable keyword list from it. An instance wraps
 * one such mask.
 */
package com.evbevex.clover.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Represents a collection of predefined context flags used to filter out static
 * type flags like "static" or "method" etc.
 *
 */
public class ContextFlags {
    /**
     * Each constant is one distinct bit in the low 16 bits, so flags combine by OR without
     * overlapping.
     */
    public static final int STATIC = 0x0001;
    public static final int INSTANCE = 0x0002;
    public static final int CONSTRUCTOR = 0x0004;
    public static final int METHOD = 0x0008;
    public static final int SWITCH = 0x0010;
    public static final int WHILE = 0x0020;
    public static final int DO = 0x0040;
    public static final int FOR = 0x0080;
    public static final int IF = 0x0100;
    public static final int ELSE = 0x200;
    public static final int TRY = 0x0400;
    public static final int CATCH = 0x0800;
    public static final int FINALLY = 0x1000;
    public static final int SYNC = 0x2000;
    public static final int ASSERT = 0x4000;
    public static final int DEPRECATED = 0x8000;

    /**
     * The OR of all sixteen flags above.
     */
    public static final int ALL_BITS = 0xffff;

    private static final List KEYWORDS;

    private static final HashMap KEYWORD_FLAGS = new HashMap();

    static {
        KEYWORD_FLAGS.put("static", new Integer(STATIC));
        KEYWORD_FLAGS.put("instance", new Integer(INSTANCE));
        KEYWORD_FLAGS.put("constructor", new Integer(CONSTRUCTOR));
        KEYWORD_FLAGS.put("method", new Integer(METHOD));
        KEYWORD_FLAGS.put("switch", new Integer(SWITCH));
        KEYWORD_FLAGS.put("while", new Integer(WHILE));
        KEYWORD_FLAGS.put("do", new Integer(DO));
        KEYWORD_FLAGS.put("for", new Integer(FOR));
        KEYWORD_FLAGS.put("if", new Integer(IF));
        KEYWORD_FLAGS.put("else", new Integer(ELSE));
        KEYWORD_FLAGS.put("try", new Integer(TRY));
        KEYWORD_FLAGS.put("catch", new Integer(CATCH));
        KEYWORD_FLAGS.put("finally", new Integer(FINALLY));
        KEYWORD_FLAGS.put("sync", new Integer(SYNC));
        KEYWORD_FLAGS.put("assert", new Integer(ASSERT));
        // The key includes the at sign, while the synchronized flag is keyed as "sync".
        KEYWORD_FLAGS.put("@deprecated", new Integer(DEPRECATED));

        // The sort gives getKeywords a fixed alphabetical order regardless of HashMap order;
        // "@deprecated" sorts first because '@' comes before lowercase letters.
        ArrayList list = new ArrayList(KEYWORD_FLAGS.keySet());
        Collections.sort(list);
        KEYWORDS = Collections.unmodifiableList(list);
    }

    public static List getKeywords() {
        return KEYWORDS;
    }


    /**
     * @return 0 if the keyword isn't found
     */
    public static int flagValue(String keyword) {
        // Lookup is case-sensitive, so "Static" is not found.
        Integer value = (Integer) KEYWORD_FLAGS.get(keyword);
        if (value != null) {
            return value.intValue();
        } else {
            // Returning 0 means clearing ~0 leaves a mask unchanged, so unknown words in a filter
            // string are silently ignored.
            return 0;
        }
    }

    public static boolean isKeyword(String keyword) {
        return KEYWORD_FLAGS.get(keyword) != null;
    }

    /**
     * Bit mask representing context flags.
     */
    private int mask = ALL_BITS;

    /**
     * The mask is stored as given and is not limited to ALL_BITS.
     */
    public ContextFlags(int mask) {
        this.mask = mask;
    }

    /**
     * Example: "static, if" yields tokens "static" and "if", so mask = 0xffff & ~0x0001 & ~0x0100
     * = 0xfefe; consecutive delimiters produce no empty tokens, and null keeps ALL_BITS.
     */
    public ContextFlags(String dbctxStr) {
        mask = ALL_BITS;
        try {
            if (dbctxStr != null) {
                StringTokenizer st = new StringTokenizer(dbctxStr, " ,");
                while (st.hasMoreTokens()) {
                    String keyword = st.nextToken();
                    mask &= ~ContextFlags.flagValue(keyword);
                }
            }
        } catch (NoSuchElementException e) {
            // ignore parsing exception
            mask = ALL_BITS;
        }

    }

    /**
     * @return a flag mask represented by the String
     */
    public static int maskFromString(String dbctxStr) {
        // Same parsing as the String constructor, but it returns the mask without creating an
        // instance.
        int mask = ALL_BITS;
        try {
            if (dbctxStr != null) {
                StringTokenizer st = new StringTokenizer(dbctxStr, " ,");
                while (st.hasMoreTokens()) {
                    String keyword = st.nextToken();
                    mask &= ~ContextFlags.flagValue(keyword);
                }
            }
        } catch (NoSuchElementException e) {
            // ignore parsing exception
            mask = ALL_BITS;
        }
        return mask;
    }


    public int getMask() {
        return mask;
    }

    /**
     * A shared instance with every flag bit set, meaning nothing is filtered out.
     */
    public static final ContextFlags ALL_SET = new ContextFlags(ContextFlags.ALL_BITS);

}
