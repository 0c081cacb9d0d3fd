/*
 * Check-box action bound to one view mode, flat or tree. It calls toggleFlatView only when the
 * view's current mode differs from the bound one, so running it again leaves the view unchanged.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;

class ToggleViewAction extends CloverProgressAction {
	private final CloverView view;
	private final boolean expected;

	public ToggleViewAction(CloverView view, boolean flatView) {
		super(view.getSite(), IAction.AS_CHECK_BOX);
		this.view = view;
		this.expected = flatView;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		if (view.isFlatView() != expected) {
			view.toggleFlatView();
		}
	}

}
