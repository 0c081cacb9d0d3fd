/*
 * Builds a modal dialog with XML, PDF and HTML tabs for report settings, a collapsible filter
 * section, and Generate and Close buttons. The constructor lays out the components and wires the
 * buttons, and show() displays the dialog. Generate checks which tab is selected and calls the
 * matching method. That method fills a ReportConfig from the tab's fields, validates it, and
 * passes it to ReportGenerator. Failures are logged and shown in a message box. Each tab is
 * enabled only when its feature is reported as licensed.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.Log;
import com.evbevex.clover.context.FlagFilter;
import com.evbevex.clover.reporters.CurrentReportConfig;
import com.evbevex.clover.reporters.Format;
import com.evbevex.clover.reporters.ReportConfig;
import com.evbevex.clover.reporters.ReportGenerator;
import com.evbevex.clover.reporters.html.HtmlReporter;
import com.evbevex.clover.reporting.jfc.SwingUtils;
import com.evbevex.clover.reporting.jfc.ContextSelectionPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Simple dialog for publishing different versions of reports in Clover.
 */
public class ReportDialog {
    private static final Log log = Log.getInstance();
    /**
     * Modal dialog owned by the frame passed to the constructor; every other component ends up in
     * its content pane.
     */
    private final JDialog dialog;

    private final JButton closeButton = new JButton("Close");
    private final JButton generateButton = new JButton("Generate");

    private final JButton filterButton =new JButton("Filter...");
    /**
     * Context selector in the collapsible filter section. XML reads its selected contexts, while
     * PDF and HTML build a FlagFilter from its context count.
     */
    final private ContextSelectionPanel filterPanel =
        new ContextSelectionPanel(65535);

    /**
     * generateSelectedReport compares the selected tab's component by identity with the three
     * panel fields below to pick the report type.
     */
    private final JTabbedPane tabbedPane = new JTabbedPane();

    private final JPanel htmlPanel = new JPanel();
    private final JPanel xmlPanel = new JPanel();
    private final JPanel pdfPanel = new JPanel();

    private final JTextField htmlOutputField = new JTextField(25);
    private final JCheckBox showSourceBox = new JCheckBox("Show source");
    private final JTextField htmlTitleField = new JTextField(25);
    /**
     * The label order lines up with HtmlReporter.orderbyValues, so the selected index picks the
     * sort value; for example, index 1 maps to orderbyValues[1].
     */
    private final JComboBox sortByBox = new JComboBox(HtmlReporter.orderbyLabels);

    private final JTextField xmlOutputField = new JTextField(25);
    private final JCheckBox includeLineInfoBox = new JCheckBox("Include line information");
    private final JTextField xmlTitleField = new JTextField(25);

    private final JTextField pdfOutputField = new JTextField(25);
    private final JTextField pdfTitleField = new JTextField(25);

    /**
     * Passed unchanged to every report configuration this dialog builds.
     */
    private final String initString;

    /**
     * Used as internal vertical padding (ipady) for each top-level row.
     */
    private static final int verticalPadding = 5;


    /**
     * Holds filterPanel; it starts hidden and is shown or hidden by the Filter... button.
     */
    private final JPanel filterContainer = new JPanel(new BorderLayout());

    public ReportDialog(JFrame parent, String initString) {
        dialog = new JDialog(parent, "Generate Reports", true);
        this.initString = initString;
        initLayout();
        addActionListeners();
    }


    /**
     * Packs before centering so the centered position uses the final size. Because the dialog is
     * modal, setVisible(true) blocks the caller until Close hides it.
     */
    public void show() {
        dialog.pack();

        SwingUtils.centerWindow(dialog.getParent(), dialog);

        dialog.setVisible(true);
    }

    private void addActionListeners() {
        // Close only hides the dialog, so a later show() reopens it with the fields as the user
        // left them.
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.setVisible(false);
            }
        });

        generateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generateSelectedReport();
            }
        });

        // The repack is needed because the dialog is not resizable; without it the dialog would
        // not grow or shrink as the filter section appears or disappears.
        filterButton.addActionListener(new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                filterContainer.setVisible(!filterContainer.isVisible());
                dialog.pack();
            }
        });

    }

    /**
     * Generates the report for the currently selected tab.
     */
    private void generateSelectedReport() {

        // If the selection matches none of the three panels, no branch runs and nothing is
        // generated.
        Component selected = tabbedPane.getSelectedComponent();

        try {
            if (selected == htmlPanel) {
                generateHtmlReport();

            } else if (selected == xmlPanel) {
                generateXmlReport();

            } else if (selected == pdfPanel) {
                generatePdfReport();
            }
        } catch (IOException ioe) {
            log.error("A problem was encountered while rendering the report", ioe);
            showError("An IO error occured:\n" + ioe.getMessage());          
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            showError("There was an error generating the report:\n" + e.getMessage());
        }
    }

    /**
     * An invalid config shows its failure reason and returns without generating anything.
     */
    private void generateXmlReport() throws Exception {
        ReportConfig reporter = new CurrentReportConfig(CurrentReportConfig.DEFAULT_XML);
        reporter.setInitString(initString);
        reporter.setFormat(Format.DEFAULT_XML);
        reporter.setOutFile(new File(xmlOutputField.getText()));
        // These getFormat() calls come after setFormat so they act on the format installed just
        // above.
        reporter.getFormat().setSrcLevel(includeLineInfoBox.isSelected());
        reporter.setTitle(xmlTitleField.getText());
        reporter.getFormat().setFilter (filterPanel.getContexts());

        if (!reporter.validate()) {
            showError(reporter.getValidationFailureReason());
            return;
        }

        ReportGenerator.generateReport(reporter);
        showMessage("Success", "XML report generated to:\n" + reporter.getOutFile());
    }

    /**
     * Follows the XML sequence, but has no line-information option and uses a FlagFilter sized by
     * the panel's context count.
     */
    private void generatePdfReport() throws Exception {
        ReportConfig reporter = new CurrentReportConfig(CurrentReportConfig.DEFAULT_PDF);
        reporter.setInitString(initString);
        reporter.setFormat(Format.DEFAULT_PDF);
        reporter.setOutFile(new File(pdfOutputField.getText()));
        reporter.setTitle(pdfTitleField.getText());
        reporter.getFormat().setFilter (
                new FlagFilter(filterPanel.getContextCount()));

        if (!reporter.validate()) {
            showError(reporter.getValidationFailureReason());
            return;
        }

        ReportGenerator.generateReport(reporter);
        showMessage("Success", "PDF report generated to:\n" + reporter.getOutFile());
    }

    /**
     * HTML output is a directory chosen with a directories-only browser. Format settings come
     * after setFormat, then the sort order, then validation.
     */
    private void generateHtmlReport() throws Exception {
        ReportConfig reporter = new CurrentReportConfig(CurrentReportConfig.DEFAULT_HTML);
        reporter.setInitString(initString);
        reporter.setOutFile(new File(htmlOutputField.getText()));
        reporter.setTitle(htmlTitleField.getText());
        reporter.setFormat(Format.DEFAULT_HTML);

        reporter.getFormat().setFilter(new FlagFilter(filterPanel.getContextCount()));

        reporter.getFormat().setSrcLevel(showSourceBox.isSelected());

        int sortByIndex = sortByBox.getSelectedIndex();
        // -1 means no selection; setOrderby is then skipped.
        if (sortByIndex != -1) {
            reporter.getFormat().setOrderby(HtmlReporter.orderbyValues[sortByIndex]);
        }

        if (!reporter.validate()) {
            showError(reporter.getValidationFailureReason());
            return;
        }

        ReportGenerator.generateReport(reporter);
        showMessage("Success", "HTML report generated to:\n" + reporter.getOutFile());
    }

    private void initLayout() {
        dialog.setResizable(false);

        GridBagLayout layout = new GridBagLayout();
        // REMAINDER ends the row after each component, so the three rows stack vertically. Fill
        // BOTH with weight 1.0 lets each row take extra space. setConstraints copies the object,
        // so one instance serves all three rows.
        GridBagConstraints resize = new GridBagConstraints();
        resize.gridwidth = GridBagConstraints.REMAINDER;
        resize.fill = GridBagConstraints.BOTH;
        resize.weightx = 1.0d;
        resize.weighty = 1.0d;
        resize.ipady = verticalPadding;

        Container cp = dialog.getContentPane();
        cp.setLayout(layout);

        addTabs();

        // This local shadows the filterPanel field: it is the wrapper holding the Filter...
        // button, not the context selector.
        Component filterPanel = createFilterPanel();
        Component buttonPanel = createButtonPanel();


        layout.setConstraints(tabbedPane, resize);
        cp.add(tabbedPane);

        layout.setConstraints(filterPanel, resize);
        cp.add(filterPanel);

        layout.setConstraints(buttonPanel, resize);
        cp.add(buttonPanel);
    }

    private Component createFilterPanel() {
        filterContainer.setBorder(BorderFactory.createTitledBorder("Filter"));
        filterContainer.add(filterPanel, BorderLayout.CENTER);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints defaults = new GridBagConstraints();
        defaults.gridwidth = GridBagConstraints.REMAINDER;
        defaults.anchor = GridBagConstraints.NORTHWEST;
        defaults.weightx = 1d;
        defaults.weighty = 1d;

        JPanel panel = new JPanel(layout);
        layout.setConstraints(filterButton, defaults);
        panel.add(filterButton);

        // fill is set only after the button is placed, so the button keeps its natural size while
        // the container below fills its cell.
        defaults.fill = GridBagConstraints.BOTH;
        layout.setConstraints(filterContainer, defaults);
        panel.add(filterContainer);

        // Hidden before the first pack so the dialog opens compact.
        filterContainer.setVisible(false);

        return panel;
    }

    private Component createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(generateButton);
        panel.add(closeButton);
        return panel;
    }

    /**
     * Tabs are added in the order XML, PDF, HTML, then looked up by title and enabled only if
     * isFeatureLicensed returns true for their flag; a disabled tab cannot be chosen by the user.
     */
    private void addTabs() {
        tabbedPane.addTab("XML", createXmlTab());
        tabbedPane.addTab("PDF", createPdfTab());
        tabbedPane.addTab("HTML", createHtmlTab());

        tabbedPane.setEnabledAt(tabbedPane.indexOfTab("XML"),
                CloverStartup.isFeatureLicensed(2L));
        tabbedPane.setEnabledAt(tabbedPane.indexOfTab("PDF"),
                CloverStartup.isFeatureLicensed(8L));
        tabbedPane.setEnabledAt(tabbedPane.indexOfTab("HTML"),
                CloverStartup.isFeatureLicensed(4L));
    }

    /**
     * Two-column form: labels use constr, and inputs use lastcomp, whose REMAINDER width ends the
     * row. The empty label fills the first column so the checkbox lines up under the inputs.
     */
    private Component createXmlTab() {
        final GridBagLayout layout = new GridBagLayout();

        final GridBagConstraints constr = new GridBagConstraints();
        constr.anchor = GridBagConstraints.NORTHWEST;

        final GridBagConstraints lastcomp = new GridBagConstraints();
        lastcomp.anchor = GridBagConstraints.NORTHWEST;
        lastcomp.gridwidth = GridBagConstraints.REMAINDER;
        lastcomp.weightx = 1.0d;
        lastcomp.weighty = 1.0d;

        xmlPanel.setLayout(layout);

        JLabel label;

        label = new JLabel("Output File:");
        layout.setConstraints(label, constr);
        xmlPanel.add(label);

        // The browse component edits xmlOutputField, so a chosen path is what generateXmlReport
        // reads.
        Component browseComp = SwingUtils.createBrowseComponent(dialog,
                xmlOutputField, JFileChooser.FILES_ONLY);
        layout.setConstraints(browseComp, lastcomp);
        xmlPanel.add(browseComp);

        label = new JLabel("Report title:");
        layout.setConstraints(label, constr);
        xmlPanel.add(label);

        layout.setConstraints(xmlTitleField, lastcomp);
        xmlPanel.add(xmlTitleField);

        label = new JLabel("");
        layout.setConstraints(label, constr);
        xmlPanel.add(label);

        layout.setConstraints(includeLineInfoBox, lastcomp);
        xmlPanel.add(includeLineInfoBox);

        return xmlPanel;
    }

    /**
     * Same two-column form as the XML tab, with only an output file and a title.
     */
    private Component createPdfTab() {

        final GridBagLayout layout = new GridBagLayout();

        final GridBagConstraints constr = new GridBagConstraints();
        constr.anchor = GridBagConstraints.NORTHWEST;

        final GridBagConstraints lastcomp = new GridBagConstraints();
        lastcomp.anchor = GridBagConstraints.NORTHWEST;
        lastcomp.gridwidth = GridBagConstraints.REMAINDER;
        lastcomp.weightx = 1.0d;
        lastcomp.weighty = 1.0d;

        pdfPanel.setLayout(layout);

        JLabel label = new JLabel("Output File:");
        layout.setConstraints(label, constr);
        pdfPanel.add(label);

        Component browseComp = SwingUtils.createBrowseComponent(dialog,
                pdfOutputField, JFileChooser.FILES_ONLY);
        layout.setConstraints(browseComp, lastcomp);
        pdfPanel.add(browseComp);

        label = new JLabel("Report title:");
        layout.setConstraints(label, constr);
        pdfPanel.add(label);

        layout.setConstraints(pdfTitleField, lastcomp);
        pdfPanel.add(pdfTitleField);

        return pdfPanel;
    }


    private Component createHtmlTab() {
        // A non-editable combo limits the value to the listed labels, keeping the selected index
        // valid for orderbyValues.
        sortByBox.setEditable(false);

        final GridBagLayout layout = new GridBagLayout();

        final GridBagConstraints constr = new GridBagConstraints();
        constr.anchor = GridBagConstraints.NORTHWEST;

        final GridBagConstraints lastcomp = new GridBagConstraints();
        lastcomp.anchor = GridBagConstraints.NORTHWEST;
        lastcomp.gridwidth = GridBagConstraints.REMAINDER;
        lastcomp.weightx = 1.0d;
        lastcomp.weighty = 1.0d;

        htmlPanel.setLayout(layout);

        JLabel label;


        label = new JLabel("Output Dir:");
        layout.setConstraints(label, constr);
        htmlPanel.add(label);

        Component browseComp = SwingUtils.createBrowseComponent(dialog,
                htmlOutputField, JFileChooser.DIRECTORIES_ONLY);
        layout.setConstraints(browseComp, lastcomp);
        htmlPanel.add(browseComp);

        label = new JLabel("Report title:");
        layout.setConstraints(label, constr);
        htmlPanel.add(label);

        layout.setConstraints(htmlTitleField, lastcomp);
        htmlPanel.add(htmlTitleField);

        label = new JLabel("");
        layout.setConstraints(label, constr);
        htmlPanel.add(label);

        layout.setConstraints(showSourceBox, lastcomp);
        htmlPanel.add(showSourceBox);

        label = new JLabel("Sort by:");
        layout.setConstraints(label, constr);
        htmlPanel.add(label);

        layout.setConstraints(sortByBox, lastcomp);
        htmlPanel.add(sortByBox);

        return htmlPanel;
    }

    /**
     * Both helpers parent the message box on the dialog so it appears over it.
     */
    private void showError(String messge) {
        JOptionPane.showMessageDialog(dialog, messge, "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void showMessage(String title, String message) {
        JOptionPane.showMessageDialog(dialog, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

}
