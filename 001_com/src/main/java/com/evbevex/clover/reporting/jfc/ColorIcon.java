/*
 * Draws a fixed-size colour swatch for use wherever Swing takes an Icon, for example in labels or
 * legends.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * Icon painted in a single color by an {@link EdgeMarkerPainter}.
 *
 */
public class ColorIcon implements Icon {
    private int width;
    private int height;
    private EdgeMarkerPainter painter;

    public ColorIcon(Color c, int width, int height) {
        this.width = width;
        this.height = height;
        // One painter per icon holds the colour for every later paint call.
        painter = new EdgeMarkerPainter(c);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The whole icon area at the requested position is handed to the painter as a single edge
        // rectangle.
        Rectangle r = new Rectangle(x, y, width, height);
        painter.paintEdge(c, g, r);
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }
}
