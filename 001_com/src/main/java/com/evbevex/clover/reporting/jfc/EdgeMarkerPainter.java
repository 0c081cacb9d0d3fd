/*
 * Fills a 2-pixel-wide strip just inside a rectangle's right edge, starting one pixel below its
 * top; a null colour paints nothing.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints a thin marker along the right edge of a rectangle.
 *
 */
public class EdgeMarkerPainter {
    private Color color;

    public EdgeMarkerPainter(Color c) {
        this.color = c;
    }

    public void paintEdge(Component c, Graphics g, Rectangle rect) {
        Color oldColor = g.getColor();
        if (color != null) {
            g.setColor(color);
            // For x=10 and width=100 the strip covers x 108 and 109.
            g.fillRect((int)(rect.getX()+rect.getWidth())-2,
                       (int)rect.getY()+1,
                       2,
                       (int)rect.getHeight()-1);
        }
        g.setColor(oldColor);
    }
}
