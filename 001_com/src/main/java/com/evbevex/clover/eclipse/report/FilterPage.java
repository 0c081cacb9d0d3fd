package com.evbevex.clover.eclipse.report;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextState;
import com.evbevex.clover.eclipse.ProjectInfo;
import com.evbevex.clover.eclipse.widgets.ContextCheckboxPanel;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The last page of the report wizard: the block and regexp contexts to ignore in the report. It
 * starts from the wizard's filters, which follow the "use current filter settings" box of the
 * format's options page, and is refreshed by updatePage before it is shown.
 */
public class FilterPage extends WizardPage {
    private ContextCheckboxPanel blockContextWidget;
    private ContextCheckboxPanel regexpContextWidget;

    private ProjectInfo project = null;

    public FilterPage(ProjectInfo projectInfo) {
        super("ConfigureFilter");
        this.setTitle("Report filter");
        this.setDescription("Choose the contexts to ignore in the coverage report.");
        this.project = projectInfo;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout(1, true));

        ReportWizard wizard = (ReportWizard) getWizard();
        blockContextWidget = new ContextCheckboxPanel(wizard.getCoverageModel());
        blockContextWidget.createControl(composite, "Select the block contexts to ignore in coverage calculations");

        // As in the context filter dialog, a regexp panel is shown only when there are names.
        ContextState regexpContexts = wizard.getFilterContext();
        if (regexpContexts != null && regexpContexts.getNames().size() > 0) {
            regexpContextWidget = new ContextCheckboxPanel(regexpContexts);
            regexpContextWidget.createControl(composite, "Select the regexp contexts to ignore in coverage calculations");
        }
        setControl(composite);
    }

    /**
     * Re-reads the wizard's filters, which change with the "use current filter settings" box.
     */
    public void updatePage() {
        ReportWizard wizard = (ReportWizard) getWizard();
        if (blockContextWidget != null) {
            blockContextWidget.updateFromContext(wizard.getCoverageModel());
        }
        if (regexpContextWidget != null) {
            regexpContextWidget.updateFromContext(wizard.getFilterContext());
        }
    }

    protected BlockContextFilter getCoverageModel() {
        return (BlockContextFilter) blockContextWidget.commitContext();
    }

    protected ContextState getFilterContext() {
        if (regexpContextWidget != null) {
            return (ContextState) regexpContextWidget.commitContext();
        }
        return ((ReportWizard) getWizard()).getFilterContext();
    }
}
