/*
 * Turns marked-up text into an iText Paragraph by walking MarkupTokenizer tokens and keeping bold
 * and italic flags that set the font of each following text run. Link markup becomes an anchor
 * whose text and target are the same string, rules are ignored, and a FormatException falls back
 * to the raw text in a normal font.
 */
package com.evbevex.clover.util.format;

import com.lowagie.text.Anchor;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;

import java.awt.Color;

public class PdfMarkupRenderer {

    public static Paragraph render(String raw, String family, int size, Color color) {
        boolean isBold = false;
        boolean isItalic = false;
        try {
            // The outer paragraph has 10 point leading and starts in the normal font because both
            // flags are still false; color is used only for links.
            Paragraph parag = new Paragraph(10f, "", chooseFont(family, size, isBold, isItalic));

            MarkupTokenizer tok = new MarkupTokenizer(raw);
            while (tok.hasMoreTokens()) {
                // Flags persist until their end marker, so for bold start, "a", italic start, "b",
                // the run "a" is bold and "b" is bold italic.
                switch(tok.nextToken()) {
                    case MarkupTokenizer.BOLD_START:
                        isBold = true;
                        break;
                    case MarkupTokenizer.BOLD_END:
                        isBold = false;
                        break;
                    case MarkupTokenizer.ITALIC_START:
                        isItalic = true;
                        break;
                    case MarkupTokenizer.ITALIC_END:
                        isItalic = false;
                        break;
                    case MarkupTokenizer.TEXT: // string literal
                        parag.add(new Paragraph(tok.getTokenText(), chooseFont(family, size, isBold, isItalic)));
                        break;
                    case MarkupTokenizer.LINK_START: { // read up to the link end token
                        StringBuffer sb = new StringBuffer();
                        int token = tok.nextToken();
                        // Every token up to the link end counts as link text, whatever its kind.
                        while (token != MarkupTokenizer.LINK_END) {
                            sb.append(tok.getTokenText());
                            token = tok.nextToken();
                        }
                        String href = sb.toString();
                        // style 5: bold and underlined
                        Anchor p = new Anchor(href, FontFactory.getFont(family, size, 5, color));
                        p.setReference(href);
                        parag.add(p);
                        break;
                    }
                    case MarkupTokenizer.RULE:
                        break;
                }
            }
            return parag;
        } catch (FormatException e) {
            Paragraph parag = new Paragraph(10f, raw, FontFactory.getFont(family, size, 0));
            return parag;
        }
    }

    // font styles: 0 normal, 1 bold, 2 italic, 3 bold italic
    private static Font chooseFont(String family, int size, boolean isBold, boolean isItalic) {
        if (isBold && isItalic) {
            return FontFactory.getFont(family, size, 3);
        } else if (isBold) {
            return FontFactory.getFont(family, size, 1);
        } else if (isItalic) {
            return FontFactory.getFont(family, size, 2);
        } else {
            return FontFactory.getFont(family, size, 0);
        }
    }

}
