/*
 * Action that opens the report wizard for the project behind the Clover view's current selection.
 * It builds report data for the selected node's project and seeds the wizard's filters from that
 * project's filter settings and context filters. It then shows the wizard in a dialog on the
 * view's shell.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.context.ToggleableContextSet;
import com.evbevex.clover.eclipse.ActionIcons;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.ReportData;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.eclipse.report.ReportWizard;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;

public class GenerateReportAction extends CloverBaseAction {
  private final CloverView view;

  public GenerateReportAction(CloverView view) {
    super(view.getSite());
    this.view = view;
    setText("Generate Report...");
    setToolTipText("Generage coverage reports...");
    ActionIcons.setActionIcons(this, "report.gif");
  }

  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    Object object = view.getSelectedElement();
    // Only WrapperNode selections carry a project; any other selection does nothing.
    if (!(object instanceof WrapperNode)) {
      return;
    }
    WrapperNode wrapper = (WrapperNode) object;
    ReportData data = new ReportData(wrapper.getProject());
    ReportWizard wizard;
    try {
      wizard = new ReportWizard(data, getWorkbenchWindow().getWorkbench());
    } catch (MalformedURLException e) {
      // Wrapping lets CloverBaseAction.run catch the failure and report it as a logged error in
      // its error dialog.
      throw new InvocationTargetException(e);
    }
    CloverProject project = CloverPlugin.getProjectData(wrapper.getProject());
    wizard.initFilters(project.getSettings().getFilterSettings(), ToggleableContextSet.fromRegistryContexts(project.getSettings().getContextFilters()));

    final WizardDialog wizardDialog = new WizardDialog(this.view.getSite().getShell(), wizard);
    // The dialog's controls are built by create before open displays it.
    wizardDialog.create();
    wizardDialog.open();
  }
}
