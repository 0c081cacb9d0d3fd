/*
 * Builds a wizard page with a report title field, an output file field with a browse button,
 * optional rows from subclasses, and a checkbox for reusing the current filter. Keystrokes in the
 * file field and browse selections rerun validation, which sets or clears the page error message
 * and asks the wizard container to refresh its buttons. The error message alone decides whether
 * the page is complete and can move on. Moving on refreshes the wizard's filter page and hands
 * control to it.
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page that allows config of the pdf report.
 */
public class PdfConfigPage extends WizardPage implements Listener {
  private Text titleText = null;
  private Text outputFileText = null;
  private Button browseButton = null;
  private Button useFilterButton = null;

  private ProjectInfo project = null;
  private String defaultFile = "report/coverage.pdf";

  /**
   * Uses the PDF page name and title, with report/coverage.pdf as the default output file.
   */
  public PdfConfigPage(ProjectInfo projectInfo) {
    this(projectInfo, "ConfigurePDF", "PDF Report configuration", "report/coverage.pdf");
  }

  /**
   * For a report page with the same controls and another default output file.
   */
  protected PdfConfigPage(ProjectInfo projectInfo, String pageName, String title, String defaultFile) {
    super(pageName);
    this.setTitle(title);
    this.setDescription("Fine tune the available coverage report options.");
    this.project = projectInfo;
    this.defaultFile = defaultFile;
  }


  public void createControl(Composite parent) {
    Composite composite = new Composite(parent, SWT.NULL);

    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    composite.setLayout(layout);

    Label label = null;
    GridData gd = null;

    /* Title */
    label = new Label(composite, SWT.NULL);
    label.setText("Report Title:");
    gd = new GridData();
    gd.horizontalSpan = 3;
    gd.horizontalAlignment = GridData.BEGINNING;
    label.setLayoutData(gd);

    titleText = new Text(composite, SWT.SINGLE | SWT.BORDER);
    // Defaults to the project name plus " Coverage Report", or just "Coverage Report" when the
    // project has no name.
    titleText.setText(project.getName() != null ? project.getName() + " Coverage Report" : "Coverage Report");
    gd = new GridData();
    gd.horizontalSpan = 3;
    gd.horizontalAlignment = GridData.FILL;
    titleText.setLayoutData(gd);

    /* OuputFile */
    label = new Label(composite, SWT.NULL);
    label.setText("Output File:");
    gd = new GridData();
    gd.horizontalSpan = 3;
    gd.horizontalAlignment = GridData.BEGINNING;
    label.setLayoutData(gd);

    outputFileText = new Text(composite, SWT.SINGLE | SWT.BORDER);
    final File projOutputDir = project.getDataFile();
    // defaultFile is resolved as a child of the project's data file and shown as an absolute path.
    outputFileText.setText(new File(projOutputDir, defaultFile).getAbsolutePath());
    gd = new GridData();
    gd.horizontalSpan = 2;
    gd.horizontalAlignment = GridData.FILL;
    gd.grabExcessHorizontalSpace = true;
    outputFileText.setLayoutData(gd);


    browseButton = new Button(composite, SWT.PUSH);
    browseButton.setText("...");
    browseButton.addListener(SWT.Selection, new Listener() {
      public void handleEvent(Event event) {
        // The dialog is parented to the active workbench window's shell, which requires this page
        // to belong to a ReportWizard.
        Shell shell = ((ReportWizard) getWizard()).workbench.getActiveWorkbenchWindow().getShell();

        FileDialog fileDialog = new FileDialog(shell, SWT.PRIMARY_MODAL);
        fileDialog.setText("Choose a file");
        // Starts the dialog in the folder of the current text; a bare file name has no parent, so
        // no start folder is set.
        File parentDir = getOutputFile().getParentFile();
        if (parentDir != null)
          fileDialog.setFilterPath(parentDir.getAbsolutePath());
        String selectedFile = fileDialog.open();
        // Cancelling returns null and leaves the field unchanged.
        if (selectedFile != null)
          outputFileText.setText(selectedFile);
      }
    }
    );
    gd = new GridData();
    gd.horizontalSpan = 1;
    gd.horizontalAlignment = GridData.END;
    browseButton.setLayoutData(gd);

    // Called between the output file row and the spacer, so subclass rows sit in the same
    // three-column grid.
    createExtraControls(composite);

    Composite spacer = new Composite(composite, SWT.NULL);
    gd = new GridData();
    gd.horizontalSpan = 3;
    gd.grabExcessVerticalSpace = true;
    spacer.setLayoutData(gd);

    useFilterButton = new Button(composite, SWT.CHECK);
    useFilterButton.setText("Use current filter settings");
    final ReportWizard wizard = (ReportWizard) getWizard();
    // Checked by default only when the wizard's current coverage model or filter context has
    // something disabled, that is, when the current settings actually narrow the report.
    useFilterButton.setSelection(!wizard.hasValidInput());
    gd = new GridData();
    gd.horizontalSpan = 3;
    gd.horizontalAlignment = GridData.BEGINNING;
    useFilterButton.setLayoutData(gd);
    // Registered after every control exists. The browse button then has two selection listeners,
    // and the dialog one was added first, so validation runs after the chosen path is set.
    addListeners();
    setControl(composite);
  }

  /**
   * Adds a subclass's own rows of the three-column grid, below the output file.
   */
  protected void createExtraControls(Composite composite) {
  }

  private void addListeners() {
    outputFileText.addListener(SWT.KeyUp, this);
    browseButton.addListener(SWT.Selection, this);
  }

  public void handleEvent(Event event) {
    // Blank means empty or whitespace-only text; a blank field blocks both Next and Finish until
    // it is filled.
    if (isBlank(outputFileText)) {
      setErrorMessage("Please specify an output directory.");
    } else {
      setErrorMessage(null);
    }
    getWizard().getContainer().updateButtons();
  }

  protected File getOutputFile() {
    return new File(outputFileText.getText());
  }


  public boolean canFlipToNextPage() {
    if (getErrorMessage() != null) {
      return false;
    }
    return true;
  }

  public boolean isPageComplete() {
    if (getErrorMessage() != null) {
      return false;
    } else {
      return true;
    }
  }

  public IWizardPage getNextPage() {
    ReportWizard wizard = (ReportWizard) getWizard();
    FilterPage nextPage = wizard.filterPage;
    nextPage.updatePage();
    return nextPage;
  }

  private static boolean isBlank(Text text) {
    String txt = text.getText();
    return txt == null ||
            txt.trim().length() == 0;
  }

  /**
   * @return true if this report should use the same filter settings as the ones currently being applied
   *         by the Eclipse plugin.
   */
  protected boolean isUsingFilter() {
    return useFilterButton.getSelection();
  }

  protected String getReportTitle() {
    return titleText.getText();
  }

}
