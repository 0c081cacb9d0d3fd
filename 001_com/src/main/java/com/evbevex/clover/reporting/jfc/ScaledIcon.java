/*
 * Draws a coverage bar of a set size, filled according to the value last given to setAlpha.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon for coverage bars
 *
 */
public class ScaledIcon implements Icon {
    /**
     * Stays 0 until setAlpha is called.
     */
    private float alpha;

    private CoverageBarPainter painter = new CoverageBarPainter();

    private int width;
    private int height;

    public ScaledIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getIconWidth() {
        return width;
    }

    /**
     * The size setters only change later paint calls and reported sizes; nothing is repainted
     * here.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getIconHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The bar fills the icon's full width and height at the given position.
        painter.paintBar(c, g, alpha, false, x, y, width, height);
    }
}
