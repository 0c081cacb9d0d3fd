/*
 * Lets the user edit the plugin's shared working set with the workbench's standard edit wizard.
 * After the wizard is confirmed, the chosen elements are copied into the plugin's working set and
 * the view is refreshed. Cancelling leaves both unchanged.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverWorkingSet;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.dialogs.IWorkingSetEditWizard;

public class EditWorkingSetAction extends CloverBaseAction {

    private final CloverView view;

    public EditWorkingSetAction(CloverView view) {
        super(view.getSite());
        this.view = view;
        setText("Edit WorkingSet");
        setToolTipText("Brings up the dialog to edit the Clover Working Set");
    }

    public void run (IProgressMonitor ipm) throws InvocationTargetException, InterruptedException {
        CloverPlugin plugin = CloverPlugin.getDefault();
        CloverWorkingSet cloverWorkingSet = plugin.getWorkingSets();
        IWorkingSet workingSet = cloverWorkingSet.getWorkingSet();
        // The wizard is created by the workbench's working-set manager for the set the plugin
        // holds, so it starts from that set's current contents.
        IWorkingSetEditWizard editWizard =
                plugin.getWorkbench().getWorkingSetManager().createWorkingSetEditWizard(workingSet);
        WizardDialog dialog = new WizardDialog(view.getSite().getShell(), editWizard);
        int result = dialog.open();
        // Anything other than OK, such as cancel or closing the dialog, skips both the update and
        // the refresh.
        if (result == Window.OK) {
            // Reads the elements from the wizard's own selection, which is the set it edited, and
            // passes them to the plugin's updateElements; the view is refreshed only after that
            // update.
            IAdaptable[] elements = editWizard.getSelection().getElements();
            cloverWorkingSet.updateElements(elements);
            view.refresh(ipm, getErrorStatus());
        }
    }

}
