/*
 * Shows one checkbox per context name from a ContextFilter, where a checked box means that context
 * is excluded. createControl builds the boxes from the filter given to the constructor and then
 * fills them from it. updateFromContext reloads the boxes from a filter, and commitContext writes
 * them back into the current filter. Later filters are looked up against the names that had
 * checkboxes when createControl ran.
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

public class ContextCheckboxPanel {
    /**
     * Maps each context name to its checkbox; filled once in createCheckboxes and never cleared.
     */
    private HashMap buttonsByContext = new HashMap();
    private ContextFilter context = null;
    private Label label;
    private boolean enabled = true;

    public ContextCheckboxPanel(ContextFilter context) {
        this.context = context;
    }

    /**
     * Stacks the optional label above a nested composite that holds the checkbox grid; this must
     * run before any other method reads buttons.
     */
    public Control createControl(Composite parent, String labelMsg) {
        Composite composite = new Composite(parent, SWT.NONE);
        RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
        composite.setLayout(rowLayout);

        if (labelMsg != null) {
            label = new Label(composite, SWT.LEFT);
            label.setText(labelMsg);
        }

        createCheckboxes(new Composite(composite, SWT.NONE), context);

        updateFromContext(context);

        return composite;
    }

    /**
     * Replaces the stored filter, so a later commitContext writes into this one. The assertion
     * fails for any name that has no checkbox.
     */
    public void updateFromContext(ContextFilter filter) {
        this.context = filter;

        for (Iterator ctxtIt = filter.getNames().iterator(); ctxtIt.hasNext();) {
            String ctxt = (String) ctxtIt.next();
            boolean selected = filter.excludes(ctxt);
            Button button = (Button) buttonsByContext.get(ctxt);
            Assert.assertTrue(button != null, "Can't find context checkbox.");
            button.setSelection(selected);
        }
    }

    /**
     * Changes the current filter in place and returns that same object.
     */
    public ContextFilter commitContext() {
        saveSelections(context);
        return context;
    }

    /**
     * Applies the flag to each current name's checkbox, which is looked up as in saveSelections
     * but without the assertion.
     */
    public void setEnabled2(boolean flag) {
        this.enabled = flag;
        for (Iterator ctxtIt = context.getNames().iterator(); ctxtIt.hasNext();) {
            String ctxt = (String) ctxtIt.next();
            ((Button) buttonsByContext.get(ctxt)).setEnabled(flag);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    private void saveSelections(ContextFilter filter) {
        for (Iterator ctxtIt = filter.getNames().iterator(); ctxtIt.hasNext();) {
            String ctxt = (String) ctxtIt.next();
            Button button = (Button) buttonsByContext.get(ctxt);
            Assert.assertTrue(button != null, "Can't find context checkbox.");
            filter.setExcluded(ctxt, button.getSelection());
        }
    }

    private void createCheckboxes(Composite parent, ContextFilter filter) {
        List context = filter.getNames();
        // Four equal-width columns, so the checkboxes fill rows of four in the order the names are
        // listed.
        parent.setLayout(new GridLayout(4, true));

        for (Iterator niter = context.iterator(); niter.hasNext();) {
            String ctxt = (String) niter.next();
            Button button = new Button(parent, SWT.CHECK);
            button.setText(ctxt);
            buttonsByContext.put(ctxt, button);
        }
    }

}
