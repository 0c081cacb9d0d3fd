/*
 * Maps positive values onto pixels by their logarithm. scale widens the range from super.scale out
 * to whole powers of ten and records how many decades it covers. toPixel and both drawing methods
 * read that range through the getMin override, which substitutes a power of ten for a non-positive
 * minimum. The decade count decides how densely drawLabels places ticks and labels, while drawGrid
 * always uses every 1-to-9 multiple.
 */
package com.evbevex.util.chart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class LogAxis extends Axis {
    private static final int[] TICKS_1_TO_9 = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static final int[] TICKS_1_2_5 = {1, 2, 5};
    private static final int[] TICKS_1 = {1};

    private double logRange;
    private int minExponent;

    private int decades;

    public void scale(double min, double max) {
        // Taken from the raw min before super.scale. getMin falls back to 10^minExponent when the
        // stored min is not positive, since a log needs a positive value. Example: min 0.03 gives
        // -2, so the fallback is 0.01; a min of 0 or less gives 0, so the fallback is 1.
        this.minExponent = min > 0 ? (int) Math.floor(Math.log(min) / ln10) : 0;

        super.scale(min, max);

        // Widens to whole decades: a range of 3 to 450 becomes 1 to 1000, with 3 decades and
        // logRange ln 1000.
        double minLog = Math.floor(Math.log(getMin()) / ln10);
        double maxLog = Math.ceil(Math.log(getMax()) / ln10);
        this.decades = (int) (maxLog - minLog);
        updateMax(Math.pow(10, maxLog));
        updateMin(Math.pow(10, minLog));
        logRange = Math.log(getMax() / getMin());
    }

    /**
     * Position is the value's log distance from min as a share of logRange. With 1 to 1000 over
     * 300 pixels, 10 lies a third of the way, at 100; a vertical axis flips this to 200 because
     * screen y grows downward.
     */
    public double toPixel(double v) {
        double pixel = Math.log(v / getMin()) * getLength() / logRange;
        if (isVertical()) {
            pixel = (getLength() - pixel);
        }
        return pixel;

    }

    public double getMin() {
        double min = super.getMin();
        if (min <= 0) {
            min = Math.pow(10, minExponent);
        }
        return min;
    }


    //-----------------------------------------------------------
    //
    //        Drawing
    //
    //-----------------------------------------------------------

    public void drawGrid(Graphics2D g, double pos, int length) {
        g.setColor(getGridColor());
        g.setStroke(getGridStroke());

        int lower = (int) Math.floor(Math.log(getMin()) / ln10);
        int upper = (int) Math.ceil(Math.log(getMax()) / ln10);

        Line2D line = new Line2D.Double();

        // Grid lines go at every multiple 1 to 9 of each power of ten, skipping those outside the
        // range, whatever the decade count.
        for (int i = lower; i <= upper; i++) {
            for (int j = 1; j < 10; j++) {
                double majorTick = j * Math.pow(10, i);
                if (majorTick < getMin() || majorTick > getMax()) {
                    continue;
                }

                double coord = toPixel(majorTick);
                if (isVertical()) {
                    line.setLine(0, coord, length, coord);
                } else {
                    line.setLine(coord, 0, coord, length);
                }

                g.draw(line);
            }
        }
    }

    public int drawLabels(Graphics2D g, double pos) {
        Shape ticks = getTickShape();
        g.setPaint(getLineColor());
        g.setStroke(getLineStroke());

        int lower = (int) Math.floor(Math.log(getMin()) / ln10);
        int upper = (int) Math.ceil(Math.log(getMax()) / ln10);

        int[] minorTicks = null;

        // Fewer decades give denser ticks: up to 1 decade uses 1 to 9, up to 3 uses 1, 2 and 5,
        // more uses only the powers of ten themselves.
        if (decades <= 1) {
            minorTicks = TICKS_1_TO_9;
        } else if (decades <= 3) {
            minorTicks = TICKS_1_2_5;
        } else {
            minorTicks = TICKS_1;
        }


        for (int i = lower; i <= upper; i++) {
            for (int j = 0; j < minorTicks.length; j++) {
                int minorTick = minorTicks[j];
                double majorTick = minorTick * Math.pow(10, i);

                // outside view
                if (majorTick < getMin() || majorTick > getMax()) {
                    continue;
                }

                double coord = toPixel(majorTick);

                double x = 0;
                double y = 0;
                if (isVertical()) {
                    y = coord;
                    x = pos;
                } else {
                    x = coord;
                    y = pos;
                }

                Shape tick = AffineTransform.getTranslateInstance(x, y).createTransformedShape(ticks);
                g.fill(tick);
            }
        }

        FontRenderContext context = g.getFontRenderContext();
        Font oldFont = g.getFont();
        if (getLabelFont() != null) {
            g.setFont(getLabelFont());
        }

        g.setColor(getLabelColor());
        g.setPaint(getLabelColor());

        AffineTransform shear = new AffineTransform();
        if (getLabelTransform() != null) {
            shear.concatenate(getLabelTransform());
        }
        int maxWidth = 0;

        Font originalFont = g.getFont();
        Font actualFont = originalFont.deriveFont(shear);

        // With the zero label hidden, both ends lose their label: the top decade is skipped, and
        // after scale it holds only the maximum, and the first candidate, 1 times 10 to the lower
        // exponent, is the minimum.
        int endIndex = upper;
        if (!isShowZeroLabel()) {
            endIndex--;
        }

        for (int i = lower; i <= endIndex; i++) {
            for (int j = 0; j < minorTicks.length; j++) {
                if (i == lower && j == 0 && !isShowZeroLabel()) {
                    continue;
                }
                int minorTick = minorTicks[j];
                double majorTick = minorTick * Math.pow(10, i);

                if (majorTick < getMin() || majorTick > getMax()) {
                    continue;
                }

                double coord = toPixel(majorTick);
                String label = formatValue(majorTick);

                // Bounds come from the unrotated font transformed by the label transform, while
                // actualFont draws the rotated glyphs; the font is restored after each label so
                // the next measurement starts unrotated.
                Shape shape = shear.createTransformedShape(g.getFont().getStringBounds(label, context));

                Rectangle2D bounds = shape.getBounds2D();

                g.setFont(actualFont);


                double x = 0;
                double y = 0;
                // Vertical: width is the extent across the axis and side 1 puts labels right of
                // it; horizontal: height is that extent and side -1 puts labels above. Labels sit
                // a tick length from pos, centred on the tick.
                if (isVertical()) {
                    maxWidth = (int) Math.max(bounds.getWidth(), maxWidth);
                    if (getLabelSide() == 1) {
                        x = pos - bounds.getMinX() + getTickLength();
                        y = coord - bounds.getCenterY();
                    } else {
                        x = pos - (bounds.getWidth() + bounds.getMinX()) - getTickLength();
                        y = coord - bounds.getCenterY();
                    }
                } else {
                    maxWidth = (int) Math.max(bounds.getHeight(), maxWidth);
                    if (getLabelSide() == -1) {
                        x = coord - bounds.getCenterX();
                        y = pos - (bounds.getHeight() + bounds.getMinY()) - getTickLength();
                    } else {
                        x = coord - bounds.getCenterX();
                        y = pos - bounds.getMinY() + getTickLength();
                    }
                }

                g.drawString(label, (float) x, (float) y);
                g.setFont(originalFont);
            }
        }
        g.setFont(oldFont);
        // Returns the largest label extent across the axis.
        return maxWidth;
    }
}
