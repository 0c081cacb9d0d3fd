/*
 * Table cell renderer that draws a cell's Float value as a coverage bar.
 * getTableCellRendererComponent stores the value and returns this same panel, and paint then hands
 * the stored value and the panel's size to a CoverageBarPainter.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CoverageBarCellRenderer extends JPanel implements TableCellRenderer  {

    private float value;
    private CoverageBarPainter bar = new CoverageBarPainter();

    public CoverageBarCellRenderer() {
    }

    public void paint(Graphics g) {
        super.paint(g);
        int h = getHeight();
        int w = getWidth();
        bar.paintBar(this, g, value, w, h);
    }

    public void setValue(float value) {
        this.value = value;
        repaint();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        try {
            // Any cell value that is not a Float becomes -1, which the painter draws as a plain
            // grey bar with no green/red split.
            this.value = ((Float)value).floatValue();
        } catch (ClassCastException e) {
            this.value = -1.0f;
        }
        return this;
    }
}
