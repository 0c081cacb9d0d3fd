/*
 * Panel for the three inline-coverage switches: tool tips, gutter and inline markers. The
 * superclass builds one check box per name and places them on the grid this class supplies. The
 * list index ties each box to its setting: 0 is tool tips, 1 is gutter, 2 is inline.
 */
package com.evbevex.clover.plugin.config;

import com.evbevex.clover.reporting.jfc.TitledBorders;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Sets the inline coverage prefs.
 *
 */
public class DefaultInlineConfigPanel extends AbstractCheckBoxConfigPanel {

    /** No initializer: the superclass constructor sets it, and an initializer would clear it after. */
    private JTextArea explanationArea;
    /**
     * Static, so the list is already filled when the superclass constructor asks for it, before
     * this instance's fields are set.
     */
    private static final List checkBoxNames = new ArrayList();
    static {
        checkBoxNames.add("ToolTips");
        checkBoxNames.add("Gutter");
        checkBoxNames.add("Inline");
    }

    /**
     * Rows of check box indexes, with -1 for an empty cell: ToolTips and Inline share the first
     * row and Gutter sits alone on the second, in a grid three columns wide.
     */
    private static final int[][] checkBoxLayout = {{0, 2, -1}, {1, -1, -1}};
    

    public List getCheckBoxNames() {
        return checkBoxNames;
    }

    public int[][] getCheckBoxLayout() {
        return checkBoxLayout;                
    }

    public JTextArea getExplanationArea() {
        if (explanationArea == null) {
            explanationArea = TitledBorders.createTextArea(
                "The inline coverage controls allow you to customize the " +
                "coverage information that is displayed directly within the " +
                "editor and associated windows.\n", getBackground(),
                getFont());
        }
        return explanationArea;
    }

    public String getTitle() {
        return "Inline View";
    }

    public void applySettings(CoverageConfig config) {
        // These indexes must follow the order of checkBoxNames; reordering that list without
        // changing them would swap settings.
        config.setToolTipsEnabled(((JCheckBox) getCheckBoxes().get(0)).isSelected());
        config.setGutterEnabled(((JCheckBox) getCheckBoxes().get(1)).isSelected());
        config.setInlineEnabled(((JCheckBox) getCheckBoxes().get(2)).isSelected());
    }

    public void loadSettings(CoverageConfig config) {
        ((JCheckBox) getCheckBoxes().get(0)).setSelected(config.isToolTipsEnabled());
        ((JCheckBox) getCheckBoxes().get(1)).setSelected(config.isGutterEnabled());
        ((JCheckBox) getCheckBoxes().get(2)).setSelected(config.isInlineEnabled());
    }

    /**
     * Shows the panel in its own frame, loaded with default settings, so it can be checked by eye.
     */
    public static void main(String[] args) {
        DefaultInlineConfigPanel displayPanel = new DefaultInlineConfigPanel();
        displayPanel.loadSettings(new DefaultCoverageConfig());
        JFrame frame = new JFrame();
        frame.setSize(displayPanel.getPreferredSize());
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(displayPanel);
        frame.validate();
        frame.show();
    }
}
