/*
 * Names the configuration keys as string constants in one place, so all code reads the same key
 * text. Most keys share the "clover." form that PREFIX holds. INSTR_ROOT and TMPDIR_ROOT are plain
 * names without that prefix.
 */
package com.evbevex.clover;

public class CloverPropertyKeys {

    public static final String PREFIX = "clover.";
    public static final String TMPDIR = "clover.tmpdir";
    public static final String ENABLE = "clover.enable";
    public static final String INITSTRING = "clover.initstring";
    public static final String INITSTRING_BASEDIR = "clover.initstring.basedir";
    public static final String PRESERVE = "clover.preserve";
    public static final String FLUSHPOLICY = "clover.flushpolicy";
    public static final String INSTRUMENTATION = "clover.instrumentation";
    /**
     * Built from FLUSHPOLICY, so it reads "clover.flushpolicy.interval" and changes if FLUSHPOLICY
     * changes.
     */
    public static final String FLUSHPOLICY_INTERVAL = FLUSHPOLICY + '.' + "interval";
    public static final String COMPILER = "clover.compiler";
    public static final String INCLUDES = "clover.includes";
    public static final String EXCLUDES = "clover.excludes";
    public static final String FILES = "clover.files";
    public static final String USECLASS_INCLUDES = "clover.useclass.includes";
    public static final String USECLASS_EXCLUDES = "clover.useclass.excludes";
    public static final String USECLASS_FILES = "clover.useclass.files";
    public static final String USECLASS_FILESETS = "clover.useclass.filesets";
    public static final String FILESETS = "clover.filesets";
    /**
     * These two do not start with PREFIX, so a filter on PREFIX would not match them.
     */
    public static final String INSTR_ROOT = "INSTR_ROOT";
    public static final String TMPDIR_ROOT = "TMPDIR_ROOT";

}
