package com.evbevex.clover.util.format;

public class TextFormatter {

    /**
     * Keeps the text between the link markers as plain text. If tokenizing fails, the raw text is
     * returned unchanged and without <br>.
     */
    public static String toText(String raw) {

        try {
            StringBuffer sb = new StringBuffer();

            MarkupTokenizer tok = new MarkupTokenizer(raw);
            while (tok.hasMoreTokens()){
                switch(tok.nextToken()) {
                    case MarkupTokenizer.RULE:
                        // horizontal rule markup is dropped
                        break;
                    case MarkupTokenizer.LINK_START:
                    case MarkupTokenizer.LINK_END:
                        // link start and end markers are dropped
                        break;
                    default:
                        // unrecognized tokens, include string literally
                        sb.append(tok.getTokenText());
                }
            }

            String cooked = sb.toString();

            // Render newlines as <BR> tags.
            cooked = StringReplacer.replace(cooked, "\n", "<br>");

            return cooked;
        } catch (FormatException fe) {
            return raw;
        }

    }

}
