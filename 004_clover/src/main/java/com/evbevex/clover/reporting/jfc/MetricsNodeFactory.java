/*
 * Turns a coverage summary and its extra stats into the model node that fits the summary's kind: a
 * class model, a package model or a project node, each sharing one Metrics object built from both
 * inputs. The coverage tree's node wrappers get their backing nodes from here.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.model.ClassModel;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.model.Metrics;
import com.evbevex.clover.model.PackageEntry;
import com.evbevex.clover.model.Project;

/**
 * Container for static methods for creating Metrics Nodes
 */
public class MetricsNodeFactory {

    /**
     * Creates and returns a Coverage Node wrapping a summary unit and an extra stats object.
     * If the summary unit is a class or an interface, this will return a class model.
     * If the summary unit has a non-null java package, this will return a package model
     * Otherwise this will return a project node.
     * @param coverageSummary a summary unit; can be project, package or class
     * @param extraStats a set of extra stats, such as metrics, elements etc for a unit. 
     * @return the coverage node
     */
    public static final CoverageElement createNode(CoverageSummary coverageSummary, CoverageStats extraStats) {
        Metrics metrics = new Metrics(coverageSummary, extraStats);
        // The class and interface test runs before the package test, so any class or interface
        // summary becomes a ClassModel whatever its package value.
        if (coverageSummary.isClass() || coverageSummary.isInterface()) {
            ClassModel m = new ClassModel();
            m.setMetrics(metrics);
            return m;
        } else if (coverageSummary.getPackage() != null) {
            PackageEntry p = new PackageEntry();
            p.setMetrics(metrics);
            return p;
        } else {
            Project p = new Project();
            p.setMetrics(metrics);
            return p;
        }
    }
}
