/*
 * Object action that passes the selected resources to the plugin working set's toggleElements. The
 * workbench calls setActivePart, which keeps the part's shell, and selectionChanged, which stores
 * the selection. run wraps the toggle in a workspace-modify operation and runs it under a progress
 * dialog. A failure inside the operation is shown in an error dialog, and cancellation is ignored.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * An action delegate which adds/removes selected resources to/from the Clover
 * WorkingSet.
 */
public class AddRemoveFromWorkingSetAction extends ActionDelegate implements IObjectActionDelegate
{


    /**
     * The last selection reported by the workbench; run acts only when it is a structured
     * selection.
     */
    private ISelection selection;
    /**
     * Parent shell for the progress and error dialogs, taken from the active part in
     * setActivePart.
     */
    private Shell shell;

    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {
        shell = targetPart.getSite().getShell();
    }

    public void selectionChanged(IAction action, ISelection sel)
    {
        selection = sel;
    }

    public void run(IAction action)
    {
        // Unstructured selections do nothing, and so does null, because instanceof rejects null.
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }
        final IStructuredSelection structured = (IStructuredSelection) selection;

        WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
            public void execute(IProgressMonitor pm) throws CoreException
            {
                runAddRemoveFromWorkingSet(AddRemoveFromWorkingSetAction.this, structured, pm);
            }
        };
        try {
            // run(true, true, ...) forks the operation off the UI thread and makes it cancelable;
            // exceptions thrown by execute arrive wrapped in InvocationTargetException.
            new ProgressMonitorDialog(shell).run(true, true, operation);
        }
        catch (InvocationTargetException e) {
            // Reports the message of the cause that was thrown inside the operation.
            MessageDialog.openError(shell, "Problem updating resources", e.getTargetException().getMessage());
        }
        catch (InterruptedException e) {
            // cancelled by user
        }
    }

    private void addRemoveFromWorkingSet(IStructuredSelection structured, IProgressMonitor pm) throws CoreException
    {
        CloverPlugin.getInstance().getWorkingSets().toggleElements(structured.toList(), pm);
    }

    /**
     * Static entry point used by the anonymous operation; it forwards to the given action's
     * private method.
     */
    static void runAddRemoveFromWorkingSet(AddRemoveFromWorkingSetAction action, IStructuredSelection structured, IProgressMonitor pm) throws CoreException
    {
        // does the add/remove thing
        action.addRemoveFromWorkingSet(structured, pm);
    }
}
