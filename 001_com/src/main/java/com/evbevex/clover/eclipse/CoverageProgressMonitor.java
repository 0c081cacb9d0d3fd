/*
 * Adapts coverage-loading progress callbacks onto an Eclipse progress monitor, turning completion
 * fractions into work units and workspace updates into fixed steps.
 */
package com.evbevex.clover.eclipse;

import org.eclipse.core.runtime.IProgressMonitor;

import com.evbevex.clover.ProgressListener;

class CoverageProgressMonitor implements ProgressListener {
    private final IProgressMonitor monitor;
    private int totalWork;
    private int workedSoFar;

    public CoverageProgressMonitor(IProgressMonitor monitor) {
        this.monitor = monitor;
        this.totalWork = 100;
        this.workedSoFar = 0;
        // 120 units in total: 100 are driven by the load fraction and the rest by workspace
        // updates of 10 each.
        this.monitor.beginTask("Loading Coverage Data", totalWork + 20);
        this.monitor.subTask("Loading Coverage Data");
	}

    public void onProgress(String infoMsg, float fractionComplete) {
        if (monitor == null) {
            return;
        }

        monitor.subTask("Clover: " + infoMsg);
        // Only increases are reported: with workedSoFar 25 and fraction 0.6, upToWork is 60 and
        // worked(35) is called; a repeated or lower fraction adds nothing.
        int upToWork = ((int) ((float) totalWork * fractionComplete));
        if (upToWork > workedSoFar) {
            monitor.worked(upToWork - workedSoFar);
            workedSoFar = upToWork;
        }
    }

    public void onWorkspaceUpdate() {
        if (monitor == null) {
            return;
        }

        monitor.subTask("Updating Workspace");
        monitor.worked(10);
    }
}
