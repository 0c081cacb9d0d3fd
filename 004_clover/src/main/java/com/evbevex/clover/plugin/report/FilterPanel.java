/*
 * A Swing panel with editors for a FilterSettings' block context and, when that context has any
 * names, its regexp context, stacked in one GridBag column. The constructor hands the settings to
 * FilterPanelBase, whose settings field the panel getters read when they first build their
 * editors, and then lays everything out. saveTo copies the editors' current contexts into a
 * FilterState, and loadFrom pushes a FilterState's contexts back into them, so a caller can move
 * state through the panel both ways.
 */
package com.evbevex.clover.plugin.report;

import com.evbevex.clover.Logger;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ToggleableContextSet;
import com.evbevex.clover.plugin.IgnoredContextsPanel;
import com.evbevex.clover.plugin.config.LayoutConstraints;
import com.evbevex.clover.reporting.jfc.BlockContextPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FilterPanel extends FilterPanelBase {
    private Logger logger = Logger.getLogger(FilterSettings.class.getName());

    private BlockContextPanel blockContextPanel = null;
    private IgnoredContextsPanel regexpContextPanel = null;
    private JLabel blockLabel = null;
    private JLabel regexpLabel = null;

    public FilterPanel(FilterSettings filterSettings) {
        super(filterSettings);
        layoutPanel();
    }

    /**
     * Rows 1 to 4 alternate label and editor, each with 5-pixel insets. The regexp pair is added
     * only when the regexp set has at least one name. The empty panel in row 5, with fill
     * VERTICAL, takes the leftover height.
     */
    private void layoutPanel() {
        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new GridBagLayout());

        add(createBlockLabel(),
                new LayoutConstraints(0,1).setInsets(5,5,5,5).setAnchor(GridBagConstraints.NORTHWEST).setFill(GridBagConstraints.HORIZONTAL));
        add(getBlockContextPanel(),
                new LayoutConstraints(0,2).setInsets(5,5,5,5).setAnchor(GridBagConstraints.NORTHWEST).setFill(GridBagConstraints.HORIZONTAL).setWeight(0.01,0));
        if (settings.getRegexpContext().getNames().size() > 0) {
            add(createRegexpLabel(),
                new LayoutConstraints(0,3).setInsets(5,5,5,5).setAnchor(GridBagConstraints.NORTHWEST).setFill(GridBagConstraints.HORIZONTAL));
            add(getRegexpContextPanel(),
                new LayoutConstraints(0,4).setInsets(5,5,5,5).setAnchor(GridBagConstraints.NORTHWEST).setFill(GridBagConstraints.HORIZONTAL).setWeight(0.01,0));
        }
        // suck up extra space
        add(new JPanel(),
                new LayoutConstraints(0,5).setFill(GridBagConstraints.VERTICAL).setWeight(0, 0.01));
    }

    /**
     * Built once and cached; the bold font takes this panel's current font name and size, so the
     * label matches the surrounding text.
     */
    private JLabel createBlockLabel() {
        if (blockLabel == null) {
            blockLabel = new JLabel("Block context filter:");
            blockLabel.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        }
        return blockLabel;
    }

    /**
     * Created on first call from the settings' block context and reused afterwards, so layout,
     * saveTo and loadFrom all work on the same editor.
     */
    private BlockContextPanel getBlockContextPanel() {
        if (blockContextPanel == null) {
            blockContextPanel = new BlockContextPanel(settings.getBlockContext());
        }
        return blockContextPanel;
    }

    private JLabel createRegexpLabel() {
        if (regexpLabel == null) {
            regexpLabel = new JLabel("Regexp context filter:");
            regexpLabel.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
        }
        return regexpLabel;
    }

    /**
     * Also created on demand by saveTo or loadFrom, even when layoutPanel left the regexp rows out
     * because the set had no names.
     */
    private IgnoredContextsPanel getRegexpContextPanel() {
        if (regexpContextPanel == null) {
            regexpContextPanel = new IgnoredContextsPanel(settings.getRegexpContext());
        }
        return regexpContextPanel;
    }


    /**
     * Casts back to the concrete set types the editors were constructed with.
     */
    public void saveTo(FilterState filterState) {
        filterState.setBlockContext(
                (BlockContextFilter) getBlockContextPanel().getContext());
        filterState.setRegexpContext(
                (ToggleableContextSet) getRegexpContextPanel().getContext());
    }

    public void loadFrom(FilterState filterState) {
        getBlockContextPanel().setContext(filterState.getBlockContext());
        getRegexpContextPanel().setContext(filterState.getRegexpContext());
    }

    public String getTitle() {
        return null;
    }
}
