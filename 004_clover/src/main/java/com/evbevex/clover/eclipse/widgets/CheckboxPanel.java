/*
 * Shows one checkbox per name of a ContextFilter and keeps the checkboxes and the filter's
 * selections in step. createControl must run before the other methods: it builds a vertical panel
 * with an optional label above a grid of checkboxes, fills the name-to-button map and copies the
 * filter's selections onto the buttons. setContext pushes a filter's selections onto the buttons,
 * while getContext pulls the button states back into the held filter.
 */
package com.evbevex.clover.eclipse.widgets;

import com.evbevex.clover.Assert;
import com.evbevex.clover.context.ContextFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CheckboxPanel {
    /**
     * Maps each context name to its checkbox button. addCheckboxes is the only place that fills
     * it, so names that a filter gains later have no button.
     */
    private HashMap checkboxes = new HashMap();
    private Label statusLabel;
    private boolean enabled = true;
    /**
     * The Context being worked on.
     */
    private ContextFilter context = null;

    public CheckboxPanel(ContextFilter context) {
        this.context = context;
    }

    public Control createControl(Composite parent, String label) {
        Composite panel = new Composite(parent, SWT.NONE);

        RowLayout layout = new RowLayout(SWT.VERTICAL);
        panel.setLayout(layout);

        if (label != null) {
            statusLabel = new Label(panel, SWT.LEFT);
            statusLabel.setText(label);
        }
        // The checkboxes get their own composite so the four-column GridLayout applies to them
        // alone, not to the label above.
        addCheckboxes(new Composite(panel, SWT.NONE), context);
        setContext(context);
        return panel;
    }

    /**
     * Every name of cm must already have a checkbox, so this needs createControl to have run
     * first; an unknown name fails the assertion. It also replaces the held filter, so later
     * getContext calls write into cm.
     */
    public void setContext(ContextFilter cm) {
        this.context = cm;
        List names = cm.getNames();
        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            boolean selected = cm.excludes(name);
            Button checkbox = (Button) checkboxes.get(name);
            Assert.assertTrue(checkbox != null, "Can't find context checkbox.");
            checkbox.setSelection(selected);
        }
    }

    /**
     * Not a pure getter: it first overwrites the held filter's selections with the current
     * checkbox states, then returns that same object.
     */
    public ContextFilter getContext() {
        applyToContext(this.context);
        return this.context;
    }

    /**
     * Works through the held context's names, so the button map must already be filled by
     * createControl.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        List names = this.context.getNames();
        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            Button checkbox = (Button) checkboxes.get(name);
            checkbox.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Apply the current settings.
     */
    private void applyToContext(ContextFilter cf) {
        List names = cf.getNames();
        for (Iterator iterator = names.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();
            Button checkbox = (Button) checkboxes.get(name);
            Assert.assertTrue(checkbox != null, "Can't find context checkbox.");
            cf.setExcluded(name, checkbox.getSelection());
        }
    }

    private void addCheckboxes(Composite panel, ContextFilter cm) {
        List names = cm.getNames();

        // Four equal-width columns, so the fifth name starts a second row.
        panel.setLayout(new GridLayout(4, true));

        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);

            Button checkbox = new Button(panel, SWT.CHECK);
            checkbox.setText(name);

            checkboxes.put(name, checkbox);
        }
    }
}
