/*
 * Copies a coverage summary and project statistics into a display by turning each figure into text
 * or a float and handing it to an abstract setter that a subclass draws. All values are pushed
 * through populate, so a subclass supplies only the setters. Missing coverage shows placeholders,
 * and missing statistics mark the panel as having no data.
 */
package com.evbevex.clover.reporting.gui;

import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.reporting.util.CoverageFormat;

public abstract class MetricsPanelBase {

    /** the current coverage model that controls this panel */
    private CoverageStats project;
    /**
     * Summary whose covered and total counts and percentages fill the text and percent setters;
     * null when nothing is selected.
     */
    private CoverageSummary coverage;

    /**
     * Fills every setter in one pass; both arguments may be null and are handled separately.
     */
    public void populate(CoverageStats project, CoverageSummary coverage) {
        this.project = project;
        this.coverage = coverage;

        // Each text reads as covered count, " / ", then total count, both through
        // CoverageFormat.format; for example 12 of 40 methods gives the two formatted numbers
        // around " / ".
        if (this.coverage != null) {
            setMethodsText( CoverageFormat.format(this.coverage.getMethodsCovered()) + " / " + CoverageFormat.format(this.coverage.getTotalMethods()) );
            setStmtsText( CoverageFormat.format(this.coverage.getStmtsCovered()) + " / " + CoverageFormat.format(this.coverage.getTotalStmts()) );
            setCondsText( CoverageFormat.format(this.coverage.getCondsCovered()) + " / " + CoverageFormat.format(this.coverage.getTotalConds()) );

            setMethodsPercent( this.coverage.getPcMethodsCovered() );
            setStmtsPercent( this.coverage.getPcStmtsCovered() );
            setCondsPercent( this.coverage.getPcCondsCovered() );
            setElementsPercent( this.coverage.getPcElementsCovered() );

        } else {
            // Without a summary all three texts share one placeholder, and every percentage gets
            // -1f, which subclasses receive in place of a real fraction.
            String s = "- / -";
            setMethodsText(s);
            setStmtsText(s);
            setCondsText(s);
            setMethodsPercent( -1f );
            setStmtsPercent( -1f );
            setCondsPercent( -1f );
            setElementsPercent( -1f );
        }

        // When statistics are missing, none of the count setters below are called, so whatever
        // they last displayed stays and only setHasData(false) is signalled.
        if (this.project != null) {
            setLoc( CoverageFormat.format(project.getLOC()) );
            setNcloc( CoverageFormat.format(project.getNCLOC()) );
            setMethodCount( CoverageFormat.format(project.getNumMethods()) );

            // A class-level summary shows "-" for file, class and package counts; any other
            // summary, or none, gets the project totals.
            if (coverage != null && coverage.isClass()) {
                setFileCount("-" );
                setClassCount( "-") ;
                setPackageCount( "-" );
            } else {
                setFileCount(  CoverageFormat.format(project.getNumFiles()) );
                setClassCount(  CoverageFormat.format(project.getNumClasses()) ) ;
                setPackageCount( CoverageFormat.format(project.getNumPackages()) );
            }
            setHasData(true);
        } else {
            setHasData(false);
        }

    }

    /**
     * Receives true only when populate was given non-null statistics.
     */
    protected abstract void setHasData(boolean hasData);

    protected abstract void setPackageCount(String packageCount);

    protected abstract void setClassCount(String classCount);

    protected abstract void setFileCount(String fileCount);

    protected abstract void setMethodCount(String methodCount);

    protected abstract void setNcloc(String ncloc);

    protected abstract void setLoc(String loc);

    /**
     * The percent setters get the summary's values, or -1f when there is no summary.
     */
    protected abstract void setElementsPercent(float f);

    protected abstract void setCondsPercent(float f);

    protected abstract void setStmtsPercent(float f);

    protected abstract void setMethodsPercent(float f);

    protected abstract void setCondsText(String text);

    protected abstract void setStmtsText(String text);

    protected abstract void setMethodsText(String text);
}
