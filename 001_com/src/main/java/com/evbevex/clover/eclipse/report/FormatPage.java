/*
 * Builds the report wizard's first page, with a label and one radio button per format, enabled
 * according to the ReportWizard. It then selects the first enabled button. getNextPage sends the
 * wizard on to the wizard's options page for the selected format. createControl must run before
 * any selection query can return true; until then every button is null, so the queries return
 * false and getNextPage returns null.
 */
package com.evbevex.clover.eclipse.report;

import com.evbevex.clover.eclipse.ProjectInfo;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The starting page of the report wizard: the choice of HTML, PDF or XML. A format can be chosen
 * only when its licence feature is present; the next page is the options page of the chosen format.
 */
public class FormatPage extends WizardPage {
    private Button htmlButton = null;
    private Button pdfButton = null;
    private Button xmlButton = null;

    private ProjectInfo project = null;

    public FormatPage(ProjectInfo projectInfo) {
        super("ChooseFormat");
        this.setTitle("Report format");
        this.setDescription("Choose the format of the coverage report.");
        this.project = projectInfo;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout(1, false));

        Label label = new Label(composite, SWT.NULL);
        // The ProjectInfo given to the constructor must be non-null here. A null name falls back
        // to a generic phrase: a project named "core" gives "Generate a report for core as:".
        label.setText("Generate a report for " + (project.getName() != null ? project.getName() : "the project") + " as:");

        // getWizard() must return a ReportWizard, or this cast fails.
        ReportWizard wizard = (ReportWizard) getWizard();
        htmlButton = createRadio(composite, "HTML", wizard.isHtmlEnabled());
        pdfButton = createRadio(composite, "PDF", wizard.isPdfEnabled());
        xmlButton = createRadio(composite, "XML", wizard.isXmlEnabled());

        // The first enabled format is selected. With none enabled the page cannot be left.
        Button[] buttons = new Button[]{htmlButton, pdfButton, xmlButton};
        boolean any = false;
        // The loop stops at the first enabled button. With HTML disabled and PDF enabled, PDF is
        // selected and XML stays unselected.
        for (int i = 0; i < buttons.length && !any; i++) {
            if (buttons[i].getEnabled()) {
                buttons[i].setSelection(true);
                any = true;
            }
        }
        if (!any) {
            setErrorMessage("No report format is available with the current licence.");
        }
        // The page is complete only when some format was enabled, so Next stays unavailable
        // otherwise.
        setPageComplete(any);
        setControl(composite);
    }

    private static Button createRadio(Composite parent, String text, boolean enabled) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.setEnabled(enabled);
        return button;
    }

    /**
     * The checks run in the order HTML, PDF, XML. The result is null when nothing is chosen:
     * before createControl, or when every format is disabled.
     */
    public IWizardPage getNextPage() {
        ReportWizard wizard = (ReportWizard) getWizard();
        if (isHtmlSelected()) {
            return wizard.htmlPage;
        } else if (isPdfSelected()) {
            return wizard.pdfPage;
        } else if (isXmlSelected()) {
            return wizard.xmlPage;
        }
        return null;
    }

    boolean isHtmlSelected() {
        return isChosen(htmlButton);
    }

    boolean isPdfSelected() {
        return isChosen(pdfButton);
    }

    boolean isXmlSelected() {
        return isChosen(xmlButton);
    }

    /**
     * The null check covers calls made before createControl. A selected but disabled button does
     * not count as chosen.
     */
    private static boolean isChosen(Button button) {
        return button != null && button.getEnabled() && button.getSelection();
    }
}
