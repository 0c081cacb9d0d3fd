package com.evbevex.clover;

import com.evbevex.clover.context.ContextRegistry;

/**
 * Options that customize the instrumentor.
 *
 */
public class InstrumentOptions {

    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int MODE_THREADED = 2;
    /**
     * MODE_DEFAULT equals MODE_OFF, so the default mode is 0 unless another mode is chosen.
     */
    public static final int MODE_DEFAULT = MODE_OFF;

    public boolean includeMethods = true;
    public boolean includeStatements = true;
    public boolean includeBranches = true;
    public int flushPolicy = 0;
    public boolean flushOnExit = false;
    public boolean recordHits = true;
    public boolean dryRun = false;
    public boolean verbose = false;
    /** -1 indicates 'no threshold'. */
    public int threshold = -1;

    /** contexts */
    private ContextRegistry contextSet = new ContextRegistry();

    public void setContextSet(ContextRegistry contextSet) {
        this.contextSet = contextSet;
    }

    public ContextRegistry getContextSet() {
        return contextSet;
    }
}
