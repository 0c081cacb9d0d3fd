package com.evbevex.clover.util.format;

/**
 * Turns a licence message written in markup into a plain log line.
 */
public class TextFormat {

    /**
     * The literal text of the message, markup dropped; null gives an empty line.
     */
    public static String format(String raw) {
        return raw == null ? "" : RawTextExtractor.extractText(raw);
    }
}
