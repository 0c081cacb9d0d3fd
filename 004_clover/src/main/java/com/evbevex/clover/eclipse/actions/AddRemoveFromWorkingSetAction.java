/*
 * Object-contribution action that adds or removes the selected elements from the Clover working
 * set. The workbench supplies the part, from which the shell is kept, and the current selection.
 * run then wraps the toggle in a workspace modify operation and executes it under a progress
 * dialog. The toggle itself goes through the plugin's CloverWorkingSet, which also touches the
 * affected resources.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverWorkingSet;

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

public class AddRemoveFromWorkingSetAction extends ActionDelegate implements IObjectActionDelegate {

  private ISelection selection;
  private Shell shell;

  public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    this.shell = targetPart.getSite().getShell();
  }

  public void selectionChanged(IAction action, ISelection selection) {
    this.selection = selection;
  }

  public void run(IAction action) {
    // A selection that is not structured, or not yet delivered, does nothing.
    if (!(selection instanceof IStructuredSelection)) {
      return;
    }
    final IStructuredSelection structuredSelection = (IStructuredSelection) selection;
    WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
      private final IStructuredSelection selection = structuredSelection;

      public void execute(IProgressMonitor monitor) throws CoreException {
        toggleSelection(selection, monitor);
      }
    };
    ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
    try {
      // Runs forked and cancelable. A failure inside the operation is shown as an error dialog
      // with the cause's message, while cancellation is ignored.
      dialog.run(true, true, op);
    } catch (InvocationTargetException e) {
      MessageDialog.openError(shell, "Problem updating resources", e.getTargetException().getMessage());
    } catch (InterruptedException e) {
      // ignore
    }
  }

  private void toggleSelection(IStructuredSelection structuredSelection, IProgressMonitor monitor) throws CoreException {
    // The whole selection list is passed, and toggleElements skips entries that do not adapt to
    // Java elements.
    CloverWorkingSet workingSets = CloverPlugin.getDefault().getWorkingSets();
    // will touch all affected resources.
    workingSets.toggleElements(structuredSelection.toList(), monitor);
  }
}
