package com.evbevex.clover.util.format;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text written in a small wiki-like markup into tokens:
 * <ul>
 * <li><code>[target]</code> is a link: token 1 (link start), the target as literal text (7), and
 * token 2 (link end). The target is read literally up to the next <code>]</code>; an unclosed
 * link runs to the end of the text and has no end token.</li>
 * <li><code>*</code> turns bold on (3) and off again (4).</li>
 * <li><code>_</code> turns italic on (5) and off again (6).</li>
 * <li>A line of four or more <code>-</code> is a horizontal rule (8); its line break belongs to it.</li>
 * <li>Everything else is literal text (7). A backslash takes the next character literally, so
 * <code>\*</code>, <code>\_</code>, <code>\[</code>, <code>\]</code> and <code>\\</code> print the
 * character itself.</li>
 * </ul>
 * The text of a markup token is the markup as written. The whole text is read by the constructor,
 * which throws {@link FormatException} for a null text, a <code>]</code> outside a link, or a
 * backslash at the very end.
 */
public class MarkupTokenizer {

    public static final int LINK_START = 1;
    public static final int LINK_END = 2;
    public static final int BOLD_START = 3;
    public static final int BOLD_END = 4;
    public static final int ITALIC_START = 5;
    public static final int ITALIC_END = 6;
    public static final int TEXT = 7;
    public static final int RULE = 8;

    private final List types = new ArrayList();
    private final List texts = new ArrayList();
    private int pos = 0;
    private String tokenText = null;

    public MarkupTokenizer(String raw) throws FormatException {
        if (raw == null) {
            throw new FormatException("no text to format");
        }
        boolean bold = false;
        boolean italic = false;
        StringBuffer text = new StringBuffer();
        int len = raw.length();
        int i = 0;
        while (i < len) {
            char c = raw.charAt(i);
            int ruleEnd = (i == 0 || raw.charAt(i - 1) == '\n') ? ruleEnd(raw, i) : -1;
            if (ruleEnd > 0) {
                add(text, RULE, raw.substring(i, ruleEnd));
                i = ruleEnd;
            } else if (c == '\\') {
                if (i + 1 >= len) {
                    throw new FormatException("backslash at the end of the text");
                }
                text.append(raw.charAt(i + 1));
                i += 2;
            } else if (c == '[') {
                add(text, LINK_START, "[");
                i++;
                while (i < len && raw.charAt(i) != ']') {
                    if (raw.charAt(i) == '\\' && i + 1 < len) {
                        i++;
                    }
                    text.append(raw.charAt(i));
                    i++;
                }
                if (i < len) {
                    add(text, LINK_END, "]");
                    i++;
                }
            } else if (c == ']') {
                throw new FormatException("link end without a link start at " + i);
            } else if (c == '*') {
                add(text, bold ? BOLD_END : BOLD_START, "*");
                bold = !bold;
                i++;
            } else if (c == '_') {
                add(text, italic ? ITALIC_END : ITALIC_START, "_");
                italic = !italic;
                i++;
            } else {
                text.append(c);
                i++;
            }
        }
        add(text, 0, null);
    }

    /** The end (after its line break) of a rule line starting at start, or -1 if it is none. */
    private static int ruleEnd(String raw, int start) {
        int i = start;
        while (i < raw.length() && raw.charAt(i) == '-') {
            i++;
        }
        if (i - start < 4 || (i < raw.length() && raw.charAt(i) != '\n')) {
            return -1;
        }
        return i < raw.length() ? i + 1 : i;
    }

    /** Adds the pending literal text as a token, then the given token unless its type is 0. */
    private void add(StringBuffer text, int type, String markup) {
        if (text.length() > 0) {
            types.add(new Integer(TEXT));
            texts.add(text.toString());
            text.setLength(0);
        }
        if (type != 0) {
            types.add(new Integer(type));
            texts.add(markup);
        }
    }

    public boolean hasMoreTokens() {
        return pos < types.size();
    }

    /**
     * Moves to the next token and returns its type.
     * @throws FormatException if there are no more tokens
     */
    public int nextToken() throws FormatException {
        if (!hasMoreTokens()) {
            throw new FormatException("no more tokens");
        }
        tokenText = (String) texts.get(pos);
        return ((Integer) types.get(pos++)).intValue();
    }

    /** The text of the current token: the literal text, or the markup as written. */
    public String getTokenText() {
        return tokenText;
    }
}
