/*
 * Shows one check box per context name of a FlagFilter and keeps the boxes and the filter in step.
 * The boxes are created once, from the filter given to the constructor, and stored by name.
 * setContexts copies the filter's matches into the boxes. The getters copy the boxes back into the
 * held filter before reading it, so the result reflects clicks made since. Any filter set later
 * must use names that already have boxes.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.evbevex.clover.Assert;
import com.evbevex.clover.context.FlagFilter;

public class ContextSelectionPanel extends JPanel {
    private JLabel label = new JLabel("Select the block contexts to ignore in coverage calculations");
    private JPanel checkBoxPanel = new JPanel();
    /**
     * Maps each context name to its check box; only buildCheckBoxes adds entries.
     */
    private HashMap checkBoxes = new HashMap();
    private boolean enabled = true;

    private FlagFilter contexts = new FlagFilter();

    public ContextSelectionPanel(int contexts) {
        this(new FlagFilter(contexts), true, true);
    }

    public ContextSelectionPanel(int contexts, boolean enabled) {
        this(new FlagFilter(contexts), enabled, true);
    }

    public ContextSelectionPanel(boolean enabled, boolean label) {
        this(new FlagFilter(0), enabled, label);
    }

    /**
     * Sets enabled first so the boxes are built in that state, and builds the boxes before
     * setContexts, which looks up each box by name.
     */
    public ContextSelectionPanel(FlagFilter contexts, boolean enabled, boolean label) {
        this.enabled = enabled;

        buildCheckBoxes(contexts);
        setContexts(contexts);

        setLayout(new BorderLayout());
        if (label) {
            add(this.label, BorderLayout.NORTH);
        }
        add(checkBoxPanel, BorderLayout.CENTER);
    }

    public ContextSelectionPanel(FlagFilter contexts) {
        this(contexts, true, true);
    }

    public void setContexts(FlagFilter contexts) {
        this.contexts = contexts;

        List contextNames = this.contexts.getContextNames();
        for (Iterator i = contextNames.iterator(); i.hasNext();) {
            String contextName = (String) i.next();
            JCheckBox cb = (JCheckBox) checkBoxes.get(contextName);
            Assert.check(cb != null, "Can't find context checkbox.");
            // Ticks a box exactly when the filter matches that name; every listed box is
            // rewritten, so clicks made before this call are lost.
            cb.setSelected(this.contexts.matchesName(contextName));
        }
    }

    /**
     * Writes the current box states into the held filter and returns that same object, so the
     * caller shares the updated flags.
     */
    public FlagFilter getContexts() {
        updateContextsFromBoxes();
        return contexts;
    }


    public void setContextsByMode(int contexts) {
        setContexts(new FlagFilter(contexts));
    }

    /**
     * Returns getFlags of the filter after syncing it from the boxes.
     */
    public int getContextCount() {
        updateContextsFromBoxes();
        return contexts.getFlags();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        List contextNames = contexts.getContextNames();
        for (Iterator i = contextNames.iterator(); i.hasNext();) {
            String contextName = (String) i.next();
            ((JCheckBox) checkBoxes.get(contextName)).setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void updateContextsFromBoxes() {
        List contextNames = contexts.getContextNames();
        for (Iterator i = contextNames.iterator(); i.hasNext();) {
            String contextName = (String) i.next();
            JCheckBox cb = (JCheckBox) checkBoxes.get(contextName);
            // Mutates the filter held since the last setContexts, which may be an object the
            // caller passed in.
            contexts.setFlag(contextName, cb.isSelected());
        }
    }

    private void buildCheckBoxes(FlagFilter contexts) {
        List contextNames = contexts.getContextNames();
        // With four rows fixed, GridLayout derives the column count from the number of boxes; for
        // example, 10 boxes give 4 rows of up to 3 columns.
        checkBoxPanel.setLayout(new GridLayout(4, 4));
        for (Iterator i = contextNames.iterator(); i.hasNext();) {
            String contextName = (String) i.next();
            // Boxes start unticked; setContexts sets their real state right after building.
            JCheckBox cb = new JCheckBox(contextName, false);
            cb.setEnabled(enabled);
            checkBoxes.put(contextName, cb);
            checkBoxPanel.add(cb);
        }
    }


}
