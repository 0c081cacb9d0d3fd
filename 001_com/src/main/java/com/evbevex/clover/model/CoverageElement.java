package com.evbevex.clover.model;

/**
 * A node of the report model (project, package, file or class) with its metrics.
 */
public interface CoverageElement {
    String getName();

    void setName(String name);

    Metrics getMetrics();

    /** "project", "package", "file" or "class". */
    String getType();
}
