/*
 * Base for monitors that keeps the CoverageManager in a protected field so subclasses read it
 * directly; the field stays null until setCoverageManager is called.
 */
package com.evbevex.clover.plugin;

/**
 * Provides some generic capabilities for CoverageMonitors
 */
public abstract class AbstractCoverageMonitor implements CoverageMonitor {
    protected CoverageManager manager;

    public void setCoverageManager(CoverageManager manager) {
        this.manager = manager;
    }

    public CoverageManager getCoverageManager() {
        return manager;
    }
}
