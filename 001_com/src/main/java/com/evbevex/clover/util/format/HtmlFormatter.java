/*
 * Maps the tokens of MarkupTokenizer to output in one pass. When the tokenizer throws, the partial
 * output is replaced by the escaped raw text, and line breaks are converted last in both cases.
 */
package com.evbevex.clover.util.format;

/**
 * Turns a licence message written in markup into HTML for the report pages, which print it
 * unescaped. The literal text is HTML-escaped; links, bold, italic and rules become tags and line
 * breaks become &lt;br&gt;. A text that cannot be read as markup is escaped whole.
 */
public class HtmlFormatter {

    public static String format(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        try {
            MarkupTokenizer tok = new MarkupTokenizer(raw);
            while (tok.hasMoreTokens()) {
                switch (tok.nextToken()) {
                    case MarkupTokenizer.LINK_START: {
                        StringBuffer href = new StringBuffer();
                        // Collects the target and consumes the link end token; an unclosed link
                        // takes the rest of the text.
                        while (tok.hasMoreTokens() && tok.nextToken() != MarkupTokenizer.LINK_END) {
                            href.append(tok.getTokenText());
                        }
                        String target = escape(href.toString());
                        // The target serves as both the address and the visible text; for example,
                        // [a<b] gives an href and text of a&lt;b.
                        sb.append("<a href=\"" + target + "\">" + target + "</a>");
                        break;
                    }
                    case MarkupTokenizer.BOLD_START:
                        sb.append("<b>");
                        break;
                    case MarkupTokenizer.BOLD_END:
                        sb.append("</b>");
                        break;
                    case MarkupTokenizer.ITALIC_START:
                        sb.append("<i>");
                        break;
                    case MarkupTokenizer.ITALIC_END:
                        sb.append("</i>");
                        break;
                    case MarkupTokenizer.RULE:
                        sb.append("<hr>");
                        break;
                    default:
                        sb.append(escape(tok.getTokenText()));
                }
            }
        } catch (FormatException e) {
            sb.setLength(0);
            sb.append(escape(raw));
        }
        // This runs after escaping, so the inserted tags stay intact. A rule's line break belongs
        // to its token, so no <br> follows the <hr>.
        return StringReplacer.replace(sb.toString(), "\n", "<br>");
    }

    static String escape(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Quotes are escaped because a link target is placed inside a double-quoted
                // attribute.
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
