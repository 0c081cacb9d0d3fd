/*
 * Check-box action that flips the plugin-wide coverage display, independent of the selected
 * project. Its check mark is taken from the plugin when constructed and read again after each
 * toggle.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPartSite;

public class ShowCoverageAction extends CloverProgressAction {

	public ShowCoverageAction(IWorkbenchPartSite site) {
		super(site, IAction.AS_CHECK_BOX);

		setText("Show coverage");
		setToolTipText("Show/Hide coverage data in Java editors and task list");
		setImageDescriptor(CloverPlugin.getInstance().getImageRegistry().getDescriptor("show"));
		setChecked(CloverPlugin.getInstance().isCoverageEnabled());
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		CloverPlugin.getInstance().toggleCoverage();
		// Reading the state back keeps the check mark equal to the plugin's state rather than to
		// the number of clicks.
		setChecked(CloverPlugin.getInstance().isCoverageEnabled());
	}
}
