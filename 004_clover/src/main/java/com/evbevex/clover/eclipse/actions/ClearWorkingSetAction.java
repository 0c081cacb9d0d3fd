/*
 * Empties the shared working set kept by the plugin and then refreshes the view, so that, as the
 * tooltip says, nothing stays in the set for instrumentation.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverWorkingSet;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClearWorkingSetAction extends CloverBaseAction {

    private final CloverView view;

    public ClearWorkingSetAction(CloverView view) {
        super(view.getSite());
        this.view = view;
        setText("Clear WorkingSet");
        setToolTipText("Removes all entries from WorkingSet (so nothing is instrumented)");
    }

    public void run (IProgressMonitor ipm) throws InvocationTargetException, InterruptedException {
        CloverWorkingSet wks = CloverPlugin.getDefault().getWorkingSets();
        // Passing an empty array replaces all current elements instead of removing them one by
        // one.
        wks.updateElements(new IAdaptable[0]);

        // The view is refreshed after the update so it shows the emptied set; refresh errors go to
        // the action's error status.
        view.refresh(ipm, getErrorStatus());
    }

}
