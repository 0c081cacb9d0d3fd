package com.evbevex.clover.reporters.util;

import com.evbevex.clover.reporting.util.CoverageFormat;

/**
 * A class whose total coverage changed between two history points. Coverage is in percent.
 */
public class Mover {
    private final String name;
    private final float pcBefore;
    private final float pcNow;

    public Mover(String name, float pcBefore, float pcNow) {
        this.name = name;
        this.pcBefore = pcBefore;
        this.pcNow = pcNow;
    }

    public String getName() {
        return name;
    }

    public float getPcBefore() {
        return pcBefore;
    }

    public float getPcCoverage() {
        return pcNow;
    }

    /** Negative for a loser. */
    public float getPcDiff() {
        return pcNow - pcBefore;
    }

    /** The change with its sign and one decimal, e.g. "+28.6%". */
    public String getPcDiffText() {
        return (getPcDiff() >= 0 ? "+" : "") + CoverageFormat.formatDecimal(getPcDiff()) + "%";
    }

    public String toString() {
        return name + " " + getPcDiffText();
    }
}
