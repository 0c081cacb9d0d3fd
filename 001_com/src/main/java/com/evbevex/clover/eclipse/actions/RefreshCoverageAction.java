/*
 * Action that rereads coverage data by rerunning the Clover view's project task under the monitor
 * the progress action supplies. Results go to this action's status collector.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.ActionIcons;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

public class RefreshCoverageAction extends CloverProgressAction
{
    private final CloverView view;

    public RefreshCoverageAction(CloverView view)
    {
        super(view.getSite());
        this.view = view;

        setText("Refresh Coverage Data");
        setToolTipText("Refresh Coverage Data");
        setDescription("Re-reads the coverage data for all projects");

        ActionIcons.setActionIcons(this, "refresh_nav.gif");
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        // Same call that the working-set actions make after they change the working set.
        view.runProjectTask(monitor, getStatusCollector());
    }
}
