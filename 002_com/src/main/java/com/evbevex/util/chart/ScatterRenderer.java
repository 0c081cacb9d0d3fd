/*
 * Draws a series point by point, handing each to its marker; points whose marker is not a
 * PointRenderer, such as those added without one, are not drawn.
 */
package com.evbevex.util.chart;

import java.awt.Graphics2D;

public class ScatterRenderer implements Renderer {
    public void render(Axis xAxis, Axis yAxis, Series series, Graphics2D g) {
        double[] xValues = series.getXValues();
        double[] yValues = series.getYValues();
        Object[] markers = series.getMarkers();

        int n = xValues.length;
        if (n == 0) return;

        g.setColor(series.getColor());
        g.setPaint(series.getColor());
        g.setStroke(series.getStroke());


        for (int i = 0; i < n; i++) {
            double x = xValues[i];
            double y = yValues[i];
            Object marker = markers[i];
            if (marker instanceof PointRenderer) {
                PointRenderer r = (PointRenderer) marker;
                r.renderPoint(xAxis, yAxis, x, y, g);
            }
        }
    }

    /**
     * Receives the data values, not pixels, along with both axes, after the series color and
     * stroke are set.
     */
    public interface PointRenderer {
        public void renderPoint(Axis xAxis, Axis yAxis, double x, double y, Graphics2D g);
    }


}
