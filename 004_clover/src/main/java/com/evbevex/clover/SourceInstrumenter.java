/*
 * Rewrites Java source files into a separate output directory, recording each one in a coverage
 * model through a CoverageDatabase and a FileInstrumenter. A caller sets options, then calls
 * prepareTempDirs or useInstrumentedDir, which create or adopt the output directory and build the
 * instrumenter from the model file. Only after that can the instrument methods run.
 * instrumentFiles mirrors each file's path relative to its source root, and fileMap remembers
 * copied originals so reinstrumentFiles can instrument them later. finish flushes the model and
 * returns how many files were processed, and deleteTempDir removes the working directory.
 */
package com.evbevex.clover;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.instr.FileInstrumenter;
import com.evbevex.clover.util.PathUtil;

import dalmetra.CoverageDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SourceInstrumenter {

    private String[] sourceDirs;
    private InstrumentOptions options;
    private File tempDir;
    private File instrumentedDir;
    private Logger logger;
    /**
     * Maps each output File to the source File it was copied from. It is filled only when
     * instrumentFiles copies rather than instruments, and it is replaced on every instrumentFiles
     * call.
     */
    private Map fileMap;
    private FileInstrumenter instrumenter;
    private CoverageDatabase recorder;
    /**
     * Counts successful doInstrument calls since the last instrumentFiles call; finish returns it.
     */
    private int instrumentedCount;
    private boolean quiet;
    private String encoding;

    public SourceInstrumenter() {
        this.options = new InstrumentOptions();
        this.logger = Logger.getDefaultLogger();
        
        // License initialization runs with doFail true, so constructing an instance throws a
        // RuntimeException when no valid license is found.
        CloverStartup.initialize(this.logger);
    }

    /**
     * An empty basePath uses the system temp directory. Otherwise basePath is created if needed
     * and the working directory is placed inside it.
     */
    public void prepareTempDirs(String dbFile, String basePath) throws CloverException {
        try {
            if (basePath.length() > 0) {
                File base = new File(basePath);
                if (!base.isDirectory()) {
                    if (!base.mkdirs()) {
                        throw new CloverException("Failed to create temp directory '" + base + "'");
                    }
                }
                tempDir = File.createTempFile("clover", null, base);
            } else {
                tempDir = File.createTempFile("clover", null);
            }
            // turn this file into a directory.
            tempDir.delete();
            // createTempFile reserves a unique name as a plain file, which is deleted so the same
            // name can be recreated as a directory. The isDirectory test accepts mkdirs returning
            // false because the directory already exists.
            if (!tempDir.mkdirs() && !tempDir.isDirectory()) {
                throw new CloverException("Failed to create temp directory");
            }
            // create the source dir
            instrumentedDir = File.createTempFile("src", null, tempDir);
            // The same trick one level down gives a uniquely named source directory. Here mkdir
            // itself must succeed, so an existing directory counts as failure.
            instrumentedDir.delete();
            if (!instrumentedDir.mkdir()) {
                throw new CloverException("Failed to create temp directory");
            }
        } catch (IOException ex) {
            throw new CloverException("Failed to create temp directory");
        }

        initInstrumenter(dbFile);
    }

    /**
     * Adopts an existing output directory instead of creating one. It becomes tempDir, which is
     * what deleteTempDir would remove.
     */
    public void useInstrumentedDir(String dbFile, File instDir) throws CloverException {
        tempDir = instDir;
        instrumentedDir = instDir;
        initInstrumenter(dbFile);
    }

    /**
     * model is the coverage database path. It is opened for recording and also read for context
     * settings, and an IOException from either becomes a CloverException.
     */
    private void initInstrumenter(String model) throws CloverException {
        String msg = "Writing instrumented source to '" + instrumentedDir + "'";
        if (quiet) {
            logger.info(msg);
        } else {
            logger.verbose(msg);
        }

        try {
            recorder = new CoverageDatabase(model, true, 0L);
            // The recorder sees only the encoding set before this point. A later setEncoding
            // changes only the readers and writers in doInstrument.
            recorder.setEncoding(encoding);

            // sets the context options given the registry (from the model file)
            ContextRegistry registry = ContextRegistry.load(new File(model));
            options.setContextSet(registry);

        } catch (IOException ex) {
            throw new CloverException(ex);
        }
        instrumenter = new FileInstrumenter(recorder);
    }

    public void setKeepSource(boolean keepSource) {
        options.debug = keepSource;
    }

    /**
     * Line mode is stored in options.quiet, which is separate from this class's own quiet field.
     */
    public void setLineMode(boolean lineMode) {
        options.quiet = lineMode;
    }

    public boolean isKeepSource() {
        return options.debug;
    }

    public boolean isLineMode() {
        return options.quiet;
    }

    public void setUseCache(boolean useCache) {
        options.useCache = useCache;
    }

    public File getInstrumentedDir() {
        return instrumentedDir;
    }


    /**
     * This quiet field decides the log level of the output directory message and whether
     * deleteTempDir removes anything.
     */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public void setEmitFlag(boolean emit) {
        options.enabled = emit;
    }

    public void setLimits(int maxThreads, int approxLines) {
        options.threadCount = maxThreads;
        options.maxLines = approxLines;
    }

    /**
     * singleThreaded maps to a thread count of 1; otherwise 0 is passed to options.threadCount.
     */
    public void setLimitsFromFlag(boolean singleThreaded, int maxLines) {
        int maxThreads = (singleThreaded) ? 1 : 0;
        setLimits(maxThreads, maxLines);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setContext(ContextRegistry statements) {
        options.setContextSet(statements);
    }

    /**
     * Sorting longest first lets relativePath match the most specific root. With roots "src" and
     * "src/main", a file under src/main/a gets "a/B.java", not "main/a/B.java". The caller's sdirs
     * array is sorted in place.
     */
    public void instrumentFiles(String[] sdirs, File[] files, boolean forInstrumentation) throws CloverException {
        this.sourceDirs = sdirs;
        // sort them by decreasing length
        Arrays.sort(this.sourceDirs, new Comparator() {
            public int compare(Object a, Object b) {
                String astr = (String) a;
                String bstr = (String) b;
                // The length difference cannot overflow, because both lengths are non-negative
                // ints.
                return bstr.length() - astr.length();
            }
        });
        // list of file names to instrument to their actual names.
        fileMap = new HashMap();

        int len = files.length;
        instrumentedCount = 0;
        try {
            if (len > 0) {
                // Each entry of the caller's files array is overwritten with its output path once
                // that file is handled.
                for (int i = 0; i < len; i++) {
                    // create a file that matches the same relative path to src
                    File p = new File(instrumentedDir, relativePath(files[i]));
                    File parent = p.getParentFile();
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new CloverException("Failed to create a subdirectory for " + p);
                        }
                    }
                    // When forInstrumentation is false, the file is only copied and its mapping
                    // kept, so reinstrumentFiles can instrument it later.
                    if (forInstrumentation) {
                        instrumentSourceTo(files[i], files[i], p);
                    } else {
                        PathUtil.copyFile(files[i], p);
                        fileMap.put(p, files[i]);
                    }
                    // update these files now.
                    files[i] = p;
                }
            }
        } catch (IOException ex) {
            throw new CloverException(ex);
        }
    }

    /**
     * paths are relative to the output directory. Each must name a file copied by an earlier
     * instrumentFiles call with forInstrumentation false, or the assertion fails.
     */
    public void reinstrumentFiles(String[] paths) throws CloverException {

        try {
            for (int i = 0; i < paths.length; i++) {

                // use paths relative to the tmp dir
                File src = new File(instrumentedDir, paths[i]);
                File srcTmp = new File(instrumentedDir, paths[i] + ".tmp");
                File orig = (File) fileMap.get(src);
                Assert.assertTrue(orig != null, "Can't find original file for " + src);
                // The output file is both input and destination, so it is copied aside first.
                // doInstrument reads the copy and overwrites src, while the original path is still
                // the one recorded.
                PathUtil.copyFile(src, srcTmp);
                try {
                    instrumentSourceTo(orig, srcTmp, src);
                } finally {
                    // note: old source file is not explicitly deleted -
                    // it was overwritten.
                    srcTmp.delete();
                }
            }
        } catch (IOException ex) {
            throw new CloverException(ex);
        }
    }

    /**
     * shortPath is relative to the output directory, and missing parent directories are created
     * first.
     */
    public void instrumentFile(File file, String shortPath) throws CloverException {
        File target = new File(instrumentedDir, shortPath);
        if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
            throw new CloverException("Failed to create instrumented source file parent directory.");
        }
        instrumentSourceTo(file, file, target);
    }

    public CoverageData.FileInfo instrumentSource(File input, File output) throws CloverException {
        return instrumentSourceTo(input, input, output);
    }

    /**
     * original is the path recorded in the model and shown in messages, while input is what is
     * actually read. They differ when reinstrumenting from a temporary copy.
     */
    public CoverageData.FileInfo instrumentSourceTo(File original, File input, File output) throws CloverException {
        return doInstrument(original, input, output, options);
    }

    public CoverageData.FileInfo instrumentCopy(File original, File input, File output) throws CloverException {
        return instrumentSourceTo(original, input, output);
    }

    public int getInstrumentedCount() {
        return instrumentedCount;
    }

    /**
     * The builder passes its 1.4 flag here; it is the 'assert' language level (setKeepSource).
     */
    public void setRecordMethods(boolean jdk14) {
        setKeepSource(jdk14);
    }

    /**
     * The builder passes its 1.5 flag here; it is the 'enum' language level (setLineMode).
     */
    public void setRecordStatements(boolean jdk15) {
        setLineMode(jdk15);
    }

    public void setRecordConditions(boolean conditions) {
        options.includeBranches = conditions;
    }

    public CoverageData.FileInfo doInstrument(File original, File from, File to, InstrumentOptions op) throws CloverException {
        logger.verbose("processing " + original + " to " + to);

        try {
            InputStreamReader srcin;
            OutputStreamWriter srcout;

            // Without an encoding, the platform default charset is used for both reading and
            // writing.
            if (encoding != null) {
                srcin = new InputStreamReader(new FileInputStream(from), encoding);
                srcout = new OutputStreamWriter(new FileOutputStream(to), encoding);
            } else {
                srcin = new FileReader(from);
                srcout = new FileWriter(to);
            }
            CoverageData.FileInfo fi;
            fi = instrumenter.instrument(original, srcin, srcout, op);
            // Reached only on success, so files that fail are not counted.
            instrumentedCount++;
            return fi;
        } catch (UnsupportedEncodingException ex) {
            logger.error(ex.getMessage());
            throw new CloverException(ex);
        } catch (RecognitionException e) {
            logger.error(from + ":" + e.getLine() + ":" + e.getColumn() + ":" + e.getMessage());
            throw new CloverException(e);
        } catch (TokenStreamException e) {
            logger.error("Error processing " + from);
            logger.error(e.getMessage());
            throw new CloverException(e);
        } catch (IOException e) {
            logger.error("Error processing " + from);
            logger.error(e.getMessage());
            throw new CloverException(e);
        }
    }

    /**
     * Returns the original source File for a copied output, looked up by its path relative to the
     * output directory. It returns null when that file was instrumented directly or was never
     * seen.
     */
    public File getInstrumentedFile(String shortFileName) {
        File t = new File(instrumentedDir, shortFileName);
        Object o = fileMap.get(t);
        return (File) o;
    }

    /**
     * Tries each root longest first, comparing absolute paths and then canonical ones, so links or
     * ".." segments still match. The +1 drops the separator: root /p/src and file /p/src/a/B.java
     * give a/B.java.
     */
    private String relativePath(File f) throws IOException {
        String fpath = f.getAbsolutePath();
        String fpathImproved = f.getCanonicalPath();
        for (int i = 0; i < sourceDirs.length; i++) {
            File src = new File(sourceDirs[i]);
            String spath = src.getAbsolutePath();
            if (fpath.startsWith(spath)) {
                return fpath.substring(spath.length() + 1);
            } else {
                spath = src.getCanonicalPath();
                if (fpathImproved.startsWith(spath)) {
                    return fpathImproved.substring(spath.length() + 1);
                }
            }
        }
        // assertTrue(false, ...) always throws AssertionFailure, so the final return is not
        // reached.
        Assert.assertTrue(false,
                "Path doesn't seem to belong to any src dirs: " + f + ", srcDirs=" + formatPaths(sourceDirs));
        return fpath;
    }

    /**
     * Joins the paths with commas inside brackets: {"a","b"} gives "[a,b]" and an empty array
     * gives "[]".
     */
    private String formatPaths(String[] paths) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        String delim = "";
        for (int i = 0; i < paths.length; i++) {
            sb.append(delim);
            sb.append(paths[i]);
            delim = ",";
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Must follow prepareTempDirs or useInstrumentedDir, because recorder is created there.
     */
    public int finish() throws CloverException {
        try {
            recorder.save();
        } catch (IOException ex) {
            throw new CloverException(ex);
        }

        return instrumentedCount;
    }

    public void deleteTempDir() {
        // With quiet set the directory is left in place. A failed delete only produces a warning.
        if (!quiet && !PathUtil.deleteDirectory(tempDir)) {
            logger.warn("failed to delete tmp dir \"" + tempDir + "\"");
        }
    }
}
