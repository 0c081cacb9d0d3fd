package com.evbevex.clover.plugin.report;

import javax.swing.JPanel;

/**
 * Base of the filter panels: keeps the settings the panel edits.
 */
public abstract class FilterPanelBase extends JPanel {
    protected final FilterSettings settings;

    protected FilterPanelBase(FilterSettings settings) {
        this.settings = settings;
    }
}
