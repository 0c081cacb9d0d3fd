/*
 * Top node of the report tree under CoverageReport. It holds the project name, timestamp, metrics
 * and package list. normalize passes down to each package, so every class takes its package's
 * name.
 */
package com.evbevex.clover.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Project implements CoverageElement {
    private String name;
    private long timestamp;
    private Metrics metrics;
    private List packages = new LinkedList();

    public void setName(String s) {
        name=s;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return "project";
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }    

    public Metrics getMetrics() {
        return metrics;
    }

    public void addPackage(PackageEntry pkg) {
        packages.add(pkg);
    }

    public void setPackages(List packages) {
        this.packages = packages;
    }

    public List getPackages() {
        return packages;
    }

    public PackageEntry getNamedPackage(String name) {
        if (name==null) {
            return null;
         }
        // Linear search that returns the first package whose name equals the argument, so a later
        // package with the same name is never found.
        Iterator it = packages.iterator();
        while (it.hasNext()) {
        	PackageEntry pkge = (PackageEntry)it.next();
        	if (pkge.getName().equals(name)) { 
        		return pkge;
        	}
        }
        return null;
    }
    /**
     * Make sure all entities are properly configured
     */
    public void normalize() {
        // Call after packages and files are in place, because classes added later keep their own
        // package value.
        Iterator it = packages.iterator();
        while (it.hasNext()) {
            PackageEntry entry = (PackageEntry) it.next();
            entry.normalize();
        }
    }
}
