/*
 * Check-box action that toggles the Clover builder on the project behind the selected project
 * node, then shows the resulting builder state as its check mark.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.views.CloverView;
import com.evbevex.clover.eclipse.views.ProjectTreeContentProvider.ProjectNode;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;

public class CompileAction extends CloverProgressAction {
	private final CloverView view;

	public CompileAction(CloverView view) {
		super(view.getSite(), IAction.AS_CHECK_BOX);
		this.view = view;

		setText("Compile with Clover");
		setToolTipText("Toggle Compiling with Clover");
		setDescription("Enables/Disables the of the Clover Instrumenter when compiling");
		setImageDescriptor(CloverPlugin.getInstance().getImageRegistry().getDescriptor("compile"));
	}


	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		Object obj = view.getSelectedElement();
		// Any other selection, including null, leaves the builder and the check mark as they were.
		if (obj instanceof ProjectNode) {
			IProject project = ((ProjectNode) obj).getProject();
			final CloverProject data = CloverPlugin.getProjectData(project);

			data.toggleBuilder();

			// The state is read back after toggling instead of being inverted locally, so the
			// check mark always matches the project's stored builder setting.
			setChecked(data.isBuilderEnabled());
		}
	}
}
