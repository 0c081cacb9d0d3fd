package com.evbevex.clover.plugin.config;

import com.evbevex.clover.reporting.jfc.TitledBorders;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Base of the configuration panels: a panel with a titled border whose title turns grey while the
 * panel is disabled. Subclasses give the title.
 */
public abstract class BaseConfigPanel extends JPanel {

    public abstract String getTitle();

    public Border getEnabledBorder() {
        return TitledBorders.createTitledBorder(getTitle());
    }

    public Border getDisabledBorder() {
        return TitledBorders.createGrayTitledBorder(getTitle());
    }
}
