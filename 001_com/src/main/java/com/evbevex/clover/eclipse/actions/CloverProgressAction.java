/*
 * Base for the view's actions. run() checks the license unless forced, creates a fresh
 * StatusCollector, and executes the subclass's run(IProgressMonitor) through a
 * WorkspaceModifyDelegatingOperation in the workbench window's runnable context. Thrown exceptions
 * and statuses added by subclasses end up in the collector, which is logged and shown in one error
 * dialog. The collector is then cleared, so getStatusCollector returns non-null only during run().
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.Logger;
import com.evbevex.clover.eclipse.CloverPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;

/**
 * Base class for actions that wants to use a progress monitor
 */
public abstract class CloverProgressAction extends Action implements IRunnableWithProgress {
	protected static final Logger instance = Logger.getInstance();

	/**
	 * Wraps this action so that its run(IProgressMonitor) executes as a single workspace-modifying
	 * operation.
	 */
	private final WorkspaceModifyDelegatingOperation operation;
	private final IWorkbenchPartSite site;

	private StatusCollector statusCollector;

	/**
	 * When true, run() skips the license check.
	 */
	private boolean force = false;

	/**
	 * style is an Action style constant; for example, IAction.AS_CHECK_BOX is used by the toggle
	 * actions.
	 */
	public CloverProgressAction(IWorkbenchPartSite site, int style) {
		super("", style);
		operation = new WorkspaceModifyDelegatingOperation(this);
		this.site = site;
	}


	public CloverProgressAction(IWorkbenchPartSite site) {
		operation = new WorkspaceModifyDelegatingOperation(this);
		this.site = site;
	}

	public void setForce(boolean b) {
		force = b;
	}

	protected StatusCollector getStatusCollector() {
		return statusCollector;
	}

	public void run() {
		if (!force && !CloverPlugin.isLicenseValid()) {
			CloverPlugin.showPendingLicenseError();
			return;
		}

		statusCollector = new StatusCollector();
		try {
			try {
				// The arguments false, false mean the operation is neither forked nor cancelable,
				// so subclass code runs on the calling UI thread and can touch widgets directly.
				getRunnableContext().run(false, false, operation);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getTargetException();
				// A CoreException contributes its own status, with multi-status children flattened
				// by addStatus. Any other cause becomes a single ERROR entry that names its class.
				if (cause instanceof CoreException) {
					CoreException core = (CoreException) cause;
					statusCollector.addStatus(core.getStatus());
				} else {
					statusCollector.addError("Error executing action:" + cause.getClass(), cause);
				}
			} catch (InterruptedException e) {
				statusCollector.addError("Error executing action:", e);
			}

			// hasErrors is true for any collected entry, so statuses of any severity added by
			// subclasses also open the dialog.
			if (statusCollector.hasErrors()) {
				IStatus status = statusCollector.getStatus();
				CloverPlugin.logStatus(status);

				final String title = "Unexpected error";
				final String message = "The following error(s) occured.";
				// The severity mask lists INFO, WARNING and ERROR children in the dialog's
				// details.
				ErrorDialog.openError(site.getShell(), title, message, status, IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
			}
		} finally {
			// Clearing the collector in finally means a later run never sees entries from an
			// earlier one, even when the dialog code throws.
			statusCollector = null;
		}
	}

	public abstract void run(IProgressMonitor iProgressMonitor) throws InvocationTargetException, InterruptedException;

	private IRunnableContext getRunnableContext() {
		return getWorkbenchWindow();
	}

	public ProgressMonitorDialog createProgressDialog() {
		Shell shell = getWorkbenchWindow().getShell();
		return new ProgressMonitorDialog(shell);
	}


	public IWorkbenchWindow getWorkbenchWindow() {
		return site.getWorkbenchWindow();
	}


}
