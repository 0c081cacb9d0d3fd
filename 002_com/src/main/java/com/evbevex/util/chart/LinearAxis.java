/*
 * Specialises Axis with evenly spaced ticks. scale widens the data range to round numbers and
 * picks a tick interval; the drawing methods then place tickCount + 1 evenly spaced grid lines,
 * tick marks and numeric labels from min to max. All positions come from toPixel, so scale and
 * setLength must run first. drawLabels returns the depth its labels take up across the axis, which
 * Axis feeds to its title layout and extent measurement.
 */
package com.evbevex.util.chart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * An axis whose scale and labeling is linear (ie, each unit is an equal quantum of length).
 * 
 */
public class LinearAxis extends Axis {

    public void scale(double min, double max) {
        // The base scale applies the data range to the automatic ends. The rounding below goes
        // through updateMin, updateMax and updateTickCount, so pinned values are left untouched.
        super.scale(min, max);
        
        // round max to a convenient value
        double magnitude = Math.max(Math.abs(getMax()), Math.abs(getMin()));
        double tickIncrement = Math.pow(10d, (double) ((int) Math.floor(Math.log(magnitude > 0d ? magnitude : 1d) / ln10))) / 2.0d;
        double newMax = Math.ceil(getMax() / tickIncrement) * tickIncrement;
        
        // round min down to the tick increment
        double newMin = Math.floor(getMin() / tickIncrement) * tickIncrement;
        // tickIncrement is half the power of ten at or below the larger of |max| and |min| (1 when
        // both are 0), so max 73 gives 10/2 = 5. min is rounded down to a multiple of it, so 12
        // becomes 10, but only when min is automatic.
        updateMin(newMin);

        // default tick count of 10 divisions
        updateTickCount(10);
        // With min settled, max is rebuilt as min plus tickCount nice intervals, each the
        // estimated interval rounded up to a multiple of half its power of ten. For example, min
        // 10, max 73 and 10 ticks give an estimate of 6.3, an increment of 0.5, an interval of 6.5
        // and max 10 + 65 = 75.
        double tickRange = (getMax() - getMin());
        double estimatedTickInterval = tickRange / getTickCount();
        double niceTickIncrement = Math.pow(10d, (double) ((int) Math.floor(Math.log(estimatedTickInterval) / ln10))) / 2.0d;
        double niceTickInterval = Math.ceil(estimatedTickInterval / niceTickIncrement) * niceTickIncrement;
        // Only an automatic max moves. With a pinned max the ticks still divide the range evenly,
        // but the labels may not be round.
        updateMax(getMin() + getTickCount() * niceTickInterval);
    }

    public void drawGrid(Graphics2D gc, double location, int axisLength) {
        gc.setColor(getGridColor());
        gc.setStroke(getGridStroke());
        double tickRange = (getRange());
        double tickInterval = tickRange / getTickCount();
        double tickStart = getMin();
        Line2D line = new Line2D.Double();
        // The inclusive bound draws tickCount + 1 lines, one at each end of the range. A vertical
        // axis draws horizontal lines across axisLength, a horizontal axis vertical ones.
        for (int tickIndex = 0; tickIndex <= getTickCount(); tickIndex++) {
            double val = getMin() + tickInterval * tickIndex;
            double tickLocation = toPixel(val);
            if (isVertical()) {
                line.setLine(0, tickLocation, axisLength, tickLocation);
            } else {
                line.setLine(tickLocation, 0, tickLocation, axisLength);
            }
            gc.draw(line);
        }
    }

    public int drawLabels(Graphics2D gc, double location) {
        // draw ticks
        Shape tickShape = getTickShape();
        gc.setPaint(getLineColor());
        gc.setStroke(getLineStroke());
        double tickIncrement = (getRange() / getTickCount());
        for (int tickIndex = 0; tickIndex <= getTickCount(); tickIndex++) {

            // calculate position of tick in pixels
            double val = getMin() + tickIncrement * tickIndex;
            double tickLoc = toPixel(val);
            double tickInLabelCoords = 0;
            double tickInPixels = 0;
            // On a vertical axis the tick sits at the axis line's x and the value's y; a
            // horizontal axis swaps them, so the shape is translated to (x, y) either way.
            if (isVertical()) {
                tickInLabelCoords = location;
                tickInPixels = tickLoc;
            } else {
                tickInLabelCoords = tickLoc;
                tickInPixels = location;
            }

            // draw the tick
            AffineTransform tickTransform = AffineTransform.getTranslateInstance(tickInLabelCoords, tickInPixels);
            gc.fill(tickTransform.createTransformedShape(tickShape));
        }

        // render tick labels
        FontRenderContext frc = gc.getFontRenderContext();
        Font fontSave = gc.getFont();
        if (getLabelFont() != null) {
            gc.setFont(getLabelFont());
        }
        gc.setColor(getLabelColor());
        gc.setPaint(getLabelColor());
        AffineTransform xf = new AffineTransform();
        if (getLabelTransform() != null) {
            xf.concatenate(getLabelTransform());
        }
        double maxWidth = 0d;
        Font baseFont = gc.getFont();
        Font rotatedFont = baseFont.deriveFont(xf);

        int t0 = 0;
        int t1 = getTickCount();
        // Turning off the zero label drops the labels at both ends of the axis, the first and last
        // tick.
        if (!isShowZeroLabel()) {
            t0++;
            t1--;
        }
        for (int tickIndex = t0; tickIndex <= t1; tickIndex++) {
            double val = getMin() + tickIncrement * tickIndex;
            double tickLocation = toPixel(val);

            // create the label
            String label = formatValue(val);

            // position label
            Rectangle2D rotatedBounds = xf.createTransformedShape(gc.getFont().getStringBounds(label, frc))
                    .getBounds2D();
            // Text is measured with baseFont and transformed by xf, then drawn with rotatedFont,
            // which already holds xf. Restoring baseFont after each draw keeps the next
            // measurement from applying the transform twice.
            gc.setFont(rotatedFont);
            double labelx = 0;
            double labely = 0;
            if (isVertical()) {
                // maxWidth tracks the labels' depth across the axis: width for a vertical axis,
                // height for a horizontal one.
                maxWidth = Math.max(rotatedBounds.getWidth(), maxWidth);
                // LABEL_POSITIVE puts labels right of the line, their left edge tickLength beyond
                // it; any other side puts their right edge tickLength before it. Both centre the
                // text on the tick vertically.
                if (getLabelSide() == Axis.LABEL_POSITIVE) {
                    labelx = location - rotatedBounds.getMinX() + getTickLength();
                    labely = tickLocation - rotatedBounds.getCenterY();
                } else {
                    labelx = location - (rotatedBounds.getWidth() + rotatedBounds.getMinX()) - getTickLength();
                    labely = tickLocation - rotatedBounds.getCenterY();
                }
            } else {
                maxWidth = Math.max(rotatedBounds.getHeight(), maxWidth);
                // LABEL_NEGATIVE puts labels above the line, their bottom edge tickLength above
                // it; otherwise their top edge sits tickLength below it. Both centre the text
                // horizontally on the tick.
                if (getLabelSide() == Axis.LABEL_NEGATIVE) {
                    labelx = tickLocation - rotatedBounds.getCenterX();
                    labely = location - (rotatedBounds.getHeight() + rotatedBounds.getMinY()) - getTickLength();
                } else {
                    labelx = tickLocation - rotatedBounds.getCenterX();
                    labely = location - rotatedBounds.getMinY() + getTickLength();
                }
            }

            // draw it
            gc.drawString(label, (float) labelx, (float) labely);
            gc.setFont(baseFont);
        }

        // restore graphics state
        gc.setFont(fontSave);
        // Truncated to whole pixels; drawAxisLine and measureExtent pass it to drawTitle as the
        // label depth.
        return (int) maxWidth;
    }

}
