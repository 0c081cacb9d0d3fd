/*
 * Implements the SWT half of a metrics panel whose base class works out the figures, by creating
 * labels and coverage bars and filling them through the base class's protected setters. buildPanel
 * must run before showNode or any setter, because they write to widgets that only exist
 * afterwards. showNode passes a node's extra stats and coverage unit, or nulls, to populate, which
 * calls the setters and then relayouts the groups to fit the new text.
 */
package com.evbevex.clover.eclipse.views;

import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.eclipse.widgets.CoverageBar;
import com.evbevex.clover.reporting.gui.MetricsPanelBase;
import com.evbevex.clover.reporting.jfc.CoverageSession;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * This supplies the SWT widgets behind the base class's protected setters. showNode passes each
 * node's record and data on to populate.
 */
public class MetricsPanel extends MetricsPanelBase {

		/**
		 * These hold the value labels only; the caption label of each row is created alongside it
		 * and not kept.
		 */
		private Label packagesLabel, classesLabel, filesLabel, linesOfCodeLabel, ncLinesLabel, methodsCountLabel;
		private Label conditionalsLabel, statementsLabel, methodsLabel;
		private com.evbevex.clover.eclipse.widgets.CoverageBar methodsCoverage, conditionalsCoverage, statementsCoverage, totalCoverage;

		private Group metricsGroup, coverageGroup;

    public MetricsPanel() {
    }

    /**
     * The coverage group is built above the metrics group, each stretched to the parent's full
     * width.
     */
    public void buildPanel(Composite parent) {
			GridLayout layout = new GridLayout(1,true);
			layout.marginHeight = 1;
			layout.marginWidth = 1;
			parent.setLayout(layout);

			coverageGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
			coverageGroup.setText("Coverage");
			GridData gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
			coverageGroup.setLayoutData(gd);

			buildCoverageGroup();

			metricsGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
			metricsGroup.setText("Metrics");
			gd = new GridData();
			gd.horizontalAlignment = GridData.FILL;
			gd.grabExcessHorizontalSpace = true;
			metricsGroup.setLayoutData(gd);

			buildMetricsGroup();
    }

    private void buildCoverageGroup() {
			// Each row takes three cells: a caption, a text value, and a coverage bar spanning one
			// column.
			GridLayout layout = new GridLayout(3, false); // not all children have the same size
			coverageGroup.setLayout(layout);

			methodsLabel = createLabelRow(coverageGroup, "Methods:");
			methodsCoverage = createCoverageBar(1);
			statementsLabel = createLabelRow(coverageGroup, "Statements:");
			statementsCoverage = createCoverageBar(1);
			conditionalsLabel = createLabelRow(coverageGroup, "Conditionals:");
			conditionalsCoverage = createCoverageBar(1);

			final Label totalLabel = createLabelRow(coverageGroup, "TOTAL:");
			// The TOTAL row shows only its bar, so its value label is blanked instead of showing
			// "-".
			totalLabel.setText("");
			totalCoverage = createCoverageBar(1);
		}

    private void buildMetricsGroup() {
			// Four columns put two caption/value pairs on each row, giving Lines of Code |
			// Classes, NC Lines of Code | Files, and Methods | Packages.
			GridLayout layout = new GridLayout(4, false);
			metricsGroup.setLayout(layout);

			linesOfCodeLabel = createLabelRow(metricsGroup, "Lines of Code:");
			classesLabel = createLabelRow(metricsGroup, "Classes:");
			ncLinesLabel = createLabelRow(metricsGroup, "NC Lines of Code:");
			filesLabel = createLabelRow(metricsGroup, "Files:");
			methodsCountLabel = createLabelRow(metricsGroup, "Methods:");
			packagesLabel = createLabelRow(metricsGroup, "Packages:");
		}

		private CoverageBar createCoverageBar(int cols) {
			GridData gd;
			gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalAlignment = GridData.FILL;
			gd.horizontalSpan = cols;

			// The bar is always parented to coverageGroup, so this helper only works after that
			// group has been created.
			CoverageBar bar = new CoverageBar(coverageGroup);
			bar.setLayoutData(gd);
			return bar;
		}

		/**
		 * This creates a right-aligned caption followed by a value label showing "-" until
		 * populate sets it, and returns only the value label.
		 */
		private Label createLabelRow(final Group parent, final String text) {
			final Label label = new Label(parent, SWT.RIGHT);
			label.setText(text);

			final Label dataLabel = new Label(parent, SWT.RIGHT);
			dataLabel.setText("-");
			return dataLabel;
		}

    /**
     * Update the metrics panel for the current object.
     * @param wrapper wrapper for which to display metrics
     */
    public void showNode(CoverageSession.NodeWrapper wrapper) {
        if (wrapper != null) {
            // populate in the base class turns the stats into the strings and percentages that
            // reach the setters below.
            populate(wrapper.getExtraStats(), wrapper.getCoverageUnit());
        } else {
            populate((CoverageStats)null,(CoverageSummary)null);
        }
        // Relayout is needed because the new text can be wider or narrower than the "-" or earlier
        // values.
        metricsGroup.layout(true);
        coverageGroup.layout(true);
    }


		/**
		 * This only hides or shows the metrics value labels; the captions and the coverage bars
		 * stay visible.
		 */
		protected void setHasData(boolean b) {
			linesOfCodeLabel.setVisible(b);
			ncLinesLabel.setVisible(b);
			filesLabel.setVisible(b);
			methodsCountLabel.setVisible(b);
			classesLabel.setVisible(b);
			packagesLabel.setVisible(b);
		}

		protected void setPackageCount(String s) {
			packagesLabel.setText(s);
		}

		protected void setClassCount(String s) {
			classesLabel.setText(s);
		}

		protected void setFileCount(String s) {
			filesLabel.setText(s);
		}

		protected void setMethodCount(String s) {
			methodsCountLabel.setText(s);
		}

		protected void setNcloc(String s) {
			ncLinesLabel.setText(s);
		}

		protected void setLoc(String s) {
			linesOfCodeLabel.setText(s);
		}

		protected void setElementsPercent(float v) {
			totalCoverage.setPercentage(v);
		}

		protected void setCondsPercent(float v) {
			conditionalsCoverage.setPercentage(v);
		}

		protected void setStmtsPercent(float v) {
			statementsCoverage.setPercentage(v);
		}

		protected void setMethodsPercent(float v) {
			methodsCoverage.setPercentage(v);
		}

		protected void setCondsText(String s) {
			conditionalsLabel.setText(s);
		}

		protected void setStmtsText(String s) {
			statementsLabel.setText(s);
		}

		protected void setMethodsText(String s) {
			methodsLabel.setText(s);
		}

}
