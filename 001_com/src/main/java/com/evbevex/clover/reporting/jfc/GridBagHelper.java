/*
 * Builds GridBagConstraints for a grid of known rows and columns, giving each cell a weight in
 * proportion to how many rows and columns it spans. When padding is set, only sides touching the
 * grid's outer edge get insets, so padding rings the grid without doubling between cells.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBagHelper {
    private int rows;
    private int columns;
    private int padding;

    /**
     * Both sizes are used as divisors for the weights, so they are expected to be positive.
     */
    public GridBagHelper(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Only fill differs from createConstraints; weighty stays h/rows.
     */
    public GridBagConstraints horizontalConstraints(int x, int w, int y, int h) {
        GridBagConstraints c = createConstraints(x, w, y, h);
        c.fill = c.HORIZONTAL;
        c.weightx = (double) w/columns;
        c.anchor = c.NORTHWEST;
        return c;
    }

    /**
     * Only fill differs from createConstraints; weightx stays w/columns.
     */
    public GridBagConstraints verticalConstraints(int x, int w, int y, int h) {
        GridBagConstraints c = createConstraints(x, w, y, h);
        c.fill = c.VERTICAL;
        c.weighty = (double) h/rows;
        c.anchor = c.NORTHWEST;
        return c;
    }

    public GridBagConstraints createConstraints(int x, int w, int y, int h) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        // Weights are the fraction of the grid spanned: with 4 columns a cell 2 wide gets weightx
        // 0.5.
        c.weightx = (double) w/columns;
        c.weighty = (double) h/rows;
        c.gridwidth = w;
        c.gridheight = h;
        c.fill = c.BOTH;
        c.anchor = c.NORTHWEST;
        // With padding 0 the default insets are kept.
        if (padding != 0) {
            int top = 0;
            int left = 0;
            int bottom = 0;
            int right = 0;
            if (x <= 0) {
                left = padding;
            }
            if (y <= 0) {
                top = padding;
            }
            // A cell reaching the last column gets right padding: with 3 columns, x=1 and w=2 give
            // 3 >= 3.
            if ((x+w) >= columns) {
                right = padding;
            }
            if ((y+h) >= rows) {
                bottom = padding;
            }
            c.insets = new Insets(top, left, bottom, right);
        }
        return c;
    }


}
