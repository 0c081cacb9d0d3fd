/*
 * Mutable set of public settings with no logic of its own; callers read and write the fields
 * directly, and the level constants name int values, with LEVEL_DEFAULT equal to LEVEL_OFF.
 */
package com.evbevex.clover;

import com.evbevex.clover.context.ContextRegistry;

public class CoverageOptions {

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

    public int threadCount = 0;

    public boolean ignoreErrors = false;

    public boolean useCache = true;

    public boolean debug = false;
    public boolean quiet = false;

    public int maxLines = -1;

    public boolean enabled = true;


    private ContextRegistry contextSettings = new ContextRegistry();

    /**
     * sets custom context settings
     */

    public void setContextSettings(ContextRegistry contextSettings) {
        // Stores the given registry itself; otherwise each instance starts with its own new
        // ContextRegistry.
        this.contextSettings = contextSettings;
    }

    public ContextRegistry getContextSettings() {
        return this.contextSettings;
    }
}
