/*
 * Runs as a timer task scheduled by CloverPlugin. Unless the static suspended flag is set, it
 * snapshots the plugin's projects. If any open project has coverage data, it reruns
 * instrumentation for each such project inside a workspace operation on the UI thread.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.eclipse.actions.StatusCollector;

import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * A timer task that refreshes each project in a coverage session. Must be
 * scheduled with a period so we know what the polling time is.
 */
class RefreshTask extends TimerTask {
    /**
     * Shared by all tasks and toggled through CloverPlugin.suspendRefresh and resumeRefresh.
     */
    public static boolean suspended = false;

    public RefreshTask(long period) {
        this.period = period;
    }

    // polling period in seconds, compared when rescheduling
    private final long period;

    public long getPeriod() {
        return period;
    }

    public void run() {
        if (suspended) {
            return;
        }
        final Collection projects = CloverPlugin.getInstance().getProjects();
        if (hasRefreshableProject(projects)) {
            // syncExec blocks the timer thread until the refresh finishes, so runs on the shared
            // timer never overlap.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    runRefresh(projects);
                }
            });
        }
    }

    private boolean hasRefreshableProject(Collection projects) {
        for (Iterator i = projects.iterator(); i.hasNext();) {
            CloverProject project = (CloverProject) i.next();
            // This check on the timer thread avoids any UI work when nothing needs refreshing.
            if (project.getProject().isOpen() && project.getCoverageSession().hasCoverageData()) {
                return true;
            }
        }
        return false;
    }

    private void runRefresh(final Collection projects) {
        // Not forked and not cancellable, so the operation runs on the UI thread that called it.
        CloverPlugin.runOperation(false, false, new WorkspaceModifyOperation() {
            protected void execute(IProgressMonitor monitor) {
                refreshProjects(projects, monitor);
            }
        });


    }

    private void refreshProjects(Collection projects, IProgressMonitor monitor) {
        StatusCollector collector = new StatusCollector();
        for (Iterator i = projects.iterator(); i.hasNext();) {
            CloverProject project = (CloverProject) i.next();
            // The filter is applied again because project state can change between the check and
            // this run. A RuntimeException from one project is logged, and the loop continues.
            if (project.getProject().isOpen() && project.getCoverageSession().hasCoverageData()) {
                try {
                    project.runInstrumentation(monitor, collector);
                } catch (RuntimeException exception) {
                    CloverPlugin.logError("problem refreshing project", exception);
                }
            }
        }
    }
}
