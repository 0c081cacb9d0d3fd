/*
 * Turns the counts of a Metrics into fractions through one shared instance. The protected
 * constructor lets subclasses such as MetricsCalculator exist. Every method funnels into
 * fraction().
 */
package com.evbevex.clover.model;

/**
 * Coverage fractions (0..1) of a {@link Metrics}; -1 when there is nothing to cover.
 */
public class CoverageCalculator {
    private static final CoverageCalculator INSTANCE = new CoverageCalculator();

    protected CoverageCalculator() {
    }

    public static CoverageCalculator getInstance() {
        return INSTANCE;
    }

    public float getPcMethodCoverage(Metrics m) {
        return fraction(m.getNumCoveredMethods(), m.getNumMethods());
    }

    public float getPcStmtCoverage(Metrics m) {
        return fraction(m.getNumCoveredStatements(), m.getNumStatements());
    }

    public float getPcCondCoverage(Metrics m) {
        return fraction(m.getNumCoveredConditionals(), m.getNumConditionals());
    }

    /** Methods, statements and conditionals counted together. */
    public float getPcTotalCoverage(Metrics m) {
        // Example: 2 covered methods, 10 covered statements and 3 covered conditionals over 20
        // elements give 15/20 = 0.75.
        return fraction(m.getNumCoveredMethods() + m.getNumCoveredStatements() + m.getNumCoveredConditionals(),
                m.getNumElements());
    }

    /**
     * An example is 3 of 4 giving 0.75. A zero total gives -1 rather than dividing by zero, so
     * callers must check for a negative value before showing a percentage.
     */
    private static float fraction(int covered, int total) {
        return total == 0 ? -1f : (float) covered / (float) total;
    }
}
