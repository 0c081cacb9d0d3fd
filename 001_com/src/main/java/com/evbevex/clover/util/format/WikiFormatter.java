/*
 * Converts marked-up text to HTML: text tokens go through HtmlFormatter.escape, rules become <hr>,
 * links become anchors, and newlines become <br> after escaping so the inserted tags stay intact.
 * On FormatException the raw input is returned as it is.
 */
package com.evbevex.clover.util.format;

public class WikiFormatter {

    public static String toHtml(String raw) {
        try {
            StringBuffer sb = new StringBuffer();

            MarkupTokenizer tok = new MarkupTokenizer(raw);
            while (tok.hasMoreTokens()) {
                int token = tok.nextToken();
                if (token == MarkupTokenizer.LINK_START) {
                    sb.append(renderLink(tok));
                } else if (token == MarkupTokenizer.RULE) {
                    sb.append("<hr>");
                } else {
                    sb.append(HtmlFormatter.escape(tok.getTokenText()));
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

    private static String renderLink(MarkupTokenizer tok) throws FormatException {
        StringBuffer sb = new StringBuffer();
        int token = 0;
        // collect text up to the link end token
        while (tok.hasMoreTokens() && tok.nextToken() != MarkupTokenizer.LINK_END) {
            sb.append(tok.getTokenText());
        }
        String href = HtmlFormatter.escape(sb.toString());
        // The escaped link text serves as both target and visible text.
        return "<a href=\"" + href + "\">" + href + "</a>";
    }

}
