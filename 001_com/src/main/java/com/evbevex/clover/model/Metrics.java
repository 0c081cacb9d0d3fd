/*
 * Holds the counts for one report element in two backing objects. Method, statement and
 * conditional totals and their coverage sit in a CoverageSummary, while package, file, class and
 * line counts sit in a CoverageStats; the method total is written to both. Covered counts are not
 * stored as such: each covered setter turns its value into an uncovered count against the current
 * total, so totals must be set first. add() sums another element's counts into this one.
 */
package com.evbevex.clover.model;

import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.CoverageStats;

/**
 * Wrapper class for CoverageUnit that provides convenience methods for accumulating
 * coverage stats up the entity tree. Metrics represent the numbers associated with
 * each report element.
 *
 */

public class Metrics {
    /**
     * Held by reference, not copied, so setters here write into the object the caller passed in.
     */
    private CoverageSummary coverage;
    private CoverageStats extraStats;

    public Metrics() {
        this(new CoverageSummary(), new CoverageStats());
    }

    public Metrics(CoverageSummary coverage) {
        this(coverage, new CoverageStats());
    }

    public Metrics(CoverageSummary coverage, CoverageStats extraStats) {
        this.coverage = coverage;
        this.extraStats = extraStats;
    }

    /**
     * Accumulate the coverage stats from the given element into this one
     */
    public void add(Metrics m) {
        // read before the totals change, since covered counts are derived from them
        int methodsCovered = getNumCoveredMethods();
        int stmtsCovered = getNumCoveredStatements();
        int condsCovered = getNumCoveredConditionals();

        // Example: this has 10 methods with 7 covered, and m has 4 with 1 covered. The total
        // becomes 14, then setNumCoveredMethods(8) stores 14 - 8 = 6 uncovered.
        setNumPackages(getNumPackages() + m.getNumPackages());
        setNumFiles(getNumFiles() + m.getNumFiles());
        setNumClasses(getNumClasses() + m.getNumClasses());
        setNumLOC(getNumLOC() + m.getNumLOC());
        setNumNCLOC(getNumNCLOC() + m.getNumNCLOC());
        setNumMethods(getNumMethods() + m.getNumMethods());
        setNumStatements(getNumStatements() + m.getNumStatements());
        setNumConditionals(getNumConditionals() + m.getNumConditionals());

        // Must come after the total setters, because each covered setter subtracts from the total
        // that is current at call time.
        setNumCoveredMethods(methodsCovered + m.getNumCoveredMethods());
        setNumCoveredStatements(stmtsCovered + m.getNumCoveredStatements());
        setNumCoveredConditionals(condsCovered + m.getNumCoveredConditionals());
    }

    public void setNumPackages(int n) {
        extraStats.setNumPackages(n);
    }

    public int getNumPackages() {
        return extraStats.getNumPackages();
    }

    public void setNumFiles(int n) {
        extraStats.setNumFiles(n);
    }

    public int getNumFiles() {
        return extraStats.getNumFiles();
    }

    public void setNumClasses(int n) {
        extraStats.setNumClasses(n);
    }

    public int getNumClasses() {
        return extraStats.getNumClasses();
    }

    public void setNumLOC(int n) {
        extraStats.setLOC(n);
    }

    public int getNumLOC() {
        return extraStats.getLOC();
    }

    public void setNumNCLOC(int n) {
        extraStats.setNCLOC(n);
    }

    public int getNumNCLOC() {
        return extraStats.getNCLOC();
    }

    /**
     * getNumMethods reads only the CoverageSummary, so the two method totals match only while
     * changes go through this setter.
     */
    public void setNumMethods(int n) {
        extraStats.setNumMethods(n);
        coverage.setTotalMethods(n);
    }

    public int getNumMethods() {
        return coverage.getTotalMethods();
    }

    public void setNumStatements(int n) {
        coverage.setTotalStmts(n);
    }

    public int getNumStatements() {
        return coverage.getTotalStmts();
    }

    public void setNumConditionals(int n) {
        coverage.setTotalConds(n);
    }

    public int getNumConditionals() {
        return coverage.getTotalConds();
    }

    /**
     * Sums all three kinds of totals; for example, 5 conditionals, 20 statements and 3 methods
     * give 28.
     */
    public int getNumElements() {
        return getNumConditionals() + getNumStatements() + getNumMethods();
    }

    public int getNumCoveredMethods() {
        return coverage.getMethodsCovered();
    }

    /**
     * set number of covered methods. calculates and sets 'uncovered'
     * metric
     */
    public void setNumCoveredMethods(int n) {
        // Stores uncovered = total - n using the current method total; with 10 methods and n = 7
        // it stores 3. An n larger than the total gives a negative uncovered count.
        coverage.setMethodsUncovered(getNumMethods() - n);
    }

    public int getNumCoveredElements() {
        return coverage.getElementsCovered();
    }

    public int getNumUncoveredElements() {
        return coverage.getElementsUncovered();
    }

    public int getNumCoveredStatements() {
        return coverage.getStmtsCovered();
    }

    public void setNumCoveredStatements(int n) {
        coverage.setStmtsUncovered(getNumStatements() - n);
    }

    public int getNumCoveredConditionals() {
        return coverage.getCondsCovered();
    }

    public void setNumCoveredConditionals(int n) {
       coverage.setCondsUncovered(getNumConditionals() - n);
    }

    /**
     * Returns the live backing objects, not copies, so changes made through either getter show in
     * this Metrics.
     */
    public CoverageSummary getBackingCoverageUnit() {
        return coverage;
    }

    public CoverageStats getBackingExtraStats() {
        return extraStats;
    }
}
