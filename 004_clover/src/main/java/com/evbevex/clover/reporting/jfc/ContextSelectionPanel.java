/*
 * Shows one checkbox per context name of a ContextFilter and moves values both ways. setContext
 * ticks the boxes from a filter, and getContext writes the ticks back into the held filter. The
 * boxes are built once, from the filter given to the constructor, so every later filter must carry
 * the same names. Subclasses supply only the title text.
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
 * A ContextSelectionPanel is a panel used to display and select the fields of
 * a ContextFilter object.  It represents the results with checkboxes.
 */
public abstract class ContextSelectionPanel extends JPanel {

    private JLabel titleLabel = null;
    private JPanel checkBoxPanel = new JPanel();
    /**
     * Maps each context name to its checkbox; buildCheckBoxes fills it once and later code only
     * reads it.
     */
    private HashMap checkBoxes = new HashMap();
    private boolean enabled = true;

    private ContextFilter context = null;

    /**
     * Create a new ContextSelectionPanel from the passed ContextFilter
     * @param context Filter to represent.
     * @param enabled Whether the displayed filter is enabled initially
     * @param showTitle whether to display a title
     */
    public ContextSelectionPanel(ContextFilter context, boolean enabled, boolean showTitle) {
        // enabled must be stored before the boxes are built, since buildCheckBoxes reads it. The
        // boxes must exist before setContext looks them up.
        this.enabled = enabled;
        buildCheckBoxes(context);
        setContext(context);
        setLayout(new BorderLayout());
        if (showTitle) {
            add(getTitleLabel(), BorderLayout.NORTH);
        }
        add(checkBoxPanel, BorderLayout.CENTER);

    }

    public ContextSelectionPanel(ContextFilter filter) {
        this(filter, true, true);
    }


    /**
     * Built lazily on first use, which happens during construction when showTitle is true. That is
     * inside the superclass constructor, so getTitle must not rely on subclass fields.
     */
    private JLabel getTitleLabel() {
        if (titleLabel == null) {
            titleLabel = new JLabel(getTitle());
        }
        return titleLabel;
    }

    public abstract String getTitle();

    /**
     * Set the filter settings for this panel to the passed settings.
     * @param type ContextFilter containing the settings this panel should reflect.
     */
    public void setContext(ContextFilter type) {
        context = type;
        List types = context.getNames();
        for (Iterator i = types.iterator(); i.hasNext();) {
            String name = (String) i.next();
            JCheckBox box = (JCheckBox) checkBoxes.get(name);
            // A missing box means this filter's names differ from those the panel was built with.
            Assert.assertTrue(box != null, "Can't find context checkbox.");
            box.setSelected(context.excludes(name));
        }
    }

    /**
     * Returns the current filter settings reflected by this panel.
     * @return ContextFilter
     */
    public ContextFilter getContext() {
        // Copies the current ticks into the held filter first, so the caller gets the same
        // instance last passed to setContext, now changed.
        applyToContext();
        return context;
    }

    /**
     * Enables the filters in this panel.
     * @param enabled whether the filters should be enabled
     */
    public void setEnabled(boolean enabled) {
        // Keeps its own flag, which isEnabled returns, and enables or disables each checkbox.
        this.enabled = enabled;
        for (Iterator i = context.getNames().iterator(); i.hasNext();) {
            String blockType = (String) i.next();
            JCheckBox b = (JCheckBox) checkBoxes.get(blockType);
            b.setEnabled(enabled);
        }
    }

    /**
     * Whether the filters in this panel are enabled.
     * @return enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Apply the current selections to the context
     */
    private void applyToContext() {
        for (Iterator i = context.getNames().iterator(); i.hasNext();) {
            String blockType = (String) i.next();
            JCheckBox b = (JCheckBox) checkBoxes.get(blockType);
            context.setExcluded(blockType, b.isSelected());
        }
    }

    /**
     * Build the checkbox arrangement of selectable context types.
     * @param context the ContextFilter whose context types get a checkbox each.
     */
    private void buildCheckBoxes(ContextFilter context) {
        List l = context.getNames();
        JCheckBox b;
        GridLayout layout = new GridLayout();
        // Rows are size / 4 + 1 and GridLayout works out the columns. For example, 10 names give 3
        // rows and so 4 columns, and 8 names give 3 rows of 3.
        layout.setRows(l.size() / 4 + 1);

        checkBoxPanel.setLayout(layout);
        for (Iterator i = l.iterator(); i.hasNext();) {
            String blockType = (String) i.next();
            b = new JCheckBox(blockType, false);
            b.setEnabled(enabled);
            checkBoxes.put(blockType, b);
            checkBoxPanel.add(b);
        }
    }


}
