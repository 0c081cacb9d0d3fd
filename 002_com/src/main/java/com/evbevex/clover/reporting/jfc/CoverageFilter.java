/*
 * Keeps or drops coverage tree nodes by comparing a class's total coverage percent with a
 * threshold, in either at-least or at-most mode. The percent comes from the CoverageCalculator
 * singleton. Each node's user object must be a CoverageTreeModel.NodeWrapper, or the cast throws.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.model.ClassModel;
import com.evbevex.clover.model.CoverageCalculator;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.model.Metrics;
import com.evbevex.clover.reporting.util.PercentFormatter;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Filters class nodes by total coverage percent. Every node that is not a ClassModel passes.
 */
public class CoverageFilter implements NodeFilter {
    public static final int AT_LEAST = 1;
    public static final int AT_MOST = 2;

    private int mode = AT_LEAST;
    /**
     * The defaults give an at-least filter with threshold 0.
     */
    private float threshold = 0;

    public CoverageFilter() {

    }

    public CoverageFilter(float threshold, int mode) {
        setThreshold(threshold);
        setMode(mode);
    }

    public boolean accept(DefaultMutableTreeNode treeNode) {

        CoverageTreeModel.NodeWrapper nw = (CoverageTreeModel.NodeWrapper) treeNode.getUserObject();
        CoverageElement node = nw.getModel();
        Metrics m = node.getMetrics();
        // Both comparisons include the threshold: with threshold 50, a class at 50 passes in
        // either mode, and one at 75 passes only under AT_LEAST. A mode other than the two
        // constants accepts every node.
        if (node instanceof ClassModel) {
           if (mode == AT_LEAST) {
               return this.threshold <= CoverageCalculator.getInstance().getPcTotalCoverage(m);
           } else if (mode == AT_MOST) {
               return CoverageCalculator.getInstance().getPcTotalCoverage(m) <= threshold;
           }
       }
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

    /**
     * Any mode other than AT_MOST reads as at least.
     */
    public String toString() {
        return
                (getMode() == CoverageFilter.AT_MOST ? " at most " : " at least ") +
                PercentFormatter.format(getThreshold());
    }
}
