/*
 * Paints a two-column strip beside source text, one row per source line at the font's line height.
 * The left half shows line numbers on a colour taken from the coverage data, and the right half
 * shows the hit text, with a second colour for lines the data asks to highlight. setCoverage
 * supplies the data and line count and resizes the component, setFont resizes it for new metrics,
 * and setCurrentLine moves a small triangle marker and repaints. Painting covers only the rows
 * inside the clip rectangle.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.FileCoverage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class CoverageGutter extends JPanel {

    private FileCoverage coverage;
    private int lineCount;
    /**
     * 1-based number of the marked line; 0 matches no row, so no marker shows until setCurrentLine
     * is called.
     */
    private int currentLine = 0;

    public CoverageGutter(Font font, int lines) {
        // lineCount is assigned before setFont because setFont calls updateSize, which sizes the
        // panel from it.
        this.lineCount = lines;
        setFont(font);
    }

    public void paint(Graphics g) {
        super.paint(g);

        FontMetrics fm = getFontMetrics(getFont());
        int vindent = fm.getMaxAscent();
        int lineno_width = getX();
        int width = getWidth();
        int chart_width = width / 2;
        int lineHeight = fm.getHeight();

        Rectangle clip = g.getClipBounds();
        // Only rows touching the clip are drawn: with 15-pixel lines and a clip at y 45 of height
        // 30, firstLine is 3 and lastLine 6 (exclusive), and lastLine never passes lineCount. With
        // lineCount 0 the loop is skipped, so coverage is never read.
        int firstLine = clip.y / lineHeight;
        int lastLine = Math.min(((clip.y + clip.height) / lineHeight) + 1, lineCount);

        Color c = g.getColor();
        for (int i = firstLine; i < lastLine; i++) {
            String hits = i < lineCount ? coverage.getCoverage(i) : "";

            Color colour;
            Color secondaryColour;
            // Any non-empty hit text marks the row as covered; the right half switches to the
            // uncovered colour when needsHilight reports the line, otherwise both halves match.
            if (hits.length() > 0) {
                colour = CoverageColors.COVERED;
                if (coverage.needsHilight(i)) {
                    secondaryColour = CoverageColors.UNCOVERED;
                } else {
                    secondaryColour = colour;
                }
            } else {
                colour = CoverageColors.EMPTY;
                secondaryColour = colour;
            }

            // Stale data recolours only the left half; the right half keeps its highlight colour.
            if (!coverage.isUpToDate()) {
                colour = CoverageColors.STALE;
            }

            g.setColor(colour);
            g.fillRect(lineno_width, i * lineHeight, chart_width, lineHeight);

            g.setColor(secondaryColour);
            g.fillRect(lineno_width + chart_width, i * lineHeight, chart_width, lineHeight);

            g.setColor(c);

            String s = Integer.toString(i + 1);
            int fontWidth = fm.stringWidth(s);
            // currentLine is 1-based while i is 0-based; the marker is a triangle in the first six
            // pixels, its height taken from the font ascent.
            if (i + 1 == currentLine) {
                g.setColor(CoverageColors.CURRENT_LINE);
                int yShift = i * lineHeight + 1;
                g.fillPolygon(new int[]{1, 6, 1},
                        new int[]{yShift + 2, yShift + 1 + vindent / 2, yShift + vindent - 1},
                        3);
            }
            g.setColor(CoverageColors.LINE_NUMBER);
            // The line number is right-aligned 3 pixels inside the left half, and the hit text
            // below is right-aligned 3 pixels inside the panel's right edge.
            g.drawString(s, chart_width - fontWidth - 3, i * lineHeight + vindent);

            if (hits.length() > 0) {
                g.drawString(hits, width - fm.stringWidth(hits) - 3, i * lineHeight + vindent);
            }

        }

        // Fills the area between the last drawn row and the bottom of the clip, so space below the
        // final line shows the empty colour.
        g.setColor(CoverageColors.EMPTY);
        int bottom = clip.y + clip.height;
        g.fillRect(lineno_width, lastLine * lineHeight, width, bottom - (lastLine * lineHeight));

        // draw the dividers last
        g.setColor(CoverageColors.GRID);
        // Vertical lines at the midpoint and the right edge, then a horizontal one along the clip
        // bottom.
        g.drawLine(lineno_width + chart_width, clip.y, lineno_width + chart_width, bottom);
        g.drawLine(lineno_width + width - 1, clip.y, lineno_width + width - 1, bottom);
        g.drawLine(lineno_width, bottom, lineno_width + width - 1, bottom);

        // Restores the caller's colour so the Graphics is handed back as received.
        g.setColor(c);
    }

    public void updateSize() {
        FontMetrics fm = getFontMetrics(getFont());
        StringBuffer buf = new StringBuffer();
        // The width is measured on three W's followed by the line count, e.g. "WWW250" for 250
        // lines, and doubled so both halves get that width; the height is one line height per
        // line.
        for (int i = 0; i < 3; i++) {
            // width of 3 chars
            buf.append('W');
        }
        buf.append(lineCount);
        int width = fm.stringWidth(buf.toString());
        int height = fm.getHeight();
        Dimension d = new Dimension(2 * width, height * lineCount);
        setPreferredSize(d);
        setSize(d);
    }

    public void setFont(Font f) {
        super.setFont(f);
        // Resizes on every font change, since both width and height come from its metrics.
        updateSize();
    }

    public void setCoverage(FileCoverage coverage) {
        this.coverage = coverage;
        // From here on the line count follows the coverage data rather than the constructor
        // argument.
        this.lineCount = this.coverage.getLineCount();
        updateSize();
    }

    public void setCurrentLine(int line) {
        this.currentLine = line;
        this.repaint();
    }

}
