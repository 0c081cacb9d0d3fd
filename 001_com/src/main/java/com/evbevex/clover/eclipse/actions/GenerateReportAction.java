/*
 * Builds the wizard from project info and the workbench, seeds it with the project's current
 * filters and shows it in a wizard dialog. A selection that is not a wrapper node does nothing.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.context.ContextState;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.ProjectInfo;
import com.evbevex.clover.eclipse.ActionIcons;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.eclipse.report.ReportWizard;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Opens the report wizard for the project of the selected element.
 */
public class GenerateReportAction extends CloverProgressAction
{

    private final CloverView view;

    public GenerateReportAction(CloverView view)
    {
        super(view.getSite());
        this.view = view;

        setText("Generate Report...");
        setToolTipText("Generage coverage reports...");

        ActionIcons.setActionIcons(this, "report.gif");
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        Object obj = view.getSelectedElement();
        if (obj instanceof WrapperNode) {
            WrapperNode node = (WrapperNode) obj;
            ProjectInfo pinfo = new ProjectInfo(node.getProject());
            ReportWizard rw;
            try {
                // A MalformedURLException from the wizard constructor is wrapped in
                // InvocationTargetException, the checked type that run declares.
                rw = new ReportWizard(pinfo, getWorkbenchWindow().getWorkbench());
            } catch (MalformedURLException e) {
                throw new InvocationTargetException(e);
            }

            CloverProject data = CloverPlugin.getProjectData(node.getProject());
            // The stored block filters are passed as they are, while the regexp rules are first
            // turned into a context state.
            rw.setCoverageModelAndFilter(data.getSettings().getBlockFilters(),
                    ContextState.fromAttributes(data.getSettings().getRegexpFilters()));

            WizardDialog wd = new WizardDialog(view.getSite().getShell(), rw);
            // create builds the dialog's controls before open shows them.
            wd.create();
            wd.open();
        }
    }
}
