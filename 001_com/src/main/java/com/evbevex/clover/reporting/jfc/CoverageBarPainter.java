/*
 * Draws a bar split green for the covered fraction and red for the rest, preceded by a
 * right-aligned percentage label when showText is set. The short overload paints at the origin
 * with the label shown. A negative coverage takes the grey branch instead of the split, and the
 * graphics colour is restored at the end.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.reporting.util.CoverageFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * Paints a horizontal coverage bar with an optional percentage label.
 *
 */
public class CoverageBarPainter {
    public static final Color GREEN = new Color(0, 220, 0);
    public static final Color RED = new Color(220, 0, 0);

    public void paintBar(Component c, Graphics g, float coverage, int w, int h) {
        paintBar(c, g, coverage, true, 0, 0, w, h);
    }

    public void paintBar(Component c, Graphics g, float coverage, boolean showText, int x, int y, int w, int h) {
        Color oldColor = g.getColor();

        boolean validCoverage = coverage >= 0.0f;

        int offset = 0;
        int textHeight = 0;
        FontMetrics fm;
        if (showText) {
            fm = c.getFontMetrics(c.getFont());
            // The label area is sized for the widest expected label, so bars in neighbouring cells
            // start at the same x whatever the actual percentage.
            offset = fm.stringWidth(" 999.9% ");
            textHeight = fm.getAscent();
            String covString = " " + CoverageFormat.formatPercent(coverage) + " ";
            int strWidth = fm.stringWidth(covString);

            g.setColor(Color.black);
            // Right-aligns the label within that area and centres its ascent vertically in the
            // height h.
            g.drawString(covString, x + (offset - strWidth), y + ((h + textHeight) / 2 - 1));
        }
        int barWidth = w - offset - 4;
        // The bar is inset a quarter of the height from the top and is vpad*2+2 tall; h=20 gives
        // vpad 5, so the bar runs from y+5 and is 12 pixels tall.
        int vpad = h / 4;

        if (validCoverage) {
            // Coverage is used as a fraction, so barWidth 136 and coverage 0.5 give a 68-pixel
            // green part followed by a 68-pixel red part.
            int coveredWidth = (int) (barWidth * coverage);
            g.setColor(GREEN);
            g.fillRect(x + offset, y + vpad, coveredWidth, vpad * 2 + 2);
            g.setColor(RED);
            g.fillRect(x + offset + coveredWidth, y + vpad, barWidth - coveredWidth, vpad * 2 + 2);
        } else {
            g.setColor(new Color(230, 230, 230));
            g.fillRect(x + offset, y + vpad, barWidth, vpad * 2 + 2);
        }

        g.setColor(new Color(120, 120, 120));
        g.drawRect(x + offset, y + vpad, barWidth, vpad * 2 + 2);

        g.setColor(oldColor);
    }
}
