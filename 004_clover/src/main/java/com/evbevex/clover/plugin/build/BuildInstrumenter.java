/*
 * Instruments individual source files for a build into one output directory, keyed by each file's
 * display name. The constructor requires a non-empty init string and picks either the given output
 * directory or temporary directories. instrument then returns the URL of an existing output,
 * instruments the source, or copies it unchanged when include and exclude patterns rule it out,
 * skipping the work when the output looks fresh. Recording options are set through the mode
 * setters before instrumenting, and finish is called once after all files.
 */
package com.evbevex.clover.plugin.build;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.InstrumentOptions;
import com.evbevex.clover.SourceInstrumenter;
import com.evbevex.clover.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class BuildInstrumenter {

    /**
     * When false, instrument returns any existing output file without checking whether it is
     * stale.
     */
    private final boolean forceRebuild;
    private final File outputDir;
    private final String initString;
    private final InstrumentOptions options;
    private final SourceInstrumenter instrumenter;
    private String[] includes = new String[0];
    private String[] excludes = new String[0];

    public BuildInstrumenter(String initString) throws CloverException {
        this(initString, (File) null);
    }

    public BuildInstrumenter(String initString, File outputDir) throws CloverException {
        this(initString, outputDir, false);
    }

    public BuildInstrumenter(String initString, boolean forceRebuild) throws CloverException {
        this(initString, (File) null, forceRebuild);
    }

    /**
     * Throws CloverException for a null or empty init string. A null outputDir selects temporary
     * directories, and the directory actually used is read back from the instrumenter.
     */
    public BuildInstrumenter(String initString, File outputDir, boolean forceRebuild) throws CloverException {

        if (initString == null || initString.length() == 0) {
            throw new CloverException("Init String must be specified.");
        }
        this.initString = initString;
        instrumenter = new SourceInstrumenter();
        if (outputDir != null) {
            instrumenter.useInstrumentedDir(this.initString, outputDir);
        } else {
            instrumenter.prepareTempDirs(this.initString, "");
        }
        this.outputDir = instrumenter.getInstrumentedDir();
        this.forceRebuild = forceRebuild;
        options = new InstrumentOptions();
    }

    public File getOutputDir() {
        return outputDir;
    }

    /**
     * These values are stored in the shared options and apply to every later instrument call.
     */
    public void setRecordingMode(int threadCount, int maxLines) {
        options.threadCount = threadCount;
        options.maxLines = maxLines;
    }

    /**
     * Same as setRecordingMode with a thread count of 1.
     */
    public void setMode(int maxLines) {
        options.threadCount = 1;
        options.maxLines = maxLines;
    }

    /**
     * Puts the recording values back to a thread count of 0 and maxLines of -1.
     */
    public void resetMode() {
        options.threadCount = 0;
        options.maxLines = -1;
    }

    public void setFlushOnExit(boolean flushOnExit) {
        options.debug = flushOnExit;
    }

    public void setThreadSafe(boolean threadSafe) {
        options.quiet = threadSafe;
    }

    public void setIgnoredPackages(String[] ignoredPackages) {
        //TODO: implement
    }

    public void setIgnoredFiles(String[] ignoredFiles) {
        //TODO: implement
    }

    /**
     * The array is kept as given; the defaults are empty, which together with empty excludes makes
     * shouldInstrument return true.
     */
    public void setIncludes(String[] includes) {
        this.includes = includes;
    }

    public void setExcludes(String[] excludes) {
        this.excludes = excludes;
    }

    /**
     * The output path is the output directory plus displayName, so display names are relative
     * paths and the same name overwrites the same file. IOException is wrapped in CloverException.
     */
    public URL instrument(URL original, String displayName) throws CloverException {
        try {
            File inputFile = new File(original.getFile());
            File outputFile = new File(getOutputDir(), displayName);

            // Patterns are matched against the display name, not the input path, and the default
            // is true, so every file is instrumented when no patterns are set.
            boolean doInstrument = BuildUtils.shouldInstrument(displayName, excludes, includes, true);
            final boolean isUpToDate = isSourceNewer(inputFile, outputFile, doInstrument);

            // Without forceRebuild, an existing output is reused as it is. Processing below
            // therefore runs only for a missing output or a forced rebuild.
            if (outputFile.exists() && !forceRebuild) {
                return outputFile.toURL();
            }

            if (!outputFile.getParentFile().exists()) {
                if (!outputFile.getParentFile().mkdirs()) {
                    throw new CloverException("Failed to create instrumented source file parent directory.");
                }
            }

            // With a forced rebuild, an existing output that still passes the freshness check is
            // left unchanged and its URL returned.
            if (!isUpToDate) {
                if (doInstrument) {
                    instrumenter.doInstrument(inputFile, inputFile, outputFile, options);
                } else {
                    PathUtil.copyFile(inputFile, outputFile);
                }
            }
            return outputFile.toURL();
        } catch (IOException e) {
            throw new CloverException(e);
        }
    }

    /**
     * Applies the same freshness check as instrument, including the include and exclude decision,
     * without writing anything.
     */
    public boolean isUpToDate(URL original, String displayName) {
        final File inputFile = new File(original.getFile());
        final File outputFile = new File(getOutputDir(), displayName);
        final boolean doInstrument = BuildUtils.shouldInstrument(displayName, excludes, includes, true);
        return isSourceNewer(inputFile, outputFile, doInstrument);
    }

    /**
     * Returns true when the output counts as current, and false when it is missing, not newer than
     * the input, or of unexpected size.
     */
    private boolean isSourceNewer(File inputFile, File outputFile, boolean doInstrument) {
        if (!outputFile.exists()) {
            return false;
        }
        boolean isUpToDate = true;
        // Equal timestamps count as stale. For example, an input modified at 100 and an output at
        // 100 gives false.
        if (inputFile.lastModified() >= outputFile.lastModified()) {
            isUpToDate = false;
        } else {
            // Instrumentation adds code, so an instrumented output must be strictly longer: input
            // 500 bytes and output 800 is current, while output 500 is stale. A copied output must
            // have exactly the input's length.
            if (doInstrument) {
                if (inputFile.length() >= outputFile.length()) {
                    isUpToDate = false;
                }
            } else {
                if (inputFile.length() != outputFile.length()) {
                    isUpToDate = false;
                }
            }
        }
        return isUpToDate;
    }

    /**
     * Completes the instrumenter's work after all files have been processed.
     */
    public void finish() throws CloverException {
        instrumenter.finish();
    }
}
