/*
 * Base for Clover actions. run() checks the license, then executes the subclass's
 * run(IProgressMonitor) as a workspace modify operation in the workbench window, collecting
 * failures into a StatusCollector. Subclasses report problems through getErrorStatus during their
 * run. After the run returns, any collected problems are logged and shown together in one error
 * dialog.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.Logger;
import com.evbevex.clover.eclipse.CloverPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;

/**
 * Abstract base action designed to run with errors handling.
 * If problem occur will display an error dialog
 */
public abstract class CloverBaseAction extends Action implements IRunnableWithProgress {
    protected static final Logger clover = Logger.getDefaultLogger();

    /**
     * Delegates to this object's run(IProgressMonitor), so the subclass work executes as a
     * workspace modification.
     */
    private final WorkspaceModifyDelegatingOperation operation = new WorkspaceModifyDelegatingOperation(this);
    private final IWorkbenchPartSite site;
    /**
     * Holds a collector only for the duration of run(), and null otherwise.
     */
    private StatusCollector status;
    private boolean forced = false; // if true, skips the license check

    public CloverBaseAction(IWorkbenchPartSite site, int iconType) {
        super("", iconType);
        this.site = site;
    }

    public CloverBaseAction(IWorkbenchPartSite site) {
        this.site = site;
    }

    /**
     * force particular action to be started w/o license valid/expire check
     *
     * @param forced
     */
    public void setForced(boolean forced) {
        this.forced = forced;
    }

    protected StatusCollector getErrorStatus() {
        return status;
    }


    /**
     * Runs action and displays any error dialogs if needed
     *
     */
    public void run() {
        // Unless the action is forced, an invalid license shows the pending error and nothing
        // runs.
        if (!forced && !CloverPlugin.isLicenseValid()) {
            CloverPlugin.showPendingLicenseError();
            return;
        }

        this.status = new StatusCollector();
        try {
            try {
                // Neither forked nor cancelable, so the work runs on the calling thread and cannot
                // be cancelled from the UI.
                getRunnableContext().run(false, false, operation);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                // A CoreException contributes its own status; any other cause is logged under its
                // class name.
                if (t instanceof CoreException) {
                    CoreException ce = (CoreException) t;
                    this.status.addStatus(ce.getStatus());
                } else {
                    this.status.addError("Error executing action:" + t.getClass(), t);
                }
            } catch (InterruptedException e) {
                this.status.addError("Error executing action:", e);
            }

            if (this.status.hasErrors()) {
                IStatus st = this.status.getStatus();
                CloverPlugin.logStatus(st);
                // The mask shows info, error and warning children in the dialog.
                ErrorDialog.openError(site.getShell(), "Unexpected error", "The following error(s) occured.", st, IStatus.INFO | IStatus.ERROR | IStatus.WARNING);
            }
        } finally {
            // the collector is only valid while the action runs
            this.status = null;
        }
    }

    /**
     * @return the workbench window used as runnable context.
     */
    private IRunnableContext getRunnableContext() {
        return getWorkbenchWindow();
    }

    public ProgressMonitorDialog createProgressDialog() {
        return new ProgressMonitorDialog(getWorkbenchWindow().getShell());
    }

    public IWorkbenchWindow getWorkbenchWindow() {
        return site.getWorkbenchWindow();
    }
}
