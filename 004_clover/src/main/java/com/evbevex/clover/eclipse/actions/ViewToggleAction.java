/*
 * A check-box action that drives the view's toggle state toward a fixed target value given at
 * construction, so one instance is meant for each of the two states.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;

class ViewToggleAction extends CloverBaseAction {
    private final CloverView view;
    private final boolean checked;

    public ViewToggleAction(CloverView view, boolean checked) {
        super(view.getSite(), IAction.AS_CHECK_BOX);
        this.view = view;
        this.checked = checked;
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // Toggles only when the view's state differs from the target; running it again while
        // already in that state does nothing.
        if (view.isFlatView() != checked) {
            view.toggleFlatView();
        }
    }

}
