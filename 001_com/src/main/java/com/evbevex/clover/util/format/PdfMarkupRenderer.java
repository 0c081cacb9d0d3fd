package com.evbevex.clover.util.format;

import com.lowagie.text.Anchor;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;

import java.awt.Color;

public class PdfMarkupRenderer {

    /**
     * Bold and italic flags stay on until their end tokens and set the font of each later literal.
     * The link style does not depend on them.
     */
    public static Paragraph render(String raw, String family, int size, Color color) {
        boolean isBold = false;
        boolean isItalic = false;
        try {
            Paragraph parag = new Paragraph(10f, "", chooseFont(family, size, isBold, isItalic));

            MarkupTokenizer tok = new MarkupTokenizer(raw);
            while (tok.hasMoreTokens()) {
                switch(tok.nextToken()) {
                    case 3: // bold start
                        isBold = true;
                        break;
                    case 4: // bold end
                        isBold = false;
                        break;
                    case 5: // italic start
                        isItalic = true;
                        break;
                    case 6: // italic end
                        isItalic = false;
                        break;
                    case 7: // string literal
                        parag.add(new Paragraph(tok.getTokenText(), chooseFont(family, size, isBold, isItalic)));
                        break;
                    // Reads tokens until the link end token, and hasMoreTokens() is not checked
                    // here.
                    case 1: { // link start, read up to the link end token
                        StringBuffer sb = new StringBuffer();
                        int token = tok.nextToken();
                        while (token != 2) {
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
                    case 8:
                        break;
                }
            }
            return parag;
        } catch (FormatException e) {
            // If tokenizing fails, the raw text is used whole with style 0, and color is not
            // applied.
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
