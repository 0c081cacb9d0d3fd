/*
 * Decides which tree nodes to show by comparing a class's total coverage with a threshold. Nodes
 * for anything other than a class are always kept, so package and project nodes stay visible. The
 * mode chooses whether the threshold is a lower or an upper bound, and toString describes the
 * setting in words.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.model.ClassModel;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.model.MetricsCalculator;
import com.evbevex.clover.model.Metrics;
import com.evbevex.clover.reporting.util.CoverageFormat;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * tree filter that filters by coverage.
 *
 */
public class CoverageFilter implements TreeNodeFilter {
    /**
     * Show classes with at least the coverage threshold
     */
    public static final int MODE_AT_LEAST = 1;
    /**
     * Show classes with at most the coverage threshold
     */
    public static final int MODE_AT_MOST = 2;

    private int mode = MODE_AT_LEAST;
    private float threshold = 0;

    public CoverageFilter() {
    }

    public CoverageFilter(float threshold, int mode) {
        setThreshold(threshold);
        setMode(mode);
    }

    /**
     * The node's user object must be a CoverageSession.NodeWrapper, or the cast fails.
     */
    public boolean accept(DefaultMutableTreeNode node) {
        CoverageElement coverageelement = ((CoverageSession.NodeWrapper)node.getUserObject()).getModel();
        Metrics metrics = coverageelement.getMetrics();
        if (coverageelement instanceof ClassModel) {
            // Both bounds are inclusive: with threshold 0.5, a class at exactly 0.5 passes in
            // either mode.
            if (mode == MODE_AT_LEAST) {
                return threshold <= MetricsCalculator.getInstance().getPcTotalCoverage(metrics);
            } else if (mode == MODE_AT_MOST) {
                return MetricsCalculator.getInstance().getPcTotalCoverage(metrics) <= threshold;
            }
        }
        // Also reached by a class when the mode is neither constant, so such a filter accepts
        // every node.
        return true;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        // The text begins with a space, for example " at least " followed by the formatted
        // threshold, so it can be appended to other words.
        s.append(getMode() == MODE_AT_MOST ? " at most " : " at least ");
        s.append(CoverageFormat.formatPercent(getThreshold()));
        return s.toString();
    }
}
