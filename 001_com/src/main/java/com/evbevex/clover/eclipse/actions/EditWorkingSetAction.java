/*
 * Action that opens the workbench's working-set edit wizard on the plugin's working set. If the
 * wizard ends with OK, the edited elements are copied into the plugin's working set. The view then
 * reruns its project task, reporting to this action's status collector. A cancelled wizard changes
 * nothing.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.dialogs.IWorkingSetEditWizard;

public class EditWorkingSetAction extends CloverProgressAction
{
    private final CloverView view;

    public EditWorkingSetAction(CloverView view)
    {
        super(view.getSite());
        this.view = view;

        setText("Edit WorkingSet");
        setToolTipText("Brings up the dialog to edit the Clover Working Set");
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        CloverPlugin clover = CloverPlugin.getInstance();
        final com.evbevex.clover.eclipse.CloverWorkingSet workingSets = clover.getWorkingSets();
        IWorkingSet ws = workingSets.getWorkingSet();
        IWorkingSetManager manager = clover.getWorkbench().getWorkingSetManager();
        IWorkingSetEditWizard wizard =
                manager.createWorkingSetEditWizard(ws);

        WizardDialog d = new WizardDialog(view.getSite().getShell(), wizard);
        // d.OK is the static Window.OK constant, reached through the instance.
        if (d.open() == d.OK) {
            // The wizard's selection is the edited working set, and its elements replace the
            // plugin's.
            workingSets.setElements2(wizard.getSelection().getElements());
            view.runProjectTask(monitor, getStatusCollector());
        }
    }
}
