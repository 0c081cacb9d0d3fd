/*
 * Builds a modal dialog with XML, PDF and HTML tabs whose fields configure a CoverageReporter,
 * plus a collapsible filter section and Generate and Close buttons. Generate dispatches on the
 * selected tab to one of three builder methods. Each sets the shared initString, output file,
 * title, format and a filter taken from the FilterPanel, then validates and runs ReportGenerator,
 * reporting success or the validation reason in a message box. Exceptions from any builder are
 * logged and shown as error dialogs by generateReport. All widgets are fields, so their values
 * survive between showings.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.Logger;
import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.reporters.CoverageReporter;
import com.evbevex.clover.reporters.Report;
import com.evbevex.clover.reporters.ReportFormat;
import com.evbevex.clover.reporters.ReportGenerator;
import com.evbevex.clover.reporters.html.HtmlReporter;
import com.evbevex.clover.reporting.jfc.FilterPanel;
import com.evbevex.clover.reporting.jfc.IconLoader;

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
 * Dialog for generating reports.
 *
 */
public class ReportDialog {
    private static final Logger LOG = Logger.getInstance();
    private static final int PADDING = 5;

    private final JDialog dialog;
    private final JButton closeButton = new JButton("Close");
    private final JButton generateButton = new JButton("Generate");
    private final JButton filterButton = new JButton("Filter...");
    private final FilterPanel filterPanel = new FilterPanel(
        65535);
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPanel htmlPanel = new JPanel();
    private final JPanel xmlPanel = new JPanel();
    private final JPanel pdfPanel = new JPanel();
    private final JTextField htmlOutputField = new JTextField(25);
    private final JCheckBox showSourceBox = new JCheckBox("Show source");
    private final JTextField htmlTitleField = new JTextField(25);
    private final JComboBox sortCombo = new JComboBox(HtmlReporter.orderbyLabels);
    private final JTextField xmlOutputField = new JTextField(25);
    private final JCheckBox includeLineInfoBox = new JCheckBox(
        "Include line information");
    private final JTextField xmlTitleField = new JTextField(25);
    private final JTextField pdfOutputField = new JTextField(25);
    private final JTextField pdfTitleField = new JTextField(25);
    /**
     * Passed unchanged to every report built by this dialog.
     */
    private final String initString;
    /**
     * Wraps filterPanel with a titled border; it starts hidden and the Filter button toggles it.
     */
    private final JPanel filterContainer = new JPanel(new BorderLayout());

    public ReportDialog(JFrame parent, String initStringValue) {
        // The dialog is modal, so showDialog() blocks the caller until Close hides the dialog.
        dialog = new JDialog(parent, "Generate Reports", true);
        this.initString = initStringValue;
        initLayout();
        addListeners();
    }

    public void showDialog() {
        dialog.pack();
        // pack runs first so the centering uses the dialog's final size.
        IconLoader.centerComponent(dialog.getParent(), dialog);
        dialog.setVisible(true);
    }

    private void addListeners() {
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Close only hides the dialog. Field values stay for the next showDialog().
                dialog.setVisible(false);
            }
        });
        generateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generateReport();
            }
        });
        filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterContainer.setVisible(!filterContainer.isVisible());
                // The dialog is not resizable, so it is repacked to grow or shrink with the filter
                // section.
                dialog.pack();
            }
        });
    }

    private void generateReport() {
        // The selected tab component is compared by identity with the three panels; if none
        // matches, nothing is generated and no message appears.
        final Component tab = tabs.getSelectedComponent();

        try {
            if (tab == htmlPanel) {
                generateHtmlReport();
            }
            else if (tab == xmlPanel) {
                generateXmlReport();
            }
            else if (tab == pdfPanel) {
                generatePdfReport();
            }
        }
        catch (IOException e) {
            LOG.error("A problem was encountered while rendering the report", e);
            showError("An IO error occured:\n" + e.getMessage());
        }
        catch (Exception e) {
            LOG.error(e.getMessage(), e);
            showError("There was an error generating the report:\n" +
                e.getMessage());
        }
    }

    private void generateXmlReport() throws Exception {
        final Report xmlreport = new CoverageReporter(CoverageReporter.XML);
        xmlreport.setInitString(initString);
        xmlreport.setFormat(ReportFormat.XML);
        // The text is used as typed; an empty field still yields a File, and validate decides
        // whether it is acceptable.
        xmlreport.setOutFile(new File(xmlOutputField.getText()));
        xmlreport.getFormat().setSrcLevel(includeLineInfoBox.isSelected());
        xmlreport.setTitle(xmlTitleField.getText());
        // Unlike PDF and HTML, the XML report takes the filter panel's context directly rather
        // than wrapping its block context in a BlockContextFilter.
        xmlreport.getFormat().setFilter(filterPanel.getContext());
        // A report that fails validation shows its reason and returns without generating anything.
        if (!xmlreport.validate()) {
            showError(xmlreport.getValidationFailureReason());
            return;
        }

        ReportGenerator.generateReport(xmlreport);
        showMessage("Success", "XML report generated to:\n" + xmlreport
            .getOutFile());
    }

    private void generatePdfReport() throws Exception {
        final Report report = new CoverageReporter(CoverageReporter.PDF);
        report.setInitString(initString);
        report.setFormat(ReportFormat.PDF);
        report.setOutFile(new File(pdfOutputField.getText()));
        report.setTitle(pdfTitleField.getText());
        report.getFormat().setFilter(new BlockContextFilter(filterPanel
            .getBlockContext()));
        if (!report.validate()) {
            showError(report.getValidationFailureReason());
            return;
        }

        ReportGenerator.generateReport(report);
        showMessage("Success", "PDF report generated to:\n" + report.getOutFile());
    }

    private void generateHtmlReport() throws Exception {
        final Report report = new CoverageReporter(CoverageReporter.HTML);
        report.setInitString(initString);
        report.setOutFile(new File(htmlOutputField.getText()));
        report.setTitle(htmlTitleField.getText());
        report.setFormat(ReportFormat.HTML);
        report.getFormat().setFilter(new BlockContextFilter(filterPanel
            .getBlockContext()));
        report.getFormat().setSrcLevel(showSourceBox.isSelected());
        // The combo was filled from HtmlReporter.orderbyLabels, so its index selects the matching
        // entry of orderbyValues; -1 means nothing is selected and the order is left unset.
        int zero_cov_idx = sortCombo.getSelectedIndex();
        if (zero_cov_idx != -1) {
            report.getFormat().setOrderby(HtmlReporter.orderbyValues[zero_cov_idx]);
        }
        if (!report.validate()) {
            showError(report.getValidationFailureReason());
            return;
        }

        ReportGenerator.generateReport(report);
        showMessage("Success", "HTML report generated to:\n" + report.getOutFile());
    }

    /**
     * Layout the dialog.
     */
    private void initLayout() {
        dialog.setResizable(false);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        // REMAINDER puts each added component on its own row, stacking tabs, filter section and
        // buttons from top to bottom, each stretched in both directions.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;

        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        // ipady pads the internal height of each row by PADDING.
        constraints.ipady = PADDING;

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(layout);
        addTabs();
        // This local filterPanel is the outer panel holding the Filter button, not the FilterPanel
        // field it contains.
        Component filterPanel = createFilterPanel();
        Component buttonPanel = createButtonPanel();
        layout.setConstraints(tabs, constraints);
        contentPane.add(tabs);
        layout.setConstraints(filterPanel, constraints);
        contentPane.add(filterPanel);
        layout.setConstraints(buttonPanel, constraints);
        contentPane.add(buttonPanel);
    }

    /**
     * Create the filter panel that will contain the button to
     * display the filter panel.
     *
     * @return the component containing the filter stuff.
     */
    private Component createFilterPanel() {
        filterContainer.setBorder(BorderFactory.createTitledBorder("Filter"));
        filterContainer.add(filterPanel, BorderLayout.CENTER);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // The constraints are reused: the button keeps its natural size at the top left, and fill
        // is switched to BOTH only for the filter container added after it.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        JPanel panel = new JPanel(layout);
        layout.setConstraints(filterButton, constraints);
        panel.add(filterButton);

        constraints.fill = GridBagConstraints.BOTH;
        layout.setConstraints(filterContainer, constraints);
        panel.add(filterContainer);
        // Hidden from the start, so the first pack sizes the dialog without the filter.
        filterContainer.setVisible(false);
        return panel;
    }

    private Component createButtonPanel() {
        // Right-aligned, so Generate and Close sit at the right edge in that order.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(generateButton);
        buttonPanel.add(closeButton);
        return buttonPanel;
    }

    private void addTabs() {
        // Tabs are added in the order XML, PDF, HTML, and the first one added is selected when the
        // dialog opens.
        tabs.addTab("XML", createXmlPanel());
        tabs.addTab("PDF", createPdfPanel());
        tabs.addTab("HTML", createHtmlPanel());
        // Each tab is enabled according to CloverStartup.isFeatureLicensed for its own feature
        // value; disabled tabs stay visible but cannot be clicked.
        tabs.setEnabledAt(tabs.indexOfTab("XML"),
            CloverStartup.isFeatureLicensed(2L));
        tabs.setEnabledAt(tabs.indexOfTab("PDF"),
            CloverStartup.isFeatureLicensed(8L));
        tabs.setEnabledAt(tabs.indexOfTab("HTML"),
            CloverStartup.isFeatureLicensed(4L));
    }

    private Component createXmlPanel() {
        GridBagLayout layout = new GridBagLayout();
        // Two constraint sets form a two-column form: the left set is for labels, and the right
        // set ends the row with REMAINDER and takes the extra width and height.
        GridBagConstraints leftConstraints = new GridBagConstraints();
        leftConstraints.anchor = GridBagConstraints.NORTHWEST;
        GridBagConstraints rightConstraints = new GridBagConstraints();
        rightConstraints.anchor = GridBagConstraints.NORTHWEST;
        rightConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rightConstraints.weightx = 1.0;
        rightConstraints.weighty = 1.0;

        xmlPanel.setLayout(layout);

        JLabel outputLabel = new JLabel("Output File:");
        layout.setConstraints(outputLabel, leftConstraints);
        xmlPanel.add(outputLabel);
        // The browse panel pairs the output field with a chooser limited to files.
        Component chooser = IconLoader.createBrowsePanel(this.dialog,
            xmlOutputField, JFileChooser.FILES_ONLY);
        layout.setConstraints(chooser, rightConstraints);
        xmlPanel.add(chooser);

        JLabel titleLabel = new JLabel("Report title:");
        layout.setConstraints(titleLabel, leftConstraints);
        xmlPanel.add(titleLabel);
        layout.setConstraints(xmlTitleField, rightConstraints);
        xmlPanel.add(xmlTitleField);

        // An empty label fills the left column so the checkbox lines up under the other inputs.
        JLabel empty = new JLabel("");
        layout.setConstraints(empty, leftConstraints);
        xmlPanel.add(empty);
        layout.setConstraints(includeLineInfoBox, rightConstraints);
        xmlPanel.add(includeLineInfoBox);

        return (xmlPanel);
    }

    private Component createPdfPanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints leftConstraints = new GridBagConstraints();
        leftConstraints.anchor = GridBagConstraints.NORTHWEST;
        GridBagConstraints rightConstraints = new GridBagConstraints();
        rightConstraints.anchor = GridBagConstraints.NORTHWEST;
        rightConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rightConstraints.weightx = 1.0;
        rightConstraints.weighty = 1.0;

        pdfPanel.setLayout(layout);
        JLabel outputLabel = new JLabel("Output File:");
        layout.setConstraints(outputLabel, leftConstraints);
        pdfPanel.add(outputLabel);
        Component chooser = IconLoader.createBrowsePanel(this.dialog,
            pdfOutputField, JFileChooser.FILES_ONLY);
        layout.setConstraints(chooser, rightConstraints);
        pdfPanel.add(chooser);

        JLabel titleLabel = new JLabel("Report title:");
        layout.setConstraints(titleLabel, leftConstraints);
        pdfPanel.add(titleLabel);
        layout.setConstraints(pdfTitleField, rightConstraints);
        pdfPanel.add(pdfTitleField);

        return (pdfPanel);
    }

    /**
     * Create the HTML panel that contains the base report options.
     *
     * @return the panel containing the report options.
     */
    private Component createHtmlPanel() {
        // Not editable, so the selection is one of the listed orderby labels or none.
        sortCombo.setEditable(false);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints leftConstraints = new GridBagConstraints();
        leftConstraints.anchor = GridBagConstraints.NORTHWEST;
        GridBagConstraints rightConstraints = new GridBagConstraints();
        rightConstraints.anchor = GridBagConstraints.NORTHWEST;
        rightConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rightConstraints.weightx = 1.0;
        rightConstraints.weighty = 1.0;

        htmlPanel.setLayout(layout);
        JLabel outputLabel = new JLabel("Output Dir:");
        layout.setConstraints(outputLabel, leftConstraints);
        htmlPanel.add(outputLabel);
        // HTML output is a directory, unlike the single files of the XML and PDF tabs.
        Component chooser = IconLoader.createBrowsePanel(this.dialog,
            htmlOutputField, JFileChooser.DIRECTORIES_ONLY);
        layout.setConstraints(chooser, rightConstraints);
        htmlPanel.add(chooser);

        JLabel titleLabel = new JLabel("Report title:");
        layout.setConstraints(titleLabel, leftConstraints);
        htmlPanel.add(titleLabel);
        layout.setConstraints(htmlTitleField, rightConstraints);
        htmlPanel.add(htmlTitleField);

        JLabel empty = new JLabel("");
        layout.setConstraints(empty, leftConstraints);
        htmlPanel.add(empty);
        layout.setConstraints(showSourceBox, rightConstraints);
        htmlPanel.add(showSourceBox);

        JLabel sortLabel = new JLabel("Sort by:");
        layout.setConstraints(sortLabel, leftConstraints);
        htmlPanel.add(sortLabel);
        layout.setConstraints(sortCombo, rightConstraints);
        htmlPanel.add(sortCombo);


        return (htmlPanel);
    }

    /**
     * Both message helpers parent the option pane to the dialog, so it opens over the dialog and
     * blocks it until dismissed.
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(dialog, message, "Error",
            JOptionPane.ERROR_MESSAGE);
    }

    private void showMessage(String title, String message) {
        JOptionPane.showMessageDialog(dialog, message, title,
            JOptionPane.INFORMATION_MESSAGE);
    }
}
