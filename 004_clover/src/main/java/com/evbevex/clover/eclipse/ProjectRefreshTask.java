/*
 * Timer task that regenerates coverage reports for open Clover projects whose reporter is out of
 * date. run executes on the timer thread and does a cheap check first. Only then does it hand the
 * work to the display thread with syncExec, where the work runs as a workspace modify operation
 * through CloverPlugin.runOperation. Each project is checked again inside the operation, so state
 * that changed in between is taken into account.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.eclipse.actions.StatusCollector;

import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

class ProjectRefreshTask extends TimerTask {
  /**
   * Static, so setting it pauses every instance; run returns at once while it is true.
   */
  public static boolean disabled = false;

  private final long period;

  public ProjectRefreshTask(long period) {
    this.period = period;
  }

  public long getPeriod() {
    return period;
  }

  public void run() {
    if (disabled)
      return;
    final Collection projects = CloverPlugin.getInstance().getProjects();
    // Nothing is scheduled on the display thread when no project needs work.
    if (!hasProjectsToRefresh(projects)) {
      return;
    }
    // Only do this with the Display thread
    Display.getDefault().syncExec(new Runnable() {
      private final Collection targets = projects;
      public void run() {
        runInWorkspace(targets);
      }
    });
  }

  private boolean hasProjectsToRefresh(Collection projects) {
    for (Iterator i = projects.iterator(); i.hasNext();) {
      CloverProject project = (CloverProject) i.next();
      if (project.getProject().isOpen() && project.getCoverageSession().hasCoverageData()) {
        return true;
      }
    }
    return false;
  }

  private void runInWorkspace(final Collection projects) {
    CloverPlugin.runOperation(false, false, new WorkspaceModifyOperation() {
      private final Collection targets = projects;

      protected void execute(IProgressMonitor monitor) {
        refreshProjectsIn(targets, monitor);
      }
    });
  }

  private void refreshProjectsIn(Collection projects, final IProgressMonitor monitor) {
    StatusCollector errorCollector = new StatusCollector();
    for (Iterator i = projects.iterator(); i.hasNext();) {
      CloverProject project = (CloverProject) i.next();
      if (project.getProject().isOpen()
              && project.getCoverageSession().hasCoverageData()) {
        try {
          project.runInstrumentation(monitor, errorCollector);
        } catch (RuntimeException e) {
          CloverPlugin.logError("problem refreshing project", e);
        }
      }
    }
  }
}
