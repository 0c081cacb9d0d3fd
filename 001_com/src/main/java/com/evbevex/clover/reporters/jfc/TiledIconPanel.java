/*
 * Paints the icon repeatedly in a grid from the top-left corner until the component is covered.
 * Its preferred height is one icon and its preferred width is 0, leaving the width to the layout.
 */
package com.evbevex.clover.reporters.jfc;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * tile an icon over the component
 */
public class TiledIconPanel extends JComponent {
    private final Icon icon;

    public TiledIconPanel(final Icon icon) {
        this.icon = icon;
        setPreferredSize(new Dimension(0, this.icon.getIconHeight()));
    }

    public void paintComponent(final Graphics g) {
        int width = getWidth();
        int height = getHeight();
        // Tiles at the right and bottom edges may extend past the bounds and are cut off there.
        for (int x = 0; x < width; x = x + icon.getIconWidth()) {
            for (int y = 0; y < height; y = y + icon.getIconHeight()) {
                icon.paintIcon(this, g, x, y);
            }
        }
    }
}
