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

    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_HIGH = 2;
    /**
     * default level
     */
    public static final int LEVEL_DEFAULT = LEVEL_OFF;

    public boolean showClasses = true;
    public boolean showMethods = true;
    public boolean showStatements = true;
    /** Recorder mode (0 plain, 1 with an argument, 2 with an argument and threads). */
    public int threadCount = 0;
    public boolean ignoreErrors = false;
    /** Put the recorder in a static inner holder class (the USECLASS directive sets it). */
    public boolean useCache = true;
    /** Java 1.4 source level: 'assert' is a keyword. */
    public boolean debug = false;
    /** Java 1.5 source level: 'enum' is a keyword. */
    public boolean quiet = false;
    /** Recorder argument; -1 means none. */
    public int maxLines = -1;
    public boolean enabled = true;

    /** contexts */
    private ContextRegistry contextSet = new ContextRegistry();

    public void setContextSet(ContextRegistry contextSet) {
        this.contextSet = contextSet;
    }

    public ContextRegistry getContextSet() {
        return contextSet;
    }
}
