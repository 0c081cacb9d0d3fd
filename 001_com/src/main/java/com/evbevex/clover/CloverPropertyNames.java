/*
 * Central set of string constants for property names, so callers share one spelling instead of
 * repeating literals. Most of the names are built by prefixing PREFIX, so changing it renames all
 * of them at once.
 */
package com.evbevex.clover;

public class CloverPropertyNames {
    public static final String PREFIX = "clover.";

    public static final String TMPDIR_PROPERTY = PREFIX + "tmpdir";
    public static final String ENABLE_PROPERTY = PREFIX + "enable";
    public static final String INIT_STRING_PROPERTY = PREFIX + "initstring";
    public static final String INIT_STRING_BASEDIR_PROPERTY = PREFIX + "initstring.basedir";
    public static final String PRESERVE_PROPERTY = PREFIX + "preserve";
    public static final String FLUSH_POLICY_PROPERTY = PREFIX + "flushpolicy";
    public static final String INSTRUMENTATION_PROPERTY = PREFIX + "instrumentation";
    /**
     * Extends the flush policy key with a dotted suffix, giving "clover.flushpolicy.interval".
     */
    public static final String FLUSH_INTERVAL_PROPERTY = PREFIX + "flushpolicy.interval";
    public static final String COMPILER_PROPERTY = PREFIX + "compiler";
    public static final String INCLUDES_PROPERTY = PREFIX + "includes";
    public static final String EXCLUDES_PROPERTY = PREFIX + "excludes";
    public static final String FILES_PROPERTY = PREFIX + "files";
    public static final String USECLASS_INCLUDES_PROPERTY = PREFIX + "useclass.includes";
    public static final String USECLASS_EXCLUDES_PROPERTY = PREFIX + "useclass.excludes";
    public static final String USECLASS_FILES_PROPERTY = PREFIX + "useclass.files";
    public static final String USECLASS_FILESETS_PROPERTY = PREFIX + "useclass.filesets";
    public static final String FILESETS_PROPERTY = PREFIX + "filesets";

    /**
     * These two stand alone: they do not use PREFIX, so a change to PREFIX leaves them as they
     * are.
     */
    public static final String INSTR_ROOT = "INSTR_ROOT";
    public static final String TMPDIR_ROOT = "TMPDIR_ROOT";

}
