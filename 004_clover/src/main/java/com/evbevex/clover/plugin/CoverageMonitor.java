/*
 * Contract for watchers that are given a CoverageManager through setCoverageManager and then
 * switched on and off with start2 and stop2.
 */
package com.evbevex.clover.plugin;

/**
 * Monitors coverage using a CoverageManager. Monitoring is
 * switched on and off with start2() and stop2().
 */
public interface CoverageMonitor {
    void start2();
    void stop2();

    void setCoverageManager(CoverageManager manager);
}
