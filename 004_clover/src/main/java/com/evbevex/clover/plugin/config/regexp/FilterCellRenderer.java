/*
 * Renders RegexpFilter list entries by name and paints modified ones blue; any other value keeps
 * the default rendering.
 */
package com.evbevex.clover.plugin.config.regexp;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class FilterCellRenderer extends DefaultListCellRenderer {
    public FilterCellRenderer() {
    }

    public Component getListCellRendererComponent(JList jList, Object object, int index, boolean isSelected, boolean cellHasFocus) {
        // The superclass sets the selection colours and default text first; the filter's name then
        // replaces that text.
        super.getListCellRendererComponent(jList, object, index, isSelected, cellHasFocus);

        if (object instanceof RegexpFilter) {
            RegexpFilter filter = (RegexpFilter)object;

            setText(filter.getName());

            // Modified filters are shown in blue.
            if (filter.isModified()) {
                setForeground(Color.BLUE);
            }
        }

        return this;
    }
}
