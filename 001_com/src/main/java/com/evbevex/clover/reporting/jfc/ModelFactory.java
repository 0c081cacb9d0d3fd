/*
 * Wraps a coverage summary and its parent statistics in a model object whose kind depends on what
 * the summary describes: a class or interface, a package, or else the whole project.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.model.ClassModel;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.model.Metrics;
import com.evbevex.clover.model.PackageEntry;
import com.evbevex.clover.model.Project;

public class ModelFactory {

    /**
     * The class test comes first, so a class or interface summary becomes a ClassModel even if it
     * also has a package.
     */
    public static final CoverageElement createModelNode(CoverageSummary node, CoverageStats parent) {
        Metrics m = new Metrics(node, parent);
        if (node.isClass() || node.isInterface()) {
            ClassModel cm = new ClassModel();
            cm.setMetrics(m);
            return cm;
        }
        else if (node.getPackage() != null) {
            PackageEntry pe = new PackageEntry();
            pe.setMetrics(m);
            return pe;
        }
        else {
            Project p = new Project();
            p.setMetrics(m);
            return p;
        }
    }
}
