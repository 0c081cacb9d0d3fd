/*
 * Clears recorded coverage for the project behind the selected project node, then reruns Clover
 * instrumentation for it. Problems are reported through the base class's status collector, and any
 * other selection does nothing.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.views.CloverView;
import com.evbevex.clover.eclipse.views.ProjectTreeContentProvider.ProjectNode;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class DeleteCoverageAction extends CloverProgressAction {
	private final CloverView view;

	public DeleteCoverageAction(CloverView view) {
		super(view.getSite());
		this.view = view;
		setText("Delete Coverage Data");
		setToolTipText("Deletes existing coverage recordings");
		setDescription("Deletes existing coverage recordings");
		setImageDescriptor(CloverPlugin.getInstance().getImageRegistry().getDescriptor("scrub"));
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		final Object obj = view.getSelectedElement();
		if (obj instanceof ProjectNode) {
			IProject project = ((ProjectNode) obj).getProject();

			final CloverProject data = CloverPlugin.getProjectData(project);
			{
				// Clearing comes first, so instrumentation runs only after the old recordings have
				// been removed.
				data.clearCoverageData();
				// Entries added to the collector here are logged and shown by
				// CloverProgressAction.run once this method returns.
				data.runInstrumentation(monitor, getStatusCollector());
			}
		}
	}


}
