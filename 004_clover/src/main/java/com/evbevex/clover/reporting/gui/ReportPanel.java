/*
 * Connects two sets of setter names. setCoverage hands the stats and summary to the inherited
 * populate. Each short setter below forwards its value unchanged to an abstract setter with
 * another name, so a concrete panel only implements the abstract methods to fill its widgets.
 */
package com.evbevex.clover.reporting.gui;

import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.CoverageSummary;

/**
 * A metrics panel fed through setCoverage. It is MetricsPanelBase, whose setters it hands on to
 * the setters that its subclasses name.
 */
public abstract class ReportPanel extends MetricsPanelBase {

    /**
     * No null or empty check is made here; both arguments reach populate unchanged.
     */
    public void setCoverage(CoverageStats extraStats, CoverageSummary coverageUnit) {
        populate(extraStats, coverageUnit);
    }

    /**
     * The data flag becomes the visibility of the metrics, so false asks the subclass to hide
     * them.
     */
    protected void setHasData(boolean hasData) { setMetricsVisible(hasData); }
    protected void setPackageCount(String s) { setPackagesCount(s); }
    protected void setClassCount(String s) { setClassesCount(s); }
    protected void setFileCount(String s) { setFilesCount(s); }
    protected void setMethodCount(String s) { setMethodsCount(s); }
    protected void setNcloc(String s) { setNcLinesCount(s); }
    protected void setLoc(String s) { setLinesCount(s); }
    /**
     * Ratios are passed as they are, with no scaling between the percent names here and the ratio
     * names below. For example, 0.75 reaches setTotalRatio as 0.75.
     */
    protected void setElementsPercent(float f) { setTotalRatio(f); }
    protected void setCondsPercent(float f) { setConditionalsRatio(f); }
    protected void setStmtsPercent(float f) { setStatementsRatio(f); }
    protected void setMethodsPercent(float f) { setMethodsRatio(f); }
    protected void setCondsText(String s) { setConditionalsCoverage(s); }
    protected void setStmtsText(String s) { setStatementsCoverage(s); }
    protected void setMethodsText(String s) { setMethodsCoverage(s); }

    /**
     * A concrete panel must implement all fourteen of these; each is the target of exactly one
     * forwarding setter above.
     */
    protected abstract void setMetricsVisible(boolean visible);
    protected abstract void setPackagesCount(String s);
    protected abstract void setClassesCount(String s);
    protected abstract void setFilesCount(String s);
    protected abstract void setMethodsCount(String s);
    protected abstract void setNcLinesCount(String s);
    protected abstract void setLinesCount(String s);
    protected abstract void setTotalRatio(float r);
    protected abstract void setConditionalsRatio(float r);
    protected abstract void setStatementsRatio(float r);
    protected abstract void setMethodsRatio(float r);
    protected abstract void setConditionalsCoverage(String s);
    protected abstract void setStatementsCoverage(String s);
    protected abstract void setMethodsCoverage(String s);
}
