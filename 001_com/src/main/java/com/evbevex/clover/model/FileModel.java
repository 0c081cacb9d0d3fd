package com.evbevex.clover.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A source file of the report model: its classes and, optionally, its line entries
 * ({@link LineInfo}, 0-based line numbers).
 */
public class FileModel implements CoverageElement {
    private String name;
    private Metrics metrics;
    private List classes = new LinkedList();
    private List lines = new LinkedList();

    public void setName(String s) {
        name = s;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "file";
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setClasses(List classes) {
        this.classes = classes;
    }

    public List getClasses() {
        return classes;
    }

    public void setLines(List lines) {
        this.lines = lines;
    }

    public List getLines() {
        return lines;
    }

    /** The first class with this name, or null. */
    public ClassModel getNamedClass(String name) {
        for (Iterator it = classes.iterator(); it.hasNext();) {
            ClassModel c = (ClassModel) it.next();
            if (c.getName() != null && c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
