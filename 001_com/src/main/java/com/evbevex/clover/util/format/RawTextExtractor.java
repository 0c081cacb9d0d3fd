/*
 * Strips markup, keeping only the text of TEXT and RULE tokens and dropping every other token; if
 * the tokenizer throws FormatException the raw input is returned unchanged.
 */
package com.evbevex.clover.util.format;

public class RawTextExtractor {

    public static String extractText(String raw) {
        StringBuffer sb = new StringBuffer();
        try {
            MarkupTokenizer tok = new MarkupTokenizer(raw);
            while (tok.hasMoreTokens()) {
                switch (tok.nextToken()) {
                    case MarkupTokenizer.TEXT: // string literal
                    case MarkupTokenizer.RULE:
                        sb.append(tok.getTokenText());
                        break;
                }
            }
            return sb.toString();
        } catch (FormatException e) {
            return raw;
        }
    }

}
