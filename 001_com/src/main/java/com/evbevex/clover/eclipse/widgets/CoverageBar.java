/*
 * A canvas that paints a coverage percentage as right-aligned text next to a green and red bar, or
 * a gray bar when the value is negative. setPercentage stores the value and requests a repaint,
 * and the paint listener draws through paintBar at the full control size. The four colors are
 * allocated once per bar and released in dispose.
 */
package com.evbevex.clover.eclipse.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import com.evbevex.clover.reporting.util.CoverageFormat;

public class CoverageBar extends Canvas {
    private final Color greenColor;
    private final Color redColor;
    private final Color grayColor;
    private final Color borderColor;
    private float percentage;

    public CoverageBar(Composite parent) {
        super(parent, SWT.NONE);

        // Colors hold native resources, so they are created once here and freed in dispose.
        greenColor = new Color(parent.getDisplay(), 0, 220, 0);
        redColor = new Color(parent.getDisplay(), 220, 0, 0);
        grayColor = new Color(parent.getDisplay(), 230, 230, 230);
        borderColor = new Color(parent.getDisplay(), 120, 120, 120);

        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                Point size = getSize();
                paintBar(e.gc, getPercentage(), true, 0, 0, size.x, size.y);
            }
        });
    }

    public void dispose() {
        greenColor.dispose();
        redColor.dispose();
        grayColor.dispose();
        borderColor.dispose();

        super.dispose();
    }

    /**
     * Treats percentage as a fraction from 0 to 1, and a negative value draws a gray bar. Example:
     * width 200 with a 60-pixel text area gives barWidth 136; percentage 0.25 gives dx 34, so 34
     * green pixels and 102 red ones; height 20 gives barHeight 5, which places a 12-pixel-tall bar
     * 5 pixels down.
     */
    public void paintBar(GC gc, float percentage, boolean showText, int x, int y, int width, int height) {
        boolean covered = percentage >= 0;
        int textwidth = 0;
        int textheight = 0;

        if (showText) {
            // The text area's width is measured from a wide sample string, so the bars line up
            // whatever value is shown.
            final Point textExtent = gc.stringExtent(" 999.9% ");
            textwidth = textExtent.x;
            textheight = textExtent.y;
            String perString = " " + CoverageFormat.formatPercent(percentage) + " ";
            Point perStringExt = gc.stringExtent(perString);
            // right-justify the text within the fixed-width text area
            gc.drawString(perString, x + (textwidth - perStringExt.x), y + (height - textheight) / 2, true);
        }

        int barWidth = width - textwidth - 4;
        int barHeight = height / 4;

        if (covered) {
            int dx = (int) (barWidth * percentage);
            gc.setBackground(greenColor);
            gc.fillRectangle(x + textwidth, y + barHeight, dx, 2 + barHeight * 2);
            gc.setBackground(redColor);
            gc.fillRectangle(x + textwidth + dx, y + barHeight, barWidth - dx, 2 + barHeight * 2);
        } else {
            gc.setBackground(grayColor);
            gc.fillRectangle(x + textwidth, y + barHeight, barWidth, 2 + barHeight * 2);
        }

        gc.setForeground(borderColor);
        gc.drawRectangle(x + textwidth, y + barHeight, barWidth, 2 + barHeight * 2);
    }

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
        this.redraw();
    }

    /**
     * Ignores the hints: the preferred size is always 100 pixels wide and one line of the current
     * font high; the temporary GC is disposed because it holds a native resource.
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        int height = gc.getFontMetrics().getHeight();
        gc.dispose();
        return new Point(100, height);
    }
}
