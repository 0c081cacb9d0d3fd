/*
 * Static helpers for plugin builds: splitting option strings, deciding from include and exclude
 * patterns whether a file is instrumented, creating parent directories, loading classes, and
 * creating a SourceInstrumenter configured from a CoverageConfig. Both instrumenter factories
 * finish in compileContexts. That method applies limits and source level and registers each
 * unchanged regexp context in a fresh ContextRegistry. It writes the contexts back to the
 * settings, so the registry positions they were given are stored. resetContextIndexes clears those
 * stored positions so the next compile assigns them again.
 */
package com.evbevex.clover.plugin.build;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.SourceInstrumenter;
import com.evbevex.clover.ant.PatternMatcher;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.plugin.config.CoverageConfig;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class BuildUtils {

    /**
     * A null input gives an empty array. Delimiters are dropped and empty tokens skipped, so
     * "a,,b" with "," yields two entries.
     */
    public static String[] tokenize(String in, String delims) {
        if (in == null) {
            return new String[0];
        }
        StringTokenizer tok = new StringTokenizer(in, delims, false);
        String[] out = new String[tok.countTokens()];
        for (int i = 0; i < out.length; i++) {
            out[i] = tok.nextToken();
        }
        return out;
    }

    /**
     * When both pattern lists are null or empty, the caller's default decides. Otherwise a name
     * must match an include, or the include list must be empty, and must match no exclude. An
     * exclude match always wins over an include match.
     */
    public static boolean shouldInstrument(String name, String[] excludes, String[] includes, boolean def) {
        if ((excludes == null || excludes.length == 0) && (includes == null || includes.length == 0)) {
            return def;
        }
        return BuildUtils.matchesAnyOrEmpty(name, includes) && !BuildUtils.matchesAny(name, excludes);
    }


    /**
     * A null or empty pattern list matches nothing.
     */
    public static boolean matchesAny(String value, String[] patterns) {
        if (patterns == null || patterns.length == 0) {
            return false;
        }

        for (int i = 0; i < patterns.length; i++) {
            if (PatternMatcher.matches(patterns[i], value, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as matchesAny, except that a null or empty pattern list matches everything, so having
     * no includes means include all.
     */
    public static boolean matchesAnyOrEmpty(String value, String[] patterns) {
        if (patterns == null || patterns.length == 0) {
            return true;
        }

        for (int i = 0; i < patterns.length; i++) {
            if (PatternMatcher.matches(patterns[i], value, true)) {
                return true;
            }
        }
        return false;
   }

    /**
     * Throws IllegalArgumentException for null. Does nothing when the file has no parent or the
     * parent already exists, and throws IOException when mkdirs fails.
     */
    public static void ensureParentDirectory(File f) throws IOException {
        if (f == null) {
            throw new IllegalArgumentException();
        }
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Unable to create directory " + parent.getCanonicalPath());
            }
        }
    }

    /**
     * Sets every regexp context's index to -1 so compileContexts later places it with addMethodContext
     * or addSimpleContext and records a new position. Contexts whose isValid returns null are also
     * marked unchanged, which compileContexts requires before it registers them.
     */
    public static void resetContextIndexes(CoverageConfig settings, Logger log) {
        List contextsFromPrefs = settings.getRegexpContexts();
        for (Iterator i = contextsFromPrefs.iterator(); i.hasNext();) {
            // reset the indexes in the RegExpContexts
            ContextRule rctx = (ContextRule) i.next();
            rctx.setIndex(-1);
            if (rctx.isValid() == null) {
                log.debug("Setting context " + rctx.getName() + " to unchanged.");
                rctx.setChanged(false);
            }
        }
        // Writes the modified list back so the reset indexes and flags are stored in the settings.
        settings.setRegexpContexts(contextsFromPrefs);
    }

    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
     * catch.
     */
    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Instruments into a directory derived from the coverage path and the given file, then applies
     * the context and option setup shared with instrumentRoot.
     */
    public static SourceInstrumenter instrumentFile(CoverageConfig settings, Logger log, File orig) throws CloverException {
        SourceInstrumenter instrumenter = new SourceInstrumenter();
        instrumenter.useInstrumentedDir(settings.getCoveragePath(), orig);

        return compileContexts(instrumenter, settings, log);
    }

    /**
     * Like instrumentFile, but prepares temporary directories for the coverage path instead of
     * using a directory tied to one file.
     */
    public static SourceInstrumenter instrumentRoot(CoverageConfig settings, Logger log) throws CloverException {
        SourceInstrumenter instrumenter = new SourceInstrumenter();
        instrumenter.prepareTempDirs(settings.getCoveragePath(), "");

        return compileContexts(instrumenter, settings, log);
    }

    /**
     * When no source level is configured, it is treated as "1.3", which matches neither branch
     * below and so leaves keep-source and line mode untouched. The level strings must match
     * exactly.
     */
    private static SourceInstrumenter compileContexts(SourceInstrumenter instrumenter, CoverageConfig settings, Logger log) {
        instrumenter.setQuiet(false);
        instrumenter.setLimits(settings.getMinLimit(), settings.getMaxLimit());

        String sourceLevel = settings.getLanguageLevel();
        // default to 1.3 when no source level is configured
        if (sourceLevel == null) {
            sourceLevel = "1.3";
        }

        if (sourceLevel.equals("1.4 - 'assert' keyword")) {
            instrumenter.setKeepSource(true);
        } else if (sourceLevel.equals("1.5 - 'enum' keyword, autoboxing, etc.")) {
            instrumenter.setKeepSource(true);
            instrumenter.setLineMode(true);
        }

        // Only contexts whose changed flag is false are registered. A type of 0 goes through the
        // include calls and 1 through the exclude calls; any other type is skipped.
        ContextRegistry registry = new ContextRegistry(false);
        List contextsFromPrefs = settings.getRegexpContexts();
        for (Iterator i = contextsFromPrefs.iterator(); i.hasNext();) {
            ContextRule ctx = (ContextRule) i.next();
            log.debug("context: " + ctx.getName());
            try {
                if (!ctx.isChanged()) {
                    log.debug(" - notChanged");
                    switch (ctx.getType()) {
                        case 0:
                            log.debug(" - addMethodContext.");
                            // An index other than -1 puts the context back at its recorded
                            // position. With -1 it is appended, and the position the registry
                            // gives it is recorded on the context.
                            if (ctx.getIndex() != -1) {
                                registry.addMethodContextAt(ctx.getName(), ctx.getRegexp(), ctx.getIndex());
                            } else {
                                registry.addMethodContext(ctx.getName(), ctx.getRegexp());
                                ctx.setIndex(registry.getIndexOf(ctx.getName()));
                            }
                            break;
                        case 1:
                            log.debug(" - addStatementContext.");
                            if (ctx.getIndex() != -1) {
                                registry.addSimpleContextAt(ctx.getName(), ctx.getRegexp(), ctx.getIndex());
                            } else {
                                registry.addSimpleContext(ctx.getName(), ctx.getRegexp());
                                ctx.setIndex(registry.getIndexOf(ctx.getName()));
                            }
                            break;
                    }
                }
            } catch (CloverException e) {
                log.error("Exception caught during compile.", e);
            }
        }
        // Stores any newly recorded indexes back into the settings before the registry is attached
        // to the instrumenter.
        settings.setRegexpContexts(contextsFromPrefs);
        instrumenter.setContext(registry);
        // The registry is also stored beside the database, where the filters that read the
        // coverage look the user contexts up by name.
        try {
            registry.save(new File(settings.getCoveragePath()));
        } catch (IOException e) {
            log.error("Unable to store the contexts for " + settings.getCoveragePath(), e);
        }
        return instrumenter;
    }
}
