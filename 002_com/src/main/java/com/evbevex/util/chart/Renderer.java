package com.evbevex.util.chart;

import java.awt.Graphics2D;

/**
 * Draws one series of a chart against the chart's two axes.
 */
public interface Renderer {
    void render(Axis xAxis, Axis yAxis, Series series, Graphics2D g);
}
