/*
 * Check-box action that enables or disables Clover instrumentation for the project selected in the
 * Clover view.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.views.ProjectTreeContentProvider;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;

public class ToggleCompileAction extends CloverBaseAction {
    private final CloverView view;

    public ToggleCompileAction(CloverView view) {
      super(view.getSite(), IAction.AS_CHECK_BOX);
      this.view = view;
      setText("Compile with Clover");
      setToolTipText("Toggle Compiling with Clover");
      setDescription("Enables/Disables the of the Clover Instrumenter when compiling");
      setImageDescriptor(CloverPlugin.getInstance().getImageRegistry().getDescriptor("compile"));
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      Object object = view.getSelectedElement();

      // Only project nodes apply; any other selection leaves the project and the check state
      // untouched.
      if (!(object instanceof ProjectTreeContentProvider.ProjectNode)) {
        return;
      }
      CloverProject cloverProject = CloverPlugin.getProjectData(((ProjectTreeContentProvider.ProjectNode) object).getProject());
      cloverProject.toggleBuilder();
      // The check state follows whether the project now has the Clover builder, not the previous
      // check state, so the two stay in step.
      setChecked(cloverProject.isBuilderEnabled());
    }

}
