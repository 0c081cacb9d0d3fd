/*
 * Provides the wizard page that gathers the HTML report's title, output directory, include-source
 * choice and filter choice, and hands them to the wizard through protected getters. createControl
 * lays out the widgets in a three-column grid and seeds defaults from the ProjectInfo passed to
 * the constructor. Key-up and browse events revalidate the output directory and store any error
 * through setErrorMessage. canFlipToNextPage and isPageComplete both read that error state.
 * getNextPage always leads to the wizard's filter page and refreshes it first.
 */
package com.evbevex.clover.eclipse.report;

import com.evbevex.clover.eclipse.ProjectInfo;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to configure the HTML report.
 */
public class HtmlReportConfigPage extends WizardPage implements Listener {
    private Text titleText = null;
    /**
     * The only field that is validated; an empty or whitespace-only value blocks both Next and
     * Finish.
     */
    private Text outputText = null;
    private Button browseButton = null;
    private Button includeSourceButton = null;
    private Button filterButton = null;
    private ProjectInfo settings;

    /**
     * The settings are only kept here; createControl reads them later to build the default title
     * and output path.
     */
    public HtmlReportConfigPage(ProjectInfo settings) {
        super("ConfigureHTML");
        setTitle("HTML Report configuration");
        setDescription("Fine tune the available coverage report options.");

        this.settings = settings;
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Each row fills three cells: full-width rows span 3, the output field spans 2 beside the
        // one-cell browse button, and the include-source caption takes 1 beside its checkbox
        // spanning 2.
        layout.numColumns = 3;
        composite.setLayout(layout);

        GridData gridData = null;
        Label label = null;

        // report title
        label = new Label(composite, SWT.NONE);
        label.setText("Report Title:");
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.horizontalAlignment = GridData.BEGINNING;
        label.setLayoutData(gridData);

        titleText = new Text(composite, SWT.BORDER | SWT.SINGLE);
        // With a project name of "Foo" the default title becomes "Foo Coverage Report"; a null
        // name gives plain "Coverage Report".
        titleText.setText(settings.getName() != null ? settings.getName() + " Coverage Report" :
                "Coverage Report");
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.horizontalAlignment = GridData.FILL;
        titleText.setLayoutData(gridData);
        // output directory
        label = new Label(composite, SWT.NONE);
        label.setText("Output Directory:");
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.horizontalAlignment = GridData.BEGINNING;
        label.setLayoutData(gridData);

        outputText = new Text(composite, SWT.BORDER | SWT.SINGLE);
        // Defaults to a report/html directory under the project's data file location, e.g.
        // "/ws/foo/.clover" gives "/ws/foo/.clover/report/html".
        outputText.setText(new File(settings.getDataFile(),
                "report/html").getAbsolutePath());
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        outputText.setLayoutData(gridData);

        browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText("...");
        browseButton.addListener(SWT.Selection,
                new Listener() {
                    public void handleEvent(Event event) {
                        Shell shell =
                                ((ReportWizard) getWizard()).workbench
                                        .getActiveWorkbenchWindow().getShell();
                        DirectoryDialog dlg = new DirectoryDialog(shell, SWT.PRIMARY_MODAL);
                        dlg.setText("Choose a directory");
                        // The dialog opens at the currently typed path, so browsing starts from
                        // the default or last choice.
                        dlg.setFilterPath(outputText.getText());
                        String result = dlg.open();
                        // open() returns null on cancel, in which case the typed path is left
                        // unchanged.
                        if (result != null) {
                            outputText.setText(result);
                        }
                    }
                }
        );

        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.END;
        browseButton.setLayoutData(gridData);

        // include source check box
        label = new Label(composite, SWT.NONE);
        label.setText("Include source:");
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.BEGINNING;
        label.setLayoutData(gridData);

        includeSourceButton = new Button(composite, SWT.CHECK);
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        gridData.horizontalAlignment = GridData.BEGINNING;
        includeSourceButton.setLayoutData(gridData);

        // spacer
        Composite spacer = new Composite(composite, SWT.NONE);
        // The spacer grabs the spare vertical space, which pushes the filter checkbox to the
        // bottom of the page.
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.grabExcessVerticalSpace = true;
        spacer.setLayoutData(gridData);

        filterButton = new Button(composite, SWT.CHECK);
        filterButton.setText("Use current filter settings");
        ReportWizard reportWizard = ((ReportWizard) getWizard());
        // The getWizard() call requires this page to already belong to a ReportWizard. The
        // checkbox starts selected only when the wizard reports that it has no valid input.
        filterButton.setSelection(!reportWizard.hasValidInput());
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.horizontalAlignment = GridData.BEGINNING;
        filterButton.setLayoutData(gridData);

        addListeners();

        setControl(composite);
    }

    private void addListeners() {
        outputText.addListener(SWT.KeyUp, this);
        // This listener is added after the anonymous browse listener, so validation runs after the
        // dialog has written its chosen path.
        browseButton.addListener(SWT.Selection, this);
    }

    /**
     * The error message is only recomputed here, on a key release in the output field or a browse
     * click. Until then the page shows no error, even though the default path is never blank.
     */
    public void handleEvent(Event event) {
        if (isBlank(outputText)) {
            setErrorMessage("Please specify an output directory.");
        } else {
            setErrorMessage(null);
        }
        // This asks the container to re-query canFlipToNextPage and isPageComplete so that the
        // buttons follow the new error state.
        getWizard().getContainer().updateButtons();
    }

    protected File getOutputDirectory() {
        return new File(outputText.getText());
    }

    /**
     * Next is enabled exactly when no error message is set.
     */
    public boolean canFlipToNextPage() {
        if (getErrorMessage() != null) {
            return false;
        }
        return true;
    }

    /**
     * Finish uses the same rule, so a blank output directory blocks both buttons.
     */
    public boolean isPageComplete() {
        if (getErrorMessage() != null) {
            return false;
        }

        return true;
    }


    /**
     * The filter page is refreshed every time it is requested, so it reflects the current state of
     * the wizard.
     */
    public IWizardPage getNextPage() {
        FilterPage filterPage = ((ReportWizard) getWizard()).filterPage;
        filterPage.updatePage();
        return filterPage;
    }


    /**
     * This returns true for null, "" or whitespace-only text such as "   ".
     */
    private static boolean isBlank(Text text) {
        String str = text.getText();
        return str == null || str.trim().length() == 0;
    }

    protected boolean isFilterSelected() {
        return filterButton.getSelection();
    }

    protected String getReportTitle() {
        return titleText.getText();
    }

    protected boolean isIncludeSourceSelected() {
        return includeSourceButton.getSelection();
    }


}
