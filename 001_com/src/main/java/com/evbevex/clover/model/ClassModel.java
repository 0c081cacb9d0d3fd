/*
 * Holds a class node of the report model, with its name, the name of its package and its Metrics.
 * CoverageReader fills these through the setters while parsing.
 */
package com.evbevex.clover.model;

/**
 * A class of the report model.
 */
public class ClassModel implements CoverageElement {
    private String name;
    private String pkg;
    private Metrics metrics;

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "class";
    }

    /**
     * CoverageReader passes the enclosing package's name here, or null when the class is read
     * outside any package element.
     */
    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getPkg() {
        return pkg;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public String toString() {
        return name;
    }
}
