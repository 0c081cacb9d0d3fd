/*
 * Defines sixteen one-bit flags for block kinds, maps lowercase keywords plus "@deprecated" to
 * them, and turns a space- or comma-separated spec of keywords into a mask with those flags
 * cleared. The keyword map is filled in the static initializer, which then derives the sorted
 * keyword list, so that list depends on the map being complete first. A mask keeps the rule that a
 * set bit means the context is enabled.
 */
package com.evbevex.clover.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Bit flags for the block contexts, and the mapping from context keywords to flags.
 */
public class ContextFlags {
    public static final int STATIC = 1;
    public static final int INSTANCE = 2;
    public static final int CONSTRUCTOR = 4;
    public static final int METHOD = 8;
    public static final int SWITCH = 16;
    public static final int WHILE = 32;
    public static final int DO = 64;
    public static final int FOR = 128;
    public static final int IF = 256;
    public static final int ELSE = 512;
    public static final int TRY = 1024;
    public static final int CATCH = 2048;
    public static final int FINALLY = 4096;
    public static final int SYNC = 8192;
    public static final int ASSERT = 16384;
    public static final int DEPRECATED = 32768;

    /**
     * The sum of all sixteen flags, 2^16 - 1, so every context is enabled.
     */
    public static final int ALL = 65535;

    private static final List KEYWORDS;
    /**
     * Declared with its initializer before the static block, so the map already exists when the
     * block fills it.
     */
    private static final HashMap KEYWORD_FLAGS = new HashMap();

    public static List getKeywords() {
        return KEYWORDS;
    }

    public static int flagFor(String keyword) {
        Integer flag = (Integer)KEYWORD_FLAGS.get(keyword);
        if (flag != null) {
            return flag.intValue();
        }
        // Unknown or null keywords map to 0, which the OR tests and maskOf treat as no flag at
        // all.
        return 0;
    }

    public static boolean isKeyword(String word) {
        return (KEYWORD_FLAGS.get(word) != null);
    }

    public static final ContextFlags DEFAULT;

    private int mask = ALL;

    public ContextFlags(int mask) {
        this.mask = mask;
    }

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
        KEYWORD_FLAGS.put("@deprecated", new Integer(DEPRECATED));

        // A sorted copy of the keys, so getKeywords returns them in alphabetical order and callers
        // cannot modify it.
        List l = new ArrayList(KEYWORD_FLAGS.keySet());
        Collections.sort(l);
        KEYWORDS = Collections.unmodifiableList(l);
        
        DEFAULT = new ContextFlags(ALL);
    }

    public ContextFlags(String ctxFilterSpec) {
        mask = maskOf(ctxFilterSpec);
    }

    /**
     * The mask of a spec of keywords to leave out; a null spec gives ALL.
     */
    public static int maskOf(String ctxFilterSpec) {
        int mask = ALL; // all enabled
        try {
            if (ctxFilterSpec == null) {
                return mask;
            }

            // Tokens are split on spaces and commas, so "while for" and "while,for" both give
            // 65535 - 32 - 128 = 65375; an unknown token clears nothing because ~0 keeps every
            // bit.
            StringTokenizer toks = new StringTokenizer(ctxFilterSpec, " ,");
            while (toks.hasMoreTokens()) {
                String kwd = toks.nextToken();
                // Each token removes its flag, once even if repeated. For example, "if,else" gives
                // 65535 - 256 - 512 = 64767.
                mask &= ~flagFor(kwd);
            }
        } catch (NoSuchElementException e) {
            // On this exception the whole spec is dropped and every context stays enabled.
            mask = ALL;
        }
        return mask;
    }

    public int getMask() {
        return mask;
    }
}
