/*
 * Renders a coverage percentage as a bar in a JTable cell. The table calls
 * getTableCellRendererComponent for each cell, which stores the value in this one shared panel and
 * returns it. paint then draws the normal panel and has CoverageBarPainter draw the bar over its
 * full size.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class PercentBarRenderer extends JPanel implements TableCellRenderer {
    private float value;
    private CoverageBarPainter painter = new CoverageBarPainter();

    public void paint(Graphics graphics) {
        super.paint(graphics);
        int h = getHeight();
        int w = getWidth();
        painter.paintBar(this, graphics, value, w, h);
    }

    public void setValue(float value) {
        this.value = value;
        repaint();
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        try {
            // A null or non-Float cell value becomes -1.
            this.value = value == null ? -1.0f : ((Float) value).floatValue();
        } catch (ClassCastException e) {
            this.value = -1.0f;
        }
        return this;
    }
}
