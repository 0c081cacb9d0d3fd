/*
 * Builds a two-part Swing view of coverage figures. The upper "Coverage" grid shows method,
 * statement and conditional percentages, each with a ratio bar, plus a total bar. The lower
 * "Metrics" grid shows line, method, file, class and package counts. Every value label and bar is
 * a field, so the constructor can place each one once and the protected setters can later change
 * its text or ratio. setCoverage hands the data to ReportPanel and then invalidates the content
 * panel so it is laid out again. Callers embed either getContentPanel or a scroll pane wrapped
 * around it.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.reporting.gui.ReportPanel;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class CoveragePanel extends ReportPanel {

    /**
     * Holds both grids stacked vertically; getContentPanel returns this same panel, and every
     * scroll pane from getScrollPane wraps it.
     */
    private final JPanel contentPanel = new JPanel();

    private JLabel methodsValue = createLabel();
    private JLabel statementsValue = createLabel();
    private JLabel conditionalsValue = createLabel();
    private RatioBar methodsBar = createBar();

    /**
     * Each bar is transparent and starts at a ratio of -1, which it keeps until a ratio setter
     * supplies a value.
     */
    private RatioBar createBar() {
        RatioBar b = new RatioBar();
        b.setOpaque(false);
        b.setRatio(-1.0f);
        return b;
    }

    private RatioBar statementsBar = createBar();
    private RatioBar conditionalsBar = createBar();
    private RatioBar totalBar = createBar();

    private JLabel locValue = createLabel();
    private JLabel ncLocValue = createLabel();
    private JLabel metricsMethodsValue = createLabel();
    private JLabel filesValue = createLabel();
    private JLabel classesValue = createLabel();
    private JLabel packagesValue = createLabel();

    /**
     * These captions are fields, unlike the other captions, because the metrics grid places them
     * directly. classesLabel's font is also the base for the plain font in both grids.
     */
    private JLabel filesLabel = createLabel("  Files: ");
    private JLabel classesLabel = createLabel("  Classes: ");
    private JLabel packagesLabel = createLabel("  Packages: ");


    public CoveragePanel() {
        initLayout();
    }

    /**
     * Clears by passing nulls through setCoverage, so the same invalidate step runs as for real
     * data.
     */
    public void clear() {
        setCoverage(null, null);
    }

    public void setCoverage(CoverageStats extraStats, CoverageSummary coverageUnit) {
        super.setCoverage(extraStats, coverageUnit);
        // Marks the content panel for a new layout, since new value texts can change label widths.
        contentPanel.invalidate();
    }

    public void setFileCoverage(FileCoverage fileCoverage) {
        // A single file is shown by wrapping its coverage in a new CoverageStats for the extra
        // stats and using its file summary as the unit.
        setCoverage(new CoverageStats(fileCoverage), fileCoverage.getFileCoverage());
    }

    protected void setMetricsVisible(boolean visible) {
        // Only the value labels are toggled; captions such as filesLabel and the fixed row
        // captions stay visible.
        locValue.setVisible(visible);
        ncLocValue.setVisible(visible);
        filesValue.setVisible(visible);
        metricsMethodsValue.setVisible(visible);
        classesValue.setVisible(visible);
        packagesValue.setVisible(visible);
    }

    /**
     * The count and coverage setters show the given string exactly as passed, with no formatting
     * or parsing.
     */
    protected void setPackagesCount(String s) {
        packagesValue.setText(s);
    }

    protected void setClassesCount(String s) {
        classesValue.setText(s);
    }

    protected void setFilesCount(String s) {
        filesValue.setText(s);
    }

    protected void setMethodsCount(String s) {
        metricsMethodsValue.setText(s);
    }

    protected void setNcLinesCount(String s) {
        ncLocValue.setText(s);
    }

    protected void setLinesCount(String s) {
        locValue.setText(s);
    }

    protected void setConditionalsCoverage(String s) {
        conditionalsValue.setText(s);
    }

    protected void setStatementsCoverage(String s) {
        statementsValue.setText(s);
    }

    protected void setMethodsCoverage(String s) {
        methodsValue.setText(s);
    }

    /**
     * The ratio setters forward straight to the bars, with no range check here.
     */
    protected void setTotalRatio(float r) {
        totalBar.setRatio(r);
    }

    protected void setConditionalsRatio(float r) {
        conditionalsBar.setRatio(r);
    }

    protected void setStatementsRatio(float r) {
        statementsBar.setRatio(r);
    }

    protected void setMethodsRatio(float r) {
        methodsBar.setRatio(r);
    }


    public JComponent getScrollPane() {
        // Each call makes a new JScrollPane around the same contentPanel. A Swing component has
        // only one parent, so the panel moves into the newest pane and leaves any earlier one
        // empty.
        return new JScrollPane(contentPanel);
    }

    public JComponent getContentPanel() {
        return contentPanel;
    }

    private static JLabel createLabel() {
        return createLabel(null);
    }

    /**
     * A null text gives an empty label, which is how the value labels start before a setter fills
     * them.
     */
    private static JLabel createLabel(String s) {
        return s == null ? new JLabel() : new JLabel(s);
    }

    private static JLabel createLabel(String s, Font font) {
        JLabel l = s == null ? new JLabel() : new JLabel(s);
        l.setFont(font);
        return l;
    }

    /**
     * Lays out four rows of three columns: the caption in column 0, the value in column 1 and the
     * bar in column 2.
     */
    private JPanel createCoveragePanel() {
        JPanel coveragePanel;

        coveragePanel = new JPanel();
        coveragePanel.setOpaque(false);

        TitledBorder coverageBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Coverage");
        coverageBorder.setTitleJustification(TitledBorder.LEFT);
        coveragePanel.setBorder(coverageBorder);
        GridBagLayout coverageLayout = new GridBagLayout();
        coveragePanel.setLayout(coverageLayout);

        // Derives a plain font from classesLabel so both grids use the same base font.
        Font font = classesLabel.getFont().deriveFont(Font.PLAIN);
        int rowNum = 0;
        GridBagConstraints c0 = new GridBagConstraints();
        c0.gridx = 0;

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 1;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 2;
        c2.anchor = GridBagConstraints.NORTHEAST;

        c1.anchor = GridBagConstraints.NORTHEAST;
        c0.anchor = GridBagConstraints.NORTHEAST;
        c0.fill = GridBagConstraints.NONE;

        c1.weightx = 0;
        // Only column 2 has weight, so all spare width goes to the bars, which fill their cells.
        // The text columns keep their preferred width and hug the top right of their cells.
        c2.weightx = 1;
        c2.fill = GridBagConstraints.BOTH;

        // The three constraint objects are reused for every row: each row bumps gridy, and
        // setConstraints stores a copy, so later edits don't move cells already placed.
        c0.gridy = c1.gridy = c2.gridy = rowNum++;
        JLabel lab00 = createLabel("Methods: ", font);
        coverageLayout.setConstraints(lab00, c0);
        coveragePanel.add(lab00);

        methodsValue.setFont(font);
        coverageLayout.setConstraints(methodsValue, c1);
        coveragePanel.add(methodsValue);

        coverageLayout.setConstraints(methodsBar, c2);
        coveragePanel.add(methodsBar);

        c0.gridy = c1.gridy = c2.gridy = rowNum++;
        JLabel lab01 = createLabel("Statements: ", font);
        coverageLayout.setConstraints(lab01, c0);
        coveragePanel.add(lab01);

        statementsValue.setFont(font);
        coverageLayout.setConstraints(statementsValue, c1);
        coveragePanel.add(statementsValue);

        coverageLayout.setConstraints(statementsBar, c2);
        coveragePanel.add(statementsBar);

        c0.gridy = c1.gridy = c2.gridy = rowNum++;
        JLabel lab02 = createLabel("Conditionals: ", font);
        coverageLayout.setConstraints(lab02, c0);
        coveragePanel.add(lab02);

        conditionalsValue.setFont(font);
        coverageLayout.setConstraints(conditionalsValue, c1);
        coveragePanel.add(conditionalsValue);

        coverageLayout.setConstraints(conditionalsBar, c2);
        coveragePanel.add(conditionalsBar);

        c0.gridy = c1.gridy = c2.gridy = rowNum++;
        JLabel lab03 = createLabel("TOTAL: ", font);
        // Only the TOTAL caption is bold; it starts from the plain font passed in.
        lab03.setFont(lab03.getFont().deriveFont(Font.BOLD));
        coverageLayout.setConstraints(lab03, c0);
        coveragePanel.add(lab03);


        // The total row has no value, so this empty label fills column 1 and keeps totalBar in
        // column 2, aligned under the other bars.
        JLabel lab04 = createLabel();

        coverageLayout.setConstraints(lab04, c1);
        coveragePanel.add(lab04);

        c2.fill = GridBagConstraints.BOTH;
        coverageLayout.setConstraints(totalBar, c2);
        coveragePanel.add(totalBar);
        return coveragePanel;
    }

    /**
     * Lays out three rows of five columns: a caption and value pair on the left, an empty spacer
     * label, then a caption and value pair on the right.
     */
    private JPanel createMetricsPanel() {
        JPanel metricsPanel;

        metricsPanel = new JPanel();

        metricsPanel.setOpaque(false);

        TitledBorder metricsBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Metrics");
        metricsBorder.setTitleJustification(TitledBorder.LEFT);
        metricsPanel.setBorder(metricsBorder);
        GridBagLayout metricsLayout = new GridBagLayout();
        metricsPanel.setLayout(metricsLayout);


        Font font = classesLabel.getFont().deriveFont(Font.PLAIN);

        GridBagConstraints c0 = new GridBagConstraints();
        c0.gridx = 0;

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 1;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridx = 2;

        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 3;

        GridBagConstraints c4 = new GridBagConstraints();
        c4.gridx = 4;


        int rowNum = 0;

        // Weights are spacer 1 and the two value columns 0.5 each. With 100 spare pixels the
        // spacer gets 50 and each value column 25, which pushes the right-hand pair toward the
        // edge.
        c2.weightx = 1;
        c2.fill = GridBagConstraints.HORIZONTAL;

        c4.weightx = 0.5;
        c1.weightx = 0.5;

        c4.anchor = GridBagConstraints.NORTHEAST;
        c3.anchor = GridBagConstraints.NORTHEAST;

        c1.anchor = GridBagConstraints.NORTHEAST;
        c0.anchor = GridBagConstraints.NORTHEAST;


        c0.gridy = c1.gridy = c2.gridy = c3.gridy = c4.gridy = rowNum++;
        JLabel lab00 = createLabel("Lines of Code: ", font);
        metricsLayout.setConstraints(lab00, c0);
        metricsPanel.add(lab00);

        locValue.setFont(font);
        metricsLayout.setConstraints(locValue, c1);
        metricsPanel.add(locValue);

        // The spacer labels have no text; they only hold column 2 open in each row.
        JLabel lab01 = new JLabel();
        metricsLayout.setConstraints(lab01, c2);
        metricsPanel.add(lab01);

        classesLabel.setFont(font);
        metricsLayout.setConstraints(classesLabel, c3);
        metricsPanel.add(classesLabel);

        classesValue.setFont(font);
        metricsLayout.setConstraints(classesValue, c4);
        metricsPanel.add(classesValue);

        c0.gridy = c1.gridy = c2.gridy = c3.gridy = c4.gridy = rowNum++;
        JLabel lab10 = createLabel("NC Lines of Code: ", font);
        metricsLayout.setConstraints(lab10, c0);
        metricsPanel.add(lab10);

        ncLocValue.setFont(font);
        metricsLayout.setConstraints(ncLocValue, c1);
        metricsPanel.add(ncLocValue);

        JLabel lab11 = new JLabel();
        metricsLayout.setConstraints(lab11, c2);
        metricsPanel.add(lab11);

        filesLabel.setFont(font);
        metricsLayout.setConstraints(filesLabel, c3);
        metricsPanel.add(filesLabel);

        filesValue.setFont(font);
        metricsLayout.setConstraints(filesValue, c4);
        metricsPanel.add(filesValue);

        c0.gridy = c1.gridy = c2.gridy = c3.gridy = c4.gridy = rowNum++;
        JLabel lab20 = createLabel("Methods: ", font);
        metricsLayout.setConstraints(lab20, c0);
        metricsPanel.add(lab20);

        metricsMethodsValue.setFont(font);
        metricsLayout.setConstraints(metricsMethodsValue, c1);
        metricsPanel.add(metricsMethodsValue);

        JLabel lab21 = new JLabel();
        metricsLayout.setConstraints(lab21, c2);
        metricsPanel.add(lab21);

        packagesLabel.setFont(font);
        metricsLayout.setConstraints(packagesLabel, c3);
        metricsPanel.add(packagesLabel);

        packagesValue.setFont(font);
        metricsLayout.setConstraints(packagesValue, c4);
        metricsPanel.add(packagesValue);
        return metricsPanel;
    }


    /**
     * Runs once, from the constructor. A vertical BoxLayout puts the coverage grid above the
     * metrics grid inside a 3-pixel empty margin.
     */
    private void initLayout() {
        contentPanel.setOpaque(false);
        contentPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(createCoveragePanel());
        contentPanel.add(createMetricsPanel());
    }


}
