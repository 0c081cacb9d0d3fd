/*
 * Scans the source once, left to right. Text that is not a comment, a literal or a keyword
 * collects in a buffer that is flushed to renderPlain just before any other piece is emitted,
 * which keeps the pieces in source order. Block comments are split again into comment text and
 * javadoc tags.
 */
package com.evbevex.clover.reporting.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Splits Java source into plain text, keywords, string literals, comments and javadoc tags, and
 * hands each piece to a subclass. Every character of the input, line ends included, is passed on
 * exactly once and in order, so a subclass can track offsets.
 */
public abstract class SourceRenderer {

    /**
     * Matched against whole identifiers only: "int" goes to renderKeyword, while "integer" or
     * "intValue" stays plain text.
     */
    private static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] {
        "package", "import", "void", "boolean", "byte", "char", "short", "int", "float", "long",
        "double", "private", "public", "protected", "static", "transient", "native",
        "synchronized", "volatile", "class", "extends", "interface", "implements", "this",
        "super", "throws", "assert", "if", "else", "for", "while", "do", "break", "continue",
        "return", "switch", "throw", "case", "default", "try", "finally", "catch", "instanceof",
        "true", "false", "null", "new", "abstract", "final", "strictfp", "const", "goto"}));

    /**
     * Tag names without the '@'; compared with the run of letters after an '@' inside a block
     * comment.
     */
    private static final Set JAVADOC_TAGS = new HashSet(Arrays.asList(new String[] {
        "author", "version", "see", "since", "deprecated", "param", "return", "exception",
        "value", "serial", "inheritDoc", "linkplain", "docRoot", "throws", "link"}));

    public void render(String source) {
        int len = source.length();
        int i = 0;
        StringBuffer plain = new StringBuffer();
        while (i < len) {
            char c = source.charAt(i);
            char next = i + 1 < len ? source.charAt(i + 1) : '\0';
            if (c == '/' && next == '/') {
                flush(plain);
                // The comment stops before its '\n', which joins the plain buffer: "// x\nint"
                // gives renderComment("// x"), then "\n" as plain, then keyword "int".
                int end = source.indexOf('\n', i);
                end = end < 0 ? len : end;
                renderComment(source.substring(i, end));
                i = end;
            } else if (c == '/' && next == '*') {
                flush(plain);
                int end = source.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                renderBlockComment(source.substring(i, end));
                i = end;
            } else if (c == '"' || c == '\'') {
                flush(plain);
                int j = i + 1;
                while (j < len && source.charAt(j) != c && source.charAt(j) != '\n') {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // literal; a backslash as the last character pushes j one past len.
                    j += source.charAt(j) == '\\' ? 2 : 1;
                }
                // Takes the closing quote when found and clamps j to len: for a 4-character source
                // "ab\ j reaches 5 and becomes 4. An unclosed literal stops before its newline.
                j = Math.min(len, j < len && source.charAt(j) == c ? j + 1 : j);
                renderString(source.substring(i, j));
                i = j;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i + 1;
                while (j < len && Character.isJavaIdentifierPart(source.charAt(j))) {
                    j++;
                }
                String word = source.substring(i, j);
                if (KEYWORDS.contains(word)) {
                    flush(plain);
                    renderKeyword(word);
                } else {
                    plain.append(word);
                }
                i = j;
            } else {
                plain.append(c);
                i++;
            }
        }
        flush(plain);
    }

    /** A block comment: javadoc tags inside it go to renderJavadoc, the rest to renderComment. */
    private void renderBlockComment(String comment) {
        int start = 0;
        int i = 0;
        int len = comment.length();
        while (i < len) {
            // Only letters form the tag name. An unknown tag such as "@foo" is passed over without
            // moving start, so it stays inside the comment text.
            if (comment.charAt(i) == '@' && i + 1 < len && Character.isLetter(comment.charAt(i + 1))) {
                int j = i + 1;
                while (j < len && Character.isLetter(comment.charAt(j))) {
                    j++;
                }
                if (JAVADOC_TAGS.contains(comment.substring(i + 1, j))) {
                    if (i > start) {
                        renderComment(comment.substring(start, i));
                    }
                    renderJavadoc(comment.substring(i, j));
                    start = j;
                }
                i = j;
            } else {
                i++;
            }
        }
        if (start < len) {
            renderComment(comment.substring(start));
        }
    }

    private void flush(StringBuffer plain) {
        if (plain.length() > 0) {
            renderPlain(plain.toString());
            plain.setLength(0);
        }
    }

    /**
     * Receives string and char literals alike, quotes included.
     */
    protected abstract void renderString(String s);

    protected abstract void renderKeyword(String s);

    protected abstract void renderComment(String s);

    protected abstract void renderJavadoc(String s);

    protected abstract void renderPlain(String s);
}
