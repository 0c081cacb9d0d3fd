/*
 * Draws a narrow marker bar for each source line that has coverage data, and maps mouse presses
 * back to line numbers, both using one scale: lineCount lines over the strip height minus three
 * top margins. The constructor registers the strip with the source viewer. setCoverage must supply
 * a FileCoverage before the first paint, because paint reads it for every line. setCoverage and
 * setLineCount both replace the shared lineCount and trigger a repaint.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.FileCoverage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Vertical strip marking the covered lines of a source file, scaled to the
 * strip's height. Clicking the strip scrolls the source viewer to the
 * matching line.
 */

class CoverageStrip extends JPanel {
    private FileCoverage coverage;
    private int lineCount;
    private boolean hilightEnabled = true;
    private boolean showHits = true;
    private boolean drawUnhilighted = true;
    private boolean showMisses = true;
    private static int topMargin = 15;
    private static int WIDTH = 10;

    public CoverageStrip(final  SourceViewPanel sourceViewer, int lineCount) {
        this.lineCount = lineCount;
        sourceViewer.addCoverageStrip(this);
        // A new component's height is still 0 here, so only the width of WIDTH pixels is fixed and
        // the layout decides the height.
        setPreferredSize(new Dimension(WIDTH, getHeight()));
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Example: a height of 330 and a topMargin of 15 leave 285 pixels; with 570 lines,
                // a press at y=72 gives 1 + 57*570/285 = 115.
                final int line = 1 + (e.getY() - topMargin) * CoverageStrip.this.lineCount / (getHeight() - topMargin * 3);
                // Presses in the margins give lines out of range and are ignored; scrolling is
                // queued with invokeLater so it runs after this mouse event finishes.
                if (line > 0 && line < CoverageStrip.this.lineCount) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            sourceViewer.scrollToLine(line, true);
                        }
                    });
                }
            }
        });
    }

    public void paint(Graphics g) {
        super.paint(g);

        int width = getWidth();
        int height = getHeight() - (topMargin * 3);
        Color original = g.getColor();
        int rectHeight = 3;
        // Bars shrink to 1 pixel once there are at least half as many lines as pixels, for example
        // 200 lines on 285 pixels, since 400 >= 285.
        if (lineCount * 2 >= height) rectHeight = 1;
        for (int line = 1; line < lineCount; line++) {
            if (coverage.getCoverage(line).length() > 0) {
                boolean hit = coverage.needsHilight(line);
                Color color = CoverageColors.BASE_COLOR.darker();
                if (hit) color = CoverageColors.HILIGHT_COLOR;
                // Lines that need a highlight always draw; other lines with coverage draw in the
                // darker base color only when showMisses is false.
                if (hit || !showMisses) {
                    g.setColor(color);
                    g.fillRect(0, (line * height / lineCount) + topMargin, width, rectHeight);
                }
            }
        }
        g.setColor(original);
    }

    public void setCoverage(FileCoverage coverage) {
        this.coverage = coverage;
        lineCount = this.coverage.getLineCount();
        repaint();
    }


    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
        repaint();
    }

    /**
     * @return the topMargin
     */
    static int getTopMargin() {
        return topMargin;
    }

    /**
     * @return the lineCount
     */
    static int getLineCount(CoverageStrip strip) {
        return strip.lineCount;
    }
}
