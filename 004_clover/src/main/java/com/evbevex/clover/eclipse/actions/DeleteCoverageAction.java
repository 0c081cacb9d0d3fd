/*
 * Menu and toolbar action that works on the project node selected in the view. It reloads that
 * project's coverage database and regenerates its report, and any errors go to the action's error
 * status.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.views.CloverDbContentProvider;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

public class DeleteCoverageAction extends CloverBaseAction {

    private final CloverView view;

    public DeleteCoverageAction(CloverView view) {
        super(view.getSite());
        this.view = view;
        setText("Delete Coverage Data");
        setToolTipText("Deletes existing coverage recordings");
        setDescription("Deletes existing coverage recordings");
        setImageDescriptor(CloverPlugin.getDefault().getImageRegistry().getDescriptor("scrub"));
    }


    public void run (IProgressMonitor ipm) throws InvocationTargetException, InterruptedException {
        Object selectedNode = view.getSelectedNode();

        // Any other selection, including none, makes the run do nothing.
        if (selectedNode instanceof CloverDbContentProvider.ProjectNode) {
            CloverDbContentProvider.ProjectNode projectNode = (CloverDbContentProvider.ProjectNode)selectedNode;
            CloverProject projectData =
                    CloverPlugin.getProjectData(projectNode.getProject());
            // The database is reloaded before the report is generated, so the report is built from
            // the refreshed data rather than from the earlier recordings.
            projectData.refreshCoverageDb();
            projectData.generateReport(ipm, getErrorStatus());
        }
    }
}
