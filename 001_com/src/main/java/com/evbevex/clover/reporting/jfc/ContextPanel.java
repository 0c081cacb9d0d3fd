/*
 * Shows one checkbox per name in a ContextFilter and keeps them in step with the filter.
 * Checkboxes are built once from the constructor's filter and indexed by name; setContext pushes
 * the filter's exclusions into them, and getContext reads them back into the filter before
 * returning it. A filter given later must use only names that already have a checkbox. Subclasses
 * supply just the title.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.Assert;
import com.evbevex.clover.context.ContextFilter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel for selecting code to exclude from coverage calculations.
 *
 */
public abstract class ContextPanel extends JPanel {
    private JLabel titleLabel = null;
    private JPanel checkboxPanel = new JPanel();

    /**
     * Maps each context name to its checkbox; filled only by buildCheckboxes during construction.
     */
    private HashMap checkboxes = new HashMap();

    private boolean enabled = true;

    private ContextFilter context = null;

    public ContextPanel(ContextFilter c) {
        this(c, true, true);
    }

    /**
     * The enabled flag is set before the checkboxes are built so each box starts in that state,
     * and the boxes must exist before setContext looks them up by name.
     */
    public ContextPanel(ContextFilter c, boolean enab, boolean displayLabel) {
        // set the enabled state
        enabled = enab;

        // Build the checkbox panel
        buildCheckboxes(c);

        // set the context
        setContext(c);

        setLayout(new BorderLayout());
        if (displayLabel) {
            // getTitle is reached here during construction, before any subclass field initialisers
            // have run.
            add(getTitleLabel(), BorderLayout.NORTH);
        }
        add(checkboxPanel, BorderLayout.CENTER);
    }

    private JLabel getTitleLabel() {
        if (titleLabel == null) {
            titleLabel = new JLabel(getTitle());
        }
        return titleLabel;
    }

    public abstract String getTitle();

    /**
     * A checkbox is ticked when the filter excludes that name; a name with no checkbox fails the
     * assertion.
     */
    public void setContext(ContextFilter f) {
        context = f;
        List contextNames = context.getNames();

        Iterator it = contextNames.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            JCheckBox box = (JCheckBox) checkboxes.get(name);
            Assert.assertTrue(box != null, "Can't find context checkbox.");
            box.setSelected(context.excludes(name));
        }
    }

    /**
     * The returned filter is the one last passed to setContext, updated in place from the
     * checkboxes.
     */
    public ContextFilter getContext() {
        saveContext();
        return context;
    }

    /**
     * Set whether this option panel is enabled.
     *
     */
    public void setEnabled(boolean b) {
        // Only the field and the checkboxes change here; super.setEnabled is not called.
        enabled = b;

        List contextNames = context.getNames();
        Iterator it = contextNames.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            ((JCheckBox) checkboxes.get(name)).setEnabled(b);
        }
    }

    /**
     * Return whether this option panel is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Read the state of the checkboxes into the context
     */
    private void saveContext() {
        List contextNames = context.getNames();

        Iterator it = contextNames.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            JCheckBox box = (JCheckBox) checkboxes.get(name);
            // A ticked box marks the name as excluded, the reverse of setContext.
            context.setExcluded(name, box.isSelected());
        }
    }

    private void buildCheckboxes(ContextFilter c) {
        List contextNames = c.getNames();

        JCheckBox box;
        GridLayout layout = new GridLayout();
        // Rows grow by one for every four names, and GridLayout derives the columns; for example
        // 10 names give 10/4+1 = 3 rows and four columns, and no names give one row.
        layout.setRows(contextNames.size() / 4 + 1);
        checkboxPanel.setLayout(layout);

        Iterator it = contextNames.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            box = new JCheckBox(name, false);
            box.setEnabled(enabled);
            checkboxes.put(name, box);
            checkboxPanel.add(box);
        }
    }


}
