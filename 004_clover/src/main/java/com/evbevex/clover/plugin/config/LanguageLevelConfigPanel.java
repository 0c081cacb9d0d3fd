/*
 * Panel for choosing the Java language level passed to the instrumenter. It has an explanation, a
 * combo box of levels and an empty filler. The combo's display string is written to the config as
 * it is and selected again by equality when settings are loaded.
 */
package com.evbevex.clover.plugin.config;

import com.evbevex.clover.reporting.jfc.TitledBorders;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Sets the language level pref.
 *
 */
public class LanguageLevelConfigPanel extends BaseConfigPanel {

    private JTextArea explanationArea;
    private JComboBox languageCombo;

    public LanguageLevelConfigPanel() {
        buildLayout();
        init();
    }

    private void buildLayout() {
        setBorder(getEnabledBorder());
        setLayout(new GridBagLayout());

        // Row 1 spans three columns and takes all spare width but no spare height.
        add(getExplanationArea(), new LayoutConstraints(1, 1).setInsets(0, 6, 5, 6).setSpan(3, 1).setFill(GridBagConstraints.HORIZONTAL).setWeight(1D, 0));

        add(getLanguageCombo(), new LayoutConstraints(1, 4).setInsets(0, 6, 6, 0).setFill(GridBagConstraints.HORIZONTAL));

        // The empty panel takes all spare height, so the controls above stay at the top.
        add(new JPanel(), new LayoutConstraints(1, 5).setSpan(3, 1).setFill(GridBagConstraints.BOTH).setWeight(1D, 1D));
    }

    private void init() {
    }

    public String getTitle() {
        return "Language Level";
    }

    private JTextArea getExplanationArea() {
        if (explanationArea == null) {
            explanationArea = TitledBorders.createTextArea(
                    "Specify which java language level you would like supported " +
                    "by the Clover instrumenter.",
                    getBackground(), getFont());
        }
        return explanationArea;
    }

    private JComboBox getLanguageCombo() {
        if (languageCombo == null) {
            languageCombo = new JComboBox();
            // These strings are the stored values, so changing their text changes what the config
            // holds.
            languageCombo.addItem("1.3");
            languageCombo.addItem("1.4 - 'assert' keyword");
            languageCombo.addItem("1.5 - 'enum' keyword, autoboxing, etc.") ;
        }
        return languageCombo;
    }

    public void applySettings(CoverageConfig config) {
        // Stores the full label, for example "1.4 - 'assert' keyword", not only the number.
        config.setLanguageLevel((String)getLanguageCombo().getSelectedItem());
    }

    public void loadSettings(CoverageConfig config) {
        // In a combo that is not editable, a value that matches no item leaves the current
        // selection as it is.
        getLanguageCombo().setSelectedItem(config.getLanguageLevel());
    }

    /**
     * Greys out the border and controls together, so the panel looks inactive as a whole.
     */
    public void enableComponents(boolean enabled) {

        if (enabled) {
            setBorder(getEnabledBorder());
        } else {
            setBorder(getDisabledBorder());
        }
        getExplanationArea().setEnabled(enabled);
        getLanguageCombo().setEnabled(enabled);
    }

    public static void main(String[] args) {
        PanelDisplay.show(new LanguageLevelConfigPanel());
    }
}
