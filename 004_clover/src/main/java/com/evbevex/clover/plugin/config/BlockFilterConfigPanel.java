/*
 * Panel where the user picks which block contexts are left out of coverage. It gets the context
 * names from ContextFlags.getKeywords and builds one unchecked box per name. The boxes are kept in a
 * map keyed by name, and that map is shared by layout, apply, load and enable, so every method
 * works on the same box instances. A checked box means the context is filtered. applySettings
 * builds a new BlockContextFilter from the boxes and gives it to the config; loadSettings copies the
 * config's set back onto the boxes.
 */
package com.evbevex.clover.plugin.config;

import com.evbevex.clover.Assert;
import com.evbevex.clover.context.ContextFlags;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.reporting.jfc.TitledBorders;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The panel for selecting block filters
 *
 */
public class BlockFilterConfigPanel extends BaseConfigPanel {

    public BlockFilterConfigPanel() {
        buildLayout();
    }

    private void buildLayout() {
        setBorder(getEnabledBorder());
        setLayout(new GridBagLayout());

        // Explanation on row 0 takes spare width only; the check box grid on row 1 takes all spare
        // space.
        add(getExplanationArea(), new LayoutConstraints(0, 0).setSpan(1, 1).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.WEST).setWeight(1.0, 0.0));
        add(getCheckBoxPanel(), new LayoutConstraints(0, 1).setSpan(1, 1).setFill(GridBagConstraints.BOTH).setAnchor(GridBagConstraints.NORTHWEST).setWeight(1.0, 1.0));

    }

    private JTextArea explanationArea = null;

    private JTextArea getExplanationArea() {
        if (explanationArea == null) {
            explanationArea = TitledBorders.createTextArea("Select the block contexts to ignore in coverage calculations.\n",
                getBackground(),
                getFont());
        }
        return explanationArea;
    }

    private JPanel checkBoxPanel = null;

    private JPanel getCheckBoxPanel() {
        if (checkBoxPanel == null) {
            checkBoxPanel = new JPanel();
            List contextNames = ContextFlags.getKeywords();
            // With a nonzero row count GridLayout ignores the column count, so more than 16 names
            // adds columns and fewer leaves empty cells.
            checkBoxPanel.setLayout(new GridLayout(4, 4));
            for (Iterator iterator = contextNames.iterator(); iterator.hasNext();) {
                String cname = (String) iterator.next();
                // Taken from the map, not created here, so the boxes shown are the ones apply and
                // load read.
                JCheckBox checkBox = (JCheckBox) getCheckBoxMap().get(cname);
                checkBoxPanel.add(checkBox);
            }
        }
        return checkBoxPanel;
    }

    private Map checkBoxMap = null;

    /**
     * Built once, the first time it is asked for, from the registry's names at that moment; each
     * name gets one box, unchecked.
     */
    private Map getCheckBoxMap() {
        if (checkBoxMap == null) {
            checkBoxMap = new HashMap();
            List contextNames = ContextFlags.getKeywords();
            for (Iterator iterator = contextNames.iterator(); iterator.hasNext();) {
                String cname = (String) iterator.next();
                JCheckBox checkBox = new JCheckBox(cname, false);
                checkBoxMap.put(cname, checkBox);
            }
        }
        return checkBoxMap;
    }

    public void applySettings(CoverageConfig config) {
        // A new set is built from every registered name, so the config's previous set is replaced
        // and not merged.
        BlockContextFilter contextSet = new BlockContextFilter();
        List contextNames = ContextFlags.getKeywords();
        for (Iterator iterator = contextNames.iterator(); iterator.hasNext();) {
            String cname = (String) iterator.next();
            JCheckBox cb = ((JCheckBox)getCheckBoxMap().get(cname));
            // Fails for a registered name that was not in the registry when the map was built.
            Assert.assertTrue(cb != null, "Can't find context checkbox.");
            // A selected box marks the context as filtered, that is, left out of coverage.
            contextSet.setExcluded(cname, cb.isSelected());
        }
        config.setBlockContextSet(contextSet);
    }

    public void loadSettings(CoverageConfig config) {
        BlockContextFilter blockContextSet = config.getBlockContextSet();
        List contextNames = ContextFlags.getKeywords();
        for (Iterator iterator = contextNames.iterator(); iterator.hasNext();) {
            String cname = (String) iterator.next();
            JCheckBox cb = ((JCheckBox)getCheckBoxMap().get(cname));
            Assert.assertTrue(cb != null, "Can't find context checkbox.");
            // Shows the config's filtered state for each registered name; boxes for names no
            // longer registered are left unchanged.
            cb.setSelected(blockContextSet.excludes(cname));
        }
    }

    public String getTitle() {
        return "Block Filters";
    }



    /**
     * Shows the panel on its own, loaded from default settings.
     */
    public static void main(String[] args) {
        BlockFilterConfigPanel panel = new BlockFilterConfigPanel();
        panel.loadSettings(new DefaultCoverageConfig());
        PanelDisplay.show(panel);
    }

    public void enableComponents(boolean enabled) {

        if (enabled) {
            setBorder(getEnabledBorder());
        } else {
            setBorder(getDisabledBorder());
        }
        getExplanationArea().setEnabled(enabled);
        // Goes over the map's values, so every box built is included whether or not it is still
        // registered.
        for (Iterator iterator = getCheckBoxMap().values().iterator(); iterator.hasNext();) {
            JCheckBox cb= (JCheckBox) iterator.next();
            cb.setEnabled(enabled);
        }
    }
}
