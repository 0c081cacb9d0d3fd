/*
 * Empties the plugin's working set by passing a zero-length element array. It then has the view
 * run its project task with the same monitor and with the status collector that the base run()
 * created for this call.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

public class ClearWorkingSetAction extends CloverProgressAction {
	private final CloverView view;

	public ClearWorkingSetAction(CloverView view) {
		super(view.getSite());
		this.view = view;
		setText("Clear WorkingSet");
		setToolTipText("Removes all entries from WorkingSet (so nothing is instrumented)");
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		CloverPlugin plugin = CloverPlugin.getInstance();
		plugin.getWorkingSets().setElements2(new IAdaptable[0]);

		// getStatusCollector is non-null only while CloverProgressAction.run is executing, so this
		// step depends on being reached from there.
		view.runProjectTask(monitor, getStatusCollector());
	}
}
