/*
 * Polls a CoverageManager on a background thread and reloads its data while monitoring is switched
 * on. The constructor starts a low-priority thread that blocks on a shared lock until start2 sets
 * running or cleanup2 sets cleanedUp. While running, the thread calls load whenever hasCoverage is
 * true, then sleeps for the refresh interval. The monitor also follows a feature being toggled and
 * changes to the autoRefreshInterval property.
 */
package com.evbevex.clover.plugin;

import com.evbevex.clover.Logger;
import com.evbevex.clover.plugin.config.ConfigChangeListener;
import com.evbevex.clover.plugin.config.PropertyChangeSummary;
import com.evbevex.clover.plugin.feature.FeatureListener;
import com.evbevex.clover.plugin.feature.FeatureState;

/**
 * Refresh the coverage data every so often.
 */
public class ThreadedDatabaseMonitor extends AbstractCoverageMonitor
                                     implements FeatureListener,
                                                ConfigChangeListener {

    private Logger log = Logger.getLogger(ThreadedDatabaseMonitor.class.getName());

    private Thread refreshThread = null;
    /**
     * The polling thread waits on this monitor; start2 and cleanup2 notify it to wake the thread.
     */
    private Object lock = new Object();
    private volatile boolean running = false;
    private volatile boolean cleanedUp = false;
    /**
     * Pause between polls in milliseconds, 2000 by default. A new value takes effect after the
     * current sleep ends.
     */
    private long refreshInterval = 2000L;

    public ThreadedDatabaseMonitor() {
        /**
         * Waits until the monitor is started or cleaned up. While running,
         * reloads the coverage data whenever the manager reports coverage
         * and then sleeps for the refresh interval.
         */
         refreshThread = new Thread (new Runnable() {
            public void run() {
                while (!cleanedUp) {
                    synchronized (lock) {
                        // Rechecks the flags after every wakeup, including interrupts. Because the
                        // thread waits until start2, which first checks that a manager is set, it
                        // never touches the manager before one exists.
                        while (!running && !cleanedUp) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    if (cleanedUp) {
                        break;
                    }

                    // stop2 only clears the flag, so a pass already past this check finishes its
                    // load and sleep before the thread waits again.
                    if (running) {
                        log.debug("ThreadedDatabaseMonitor checking canRefresh.");
                        if (manager.hasCoverage()) {
                            log.debug("-> Can refresh");
                            manager.load();
                        }
                        try {
                            Thread.sleep(refreshInterval);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        // One thread per instance, started here; its loop ends only after cleanup2 sets cleanedUp.
        refreshThread.setPriority(Thread.MIN_PRIORITY);
        refreshThread.start();
    }

    public void setRefreshInterval(long intervaLMillis) {
        refreshInterval = intervaLMillis;
    }

    /**
     * Throws IllegalStateException when no manager was set. The notify call wakes the waiting
     * polling thread.
     */
    public void start2() {
        log.debug( "start()");
        if (manager == null) {
            throw new IllegalStateException("Can not start start threaded database monitor without first providing a coverage manager to monitor");
        }
        synchronized (lock) {
            running = true;
            lock.notify();
        }
    }

    public void stop2() {
        log.debug("stop()");
        running = false;
    }

    /**
     * While running, no notify is needed: the thread sees the flag when its current sleep ends and
     * leaves the loop.
     */
    public void cleanup2() {
        log.debug( "cleanup()");
        cleanedUp = true;
        if (!running) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    /**
     * Enabling the feature starts polling; disabling it pauses polling but leaves the thread
     * alive.
     */
    public void featureChanged(FeatureState state) {
        if (state.isEnabled()) {
            start2();
        } else {
            stop2();
        }
    }

    /**
     * The new autoRefreshInterval value must be an Integer. It is widened to long and used as the
     * sleep time in milliseconds.
     */
    public void propertyChanged(PropertyChangeSummary summary) {
        if(summary.hasChange("autoRefreshInterval")) {
            setRefreshInterval(((Integer)summary.getChange("autoRefreshInterval").getNewValue()).longValue());
        }
    }
}
