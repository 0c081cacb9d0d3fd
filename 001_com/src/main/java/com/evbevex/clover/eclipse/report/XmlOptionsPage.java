package com.evbevex.clover.eclipse.report;

import com.evbevex.clover.eclipse.ProjectInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A wizard page that allows config of the xml report: the PDF page's controls, with the xml
 * output file, and whether the source is included.
 */
public class XmlOptionsPage extends PdfConfigPage {
  private Button includeSourceButton = null;

  public XmlOptionsPage(ProjectInfo projectInfo) {
    super(projectInfo, "ConfigureXML", "XML Report configuration", "report/coverage.xml");
  }

  protected void createExtraControls(Composite composite) {
    Label label = new Label(composite, SWT.NULL);
    label.setText("Include source:");
    GridData gd = new GridData();
    gd.horizontalSpan = 1;
    gd.horizontalAlignment = GridData.BEGINNING;
    label.setLayoutData(gd);

    includeSourceButton = new Button(composite, SWT.CHECK);
    gd = new GridData();
    gd.horizontalSpan = 2;
    gd.horizontalAlignment = GridData.BEGINNING;
    includeSourceButton.setLayoutData(gd);
  }

  protected boolean isIncludeSourceSelected() {
    return includeSourceButton.getSelection();
  }
}
