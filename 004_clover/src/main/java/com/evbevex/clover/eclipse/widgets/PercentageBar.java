/*
 * Custom SWT canvas that draws a horizontal bar for a ratio, with an optional right-aligned
 * percentage label to its left. The paint listener redraws the whole canvas through paintBar with
 * the stored ratio, setRatio stores a new value and requests a repaint, and a dispose listener
 * frees the four colors the constructor allocated. paintBar takes its own GC and bounds, so the
 * same drawing can go onto other surfaces.
 */
package com.evbevex.clover.eclipse.widgets;

import com.evbevex.clover.reporting.util.CountFormatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A percentage bar for displaying coverage metrics.
 *
 */
public class PercentageBar extends Canvas {
    final private Color fillColor;
    final private Color overColor;
    final private Color backgroundColor;
    final private Color borderColor;

    private float ratio;

    public PercentageBar(Composite parent) {
        super(parent, SWT.NONE);

        // The colors are allocated per instance and hold system resources until the dispose
        // listener below releases them.
        fillColor = new Color(parent.getDisplay(), 0, 220, 0);
        overColor = new Color(parent.getDisplay(), 220, 0 ,0);
        backgroundColor = new Color(parent.getDisplay(), 230, 230, 230);
        borderColor = new Color(parent.getDisplay(), 120, 120, 120);

        addPaintListener(new PaintListener() {
            PercentageBar bar = PercentageBar.this;
            public void paintControl(PaintEvent e) {
                Point size = bar.getSize();
                bar.paintBar(e.gc, bar.getRatio(), true, 0, 0, size.x, size.y);
            }
        });

        // A listener, not a dispose override, because a bar disposed with its parent is never
        // sent dispose().
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                fillColor.dispose();
                overColor.dispose();
                backgroundColor.dispose();
                borderColor.dispose();
            }
        });
    }

    public void paintBar(GC gc, float ratio, boolean showNumber, int topx, int topy, int width, int height) {
        // A negative ratio means there is no coverage data: the bar is then drawn as one plain
        // grey box instead of being split in two.
        boolean haveCoverage = ratio >= 0;

        int labelWidth = 0;
        int barHeight = 0;
        int barMargin = 0;
        if (showNumber) {
            // The label slot is as wide as the widest expected text, so bars stay aligned; a
            // shorter label is right-aligned inside the slot by the x offset in drawString.
            Point p = gc.stringExtent(" 999.9% ");
            labelWidth = p.x;
            barHeight = p.y;
            String coverageLabel = " " + CountFormatter.format(ratio) + " ";
            gc.drawString(coverageLabel, topx + (labelWidth - gc.stringExtent(coverageLabel).x), topy + (height-barHeight)/2, true);
        }
        // Four pixels are held back after the label slot. Example: width 200 and a 60-pixel slot
        // leave a 136-pixel bar, and ratio 0.25 fills (int)(136*0.25)=34 pixels with fillColor and
        // the other 102 with overColor.
        width = width - labelWidth - 4;
        // The bar is inset by a quarter of the height and is 2 + 2*margin tall. Example: height 20
        // gives margin 5, so the bar runs from y 5 and is 12 pixels tall.
        barMargin = height/4;
        if (haveCoverage) {
            int covered = (int) (width * ratio);
            gc.setBackground(fillColor);
            gc.fillRectangle(topx + labelWidth, topy + barMargin, covered, 2 + barMargin*2);
            gc.setBackground(overColor);
            gc.fillRectangle(topx + labelWidth + covered, topy + barMargin, width - covered, 2 + barMargin*2);
        } else {
            gc.setBackground(backgroundColor);
            gc.fillRectangle(topx + labelWidth, topy + barMargin, width, 2 + barMargin*2);
        }
        gc.setForeground(borderColor);
        gc.drawRectangle(topx + labelWidth, topy + barMargin, width, 2 + barMargin*2);
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        redraw();
    }

    /**
     * Ignores the hints: the preferred size is always 100 pixels wide and one font line tall. The
     * GC is created only to measure and is disposed at once.
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        Point pt = new Point(100, gc.getFontMetrics().getHeight());
        gc.dispose();
        return pt;
    }
}
