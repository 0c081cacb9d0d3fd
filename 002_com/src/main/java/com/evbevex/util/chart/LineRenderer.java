/*
 * Draws a series as a polyline in pixel space, converting each data pair through the two axes and
 * optionally drawing each segment as a step; the series' shape, when set, is filled once at every
 * point.
 */
package com.evbevex.util.chart;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

public class LineRenderer implements Renderer {
    private boolean stepped = false;

    public void render(Axis xAxis, Axis yAxis, Series series, Graphics2D g) {
        double[] xValues = series.getXValues();
        double[] yValues = series.getYValues();

        int n = xValues.length;
        if (n == 0) return;

        g.setColor(series.getColor());
        g.setPaint(series.getColor());
        g.setStroke(series.getStroke());

        Shape shape = series.getShape();

        double x0 = 0;
        double y0 = 0;
        double xEnd = xAxis.toPixel(xValues[0]);
        double yEnd = yAxis.toPixel(yValues[0]);

        Line2D line = new Line2D.Double();
        for (int i = 1; i < n; i++) {
            x0 = xAxis.toPixel(xValues[i - 1]);
            xEnd = xAxis.toPixel(xValues[i]);
            y0 = yAxis.toPixel(yValues[i - 1]);
            yEnd = yAxis.toPixel(yValues[i]);
            // Stepped mode holds the previous y until the next x, then jumps vertically.
            if (stepped) {
                // horizontal line
                line.setLine(x0, y0, xEnd, y0);
                g.draw(line);
                // vertical line
                line.setLine(xEnd, y0, xEnd, yEnd);
                g.draw(line);
            } else {
                line.setLine(x0, y0, xEnd, yEnd);
                g.draw(line);
            }

            // Each segment marks its start point, so the last point is marked after the loop; a
            // one-point series skips the loop and gets only that mark.
            if (shape != null) {
                g.fill(AffineTransform.getTranslateInstance(x0, y0).createTransformedShape(shape));
            }
        }
        if (shape != null) {
            shape = AffineTransform.getTranslateInstance(xEnd, yEnd).createTransformedShape(shape);
            g.fill(shape);
        }

    }

    public boolean getStepped() {
        return stepped;
    }

    public void setStepped(boolean stepped) {
        this.stepped = stepped;
    }
}
