/*
 * Runs a coverage build in four stages. initBuildSystem configures the instrumenter and the javac
 * task. instrumentSources mirrors each source root into its own temp directory under the
 * instrument base, instrumenting or copying each .java file. javac then compiles those temp trees,
 * and moveClassFiles copies the resulting .class files to each root's destination.
 * SourceDirMapping keeps the root-to-temp-dir names and per-file markers between runs. Setters and
 * setSourceRoots must come before runBuild, since every stage iterates sourceRoots. Status goes to
 * each registered BuildListener through the fire methods, and the building flag lets one run
 * proceed at a time.
 */
package com.evbevex.clover.builder;

import antlr.RecognitionException;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.FileUtil;
import com.evbevex.clover.PrefixFileDeleter;
import com.evbevex.clover.SourceInstrumenter;
import com.evbevex.clover.ant.AntException;
import com.evbevex.clover.ant.AntPath;
import com.evbevex.clover.ant.AntProject;
import com.evbevex.clover.ant.JavacTask;
import com.evbevex.clover.ant.PatternMatcher;
import com.evbevex.clover.context.ContextRegistry;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Build manager for coverage instrumented builds.
 */
public class CoverageBuild {

    private static final Logger log = Logger.getInstance();

    /**
     * Created once in the constructor and reconfigured by initBuildSystem at the start of each
     * run.
     */
    private JavacTask javacTask = null;
    private String encoding;
    private boolean forkJavac = true;
    /**
     * Heap limit in megabytes for a forked javac; 0 leaves it unset.
     */
    private int maxMemory = 0;
    /**
     * jdk15 wins over jdk14 when both are true. instrumentFile also uses both flags for each file
     * to choose method and statement recording.
     */
    private boolean jdk14 = true;
    private boolean jdk15 = false;
    private boolean recompile = true;
    private boolean debugInfo = false;

    /**
     * When true, initBuildSystem deletes the whole instrument directory at the start of each run.
     */
    private boolean cleanSrcBase = false;

    /**
     * Comma-separated patterns, parsed into the lists below only on first use.
     */
    private String includes;
    private String excludes;
    private String copyIncludes;
    private String copyExcludes;

    private ContextRegistry contextFilter;
    private String instrumentBase;
    /**
     * Both values go to the instrumenter as setLimits(initFlags, extraFlags) before each
     * instrumented file.
     */
    private int extraFlags = 0;
    private int initFlags = 0;
    private AntProject antProject;
    private final SourceDirMapping sourceMapping;
    private String coverageDataFile;
    /**
     * Cached on first use, so changing the pattern strings after the first build has no effect on
     * these lists.
     */
    private List copyIncludeList;
    private List copyExcludeList;
    private List includeList;
    private List excludeList;
    private String classpath;
    private SourceRootInfo[] sourceRoots;
    private SourceInstrumenter instrumenter;
    private File[] excludeFiles;
    /**
     * Listeners in insertion order; addListener rejects equal duplicates.
     */
    private final List listeners = new LinkedList();
    /**
     * Guarded by this object's monitor. runBuild sets it and clears it when done; stopBuild also
     * clears it.
     */
    private boolean building = false;
    /**
     * When false, files that are not instrumented are deleted from the temp tree instead of
     * copied.
     */
    private boolean enabled = true;

    /**
     * Create a new coverage build configuration.
     *
     * @param listener     listener for build events
     * @param instrDir     instrument directory
     * @param databaseFile clover database file
     * @param baseDir      base directory for all paths
     */
    public CoverageBuild(BuildListener listener, String instrDir, String databaseFile, File baseDir,
                         boolean clear) throws IOException, AntException {
        // The project must exist before addListener, which attaches an AntEventAdapter to it.
        antProject = new AntProject();
        addListener(listener);
        this.instrumentBase = instrDir;
        coverageDataFile = databaseFile;
        sourceMapping = new SourceDirMapping(new File(instrDir));
        // Loading the saved mapping lets a rebuild reuse the same temp directory for each source
        // root.
        sourceMapping.load();

        antProject.init();
        antProject.setBaseDir(baseDir);
        javacTask = (JavacTask) antProject.createTask("javac");
        if (javacTask == null) {
            throw new AntException("Unable to create javac task");
        }
        // Removes the existing coverage data files sharing the database file's prefix before any
        // build runs.
        if (clear) {
            clearCoverageData();
        }
    }

    /**
     * Add a build event listener. Listeners will receive output and status messages.
     *
     * @param listener BuildListener for build events
     */
    public void addListener(BuildListener listener) {
        // Because of this check, a repeated listener never gets a second adapter on the Ant
        // project.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            antProject.addBuildListener(new AntEventAdapter(this, listener));
        }
    }

    private void clearCoverageData() {
        logMessage("Deleting existing coverage data");
        PrefixFileDeleter.deleteWithPrefix(coverageDataFile, true);
    }

    // pair each source root with its destination directory
    public void setSourceRootsFromFiles(File[] srcRoots, File[] excludeFiles, File[] destDirs, String cp) throws Exception {
        // destDirs must be at least as long as srcRoots, and a null destination sends classes back
        // into the source root. For example, roots {a, b} with destDirs {out, null} give the pairs
        // (a, out) and (b, b). Roots built here carry no exclude patterns.
        SourceRootInfo[] roots = new SourceRootInfo[srcRoots.length];
        for (int i = 0; i < srcRoots.length; i++) {
            File src = srcRoots[i];
            File dest = destDirs[i];
            if (dest == null) dest = src;

            roots[i] = new SourceRootInfo(src, dest);
        }
        setSourceRoots(roots, excludeFiles, cp);
    }


    public void setSourceRoots(SourceRootInfo[] srcRoots, File[] excludeFiles, String cp) throws Exception {
        this.sourceRoots = srcRoots;
        this.classpath = cp;
        // A null excludeFiles leaves any earlier value in place. The roots array itself is stored
        // as given.
        if (excludeFiles != null) {
            this.excludeFiles = new File[excludeFiles.length];
            System.arraycopy(excludeFiles, 0, this.excludeFiles, 0, excludeFiles.length);
        }
    }


    public void setJavacVerbose(boolean flag) {
        javacTask.setVerbose(flag);
    }

    public void setJavacDebug(boolean flag) {
        javacTask.setDebug(flag);
    }

    private boolean initBuildSystem() {

        fireMessage(new BuildMessageEvent(this, "Initialising build system"));

        // The mapping still holds the old temp-dir names. mapToTempDir recreates those
        // directories, and instrumentFile finds each destination missing, so every file is
        // rewritten.
        if (cleanSrcBase) {
            logMessage("Deleting instrumented src base");
            FileUtil.deleteRecursively(new File(instrumentBase));
        }

        instrumenter = new SourceInstrumenter();

        try {
            instrumenter.useInstrumentedDir(coverageDataFile, new File(instrumentBase));
        } catch (CloverException ioe) {
            fireMessage(new BuildMessageEvent
                    (this, "Failed to initialise Clover: " + ioe.getMessage(),
                            BuildMessageEvent.LEVEL_ERROR, ioe));
            return false;
        }

        // With neither flag set, no source level is given and the recording flags keep the
        // instrumenter's defaults.
        if (jdk15) {
            javacTask.setSource("1.5");

            instrumenter.setRecordMethods(true);
            instrumenter.setRecordStatements(true);
        } else if (jdk14) {
            javacTask.setSource("1.4");
            instrumenter.setRecordMethods(true);
        }

        javacTask.setFork(forkJavac);
        // For example, maxMemory 512 gives "512m". The limit is set only for a forked compiler.
        if (forkJavac && maxMemory > 0) {
            javacTask.setMemoryMaximumSize(maxMemory + "m");
        }

        if (debugInfo) {
            javacTask.setDebugLines(true);
            javacTask.setDebugVars(true);
        }
        javacTask.setRecompile(recompile);
        javacTask.setClasspath(new AntPath(antProject, classpath));

        // Files are selected during instrumentation, so javac takes every .java file found under
        // the temp trees.
        javacTask.setIncludes("**/*.java");


        logMessage("Building compile list");
        try {
            // Each root is compiled from its temp directory rather than from its original
            // location. The mapping is saved here so that new temp names persist even if
            // instrumentation then fails.
            for (int i = 0; i < sourceRoots.length; i++) {
                SourceRootInfo root = sourceRoots[i];
                File actual = root.getSrc();
                File tmp = sourceMapping.mapToTempDir(actual);
                javacTask.getSrcPath().addPath(tmp.getAbsolutePath());
            }
            sourceMapping.save();
        } catch (Exception ex) {
            fireMessage(new BuildMessageEvent
                    (this, "Failed to initialise Clover: " + ex.getMessage(),
                            BuildMessageEvent.LEVEL_ERROR, ex));
            return false;
        }

        if (contextFilter != null)
            instrumenter.setContext(contextFilter);

        return true;
    }

    /**
     * Run build asynchronously in a new thread.
     */
    public synchronized void buildInBackground() {
        // If two calls both pass this check, the second thread's runBuild sees the flag and
        // returns false, so only one build runs.
        if (!building) {
            new Thread(new Runnable() {
                public void run() {
                    runBuild();
                }
            }).start();
        }
    }


    /**
     * Run build in foreground.
     *
     * @return true for successful build
     */
    public boolean runBuild() {
        // The flag is claimed under the lock, and a concurrent call returns false at once without
        // firing any event.
        synchronized (this) {
            if (building) {
                return false;
            } else {
                building = true;
            }
        }

        // capture build output
        OutputCapture outputCatcher = createOutputCapture();
        try {
            fireStatus(new BuildMessageEvent(this, "Build Started", BuildMessageEvent.LEVEL_INFO));

            // Each stage reports its own details as message events. Here a failure fires
            // buildFinished at LEVEL_ERROR and skips the remaining stages.
            if (!initBuildSystem()) {
                fireEvent(new BuildMessageEvent
                        (this, "Failed to initialise Clover; see the error output for details.",
                                BuildMessageEvent.LEVEL_ERROR));
                return false;
            }

            if (!instrumentSources()) {
                fireEvent(new BuildMessageEvent
                        (this, "Instrumentation failed; see the error output for details.",
                                BuildMessageEvent.LEVEL_ERROR));
                return false;
            }

            logMessage("Compiling sources");
            try {
                javacTask.execute();
            } catch (RuntimeException re) {
                fireEvent(new BuildMessageEvent
                        (this, "Compile failed; see the error output for details.",
                                BuildMessageEvent.LEVEL_ERROR, re));
                return false;
            }

            if (!moveClassFiles()) {
                fireEvent(new BuildMessageEvent
                        (this, "Failed moving classes to destination locations; see the error output for details.",
                                BuildMessageEvent.LEVEL_ERROR));
                return false;
            }

            fireMessage(new BuildMessageEvent(this, "All done."));
            fireEvent(new BuildMessageEvent(this, "Build Successful", BuildMessageEvent.LEVEL_INFO));
            return true;
        } catch (RuntimeException ex) {
            fireMessage(new BuildMessageEvent(this, "Error.", BuildMessageEvent.LEVEL_ERROR, ex));
            fireEvent(new BuildMessageEvent(this, "Build Failed.", BuildMessageEvent.LEVEL_ERROR, ex));
            return false;
        } finally {
            outputCatcher.release();
            // Resetting the flag in finally keeps a failed build from blocking later ones.
            synchronized (this) {
                building = false;
            }
        }
    }

    private OutputCapture createOutputCapture() {
        // Lines from both output and error streams become LEVEL_INFO messages; error lines are not
        // marked as errors.
        return new OutputCapture(new OutputCapture.LineListener() {
            public void outputLine(String line) {
                fireMessage(new BuildMessageEvent(CoverageBuild.this, line));
            }

            public void errorLine(String line) {
                fireMessage(new BuildMessageEvent(CoverageBuild.this, line));
            }
        });
    }

    private boolean instrumentSources() {
        // variable to record current file for error logging
        final String[] currentFile = new String[]{null};
        try {
            logMessage("Instrumenting source files");
            for (int i = 0; i < sourceRoots.length; i++) {

                SourceRootInfo info = sourceRoots[i];
                final File root = info.getSrc();
                fireMessage(new BuildMessageEvent(this, "Processing src root " + root,
                        BuildMessageEvent.LEVEL_VERBOSE));
                final File tempRoot = sourceMapping.mapToTempDir(root);
                // The walker compares the real root with its temp directory: matched and new
                // entries go to visitSource, and temp-only entries go to visitStale.
                SourceTreeWalker walker = new SourceTreeWalker(root, tempRoot, excludeFiles, info.getExcludes());
                walker.walk(new SourceTreeWalker.Visitor() {

                    private void visitSource(String s) throws IOException, CloverException {
                        // Non-.java entries are neither instrumented nor copied by this visitor.
                        if (!s.endsWith(".java")) return;
                        s = FileUtil.normalizeSeparators(s);

                        File src = new File(root, s);
                        // The walker also reports directories, and these return here.
                        if (!src.isFile()) return;
                        File dest = new File(tempRoot, s);
                        currentFile[0] = src.getAbsolutePath();
                        instrumentFile(src, dest);
                    }

                    public void visitMatched(String s) throws CloverException, IOException {
                        visitSource(s);
                    }

                    public void visitNew(String s) throws CloverException, IOException {
                        visitSource(s);
                    }

                    // Only stale .java files and stale directories are deleted. For example, a
                    // Foo.class compiled into the temp tree has no source of that name, so it is
                    // reported stale but kept.
                    public void visitStale(String s) {
                        File stale = new File(tempRoot, s);
                        if (stale.isFile() && s.endsWith(".java")) {
                            FileUtil.deleteRecursively(stale);
                        } else if (stale.isDirectory()) {
                            FileUtil.deleteRecursively(stale);
                        }
                    }
                });

            }

            // Markers are saved once after all roots. finish returns the count that is logged.
            sourceMapping.save();
            int count = instrumenter.finish();
            logMessage("Instrumented " + count + " source files.");
            return true;
        } catch (CloverException ex) {
            // For example, a parse failure in /p/A.java gives "Error parsing source: /p/A.java: "
            // followed by the exception message.
            String msg = "Error parsing source: " +
                    (currentFile[0] == null ? "??" : currentFile[0]) +
                    ": " + ex.getMessage();
            BuildMessageEvent bme = new BuildMessageEvent(this, msg,
                    BuildMessageEvent.LEVEL_ERROR, ex);
            bme.setSourceFile(currentFile[0]);

            // When the nested exception is a RecognitionException, its line and column fill the
            // event's.
            // Otherwise both stay -1.
            Throwable t = ex.getNestedException();
            if (t instanceof RecognitionException) {
                RecognitionException re = (RecognitionException) t;
                bme.setLineNumber(re.getLine());
                bme.setColumn(re.getColumn());
            }
            fireMessage(bme);
            return false;
        } catch (IOException ioe) {
            fireMessage(new BuildMessageEvent(this, "IO Exception instrumenting source files",
                    BuildMessageEvent.LEVEL_ERROR, ioe));
            return false;
        }
    }

    private void instrumentFile(File src, File dest) throws CloverException, IOException {
        // This normalized path is what the include, exclude and copy patterns are matched against.
        String relpath = FileUtil.normalizedPath(src);

        if (src.exists()) {
            boolean inst = isInstrumentable(relpath);

            int m = inst ? SourceDirMapping.INSTRUMENT : SourceDirMapping.COPY;

            // A file is rewritten when its destination is missing, older than the source, or
            // marked with a different mode. For example, a newly excluded file with marker 'i' now
            // wants COPY ('c'), so it is copied even though the timestamps are unchanged. A file
            // never marked reads as -1, which differs from both markers.
            boolean needsUpdate =
                    !dest.exists() || dest.lastModified() < src.lastModified() ||
                            m != sourceMapping.getMarker(dest);
            if (!needsUpdate) return;

            File destDir = dest.getParentFile();
            // The parent directory must exist or be creatable, otherwise the whole instrumentation
            // step fails.
            if (destDir == null || !destDir.exists() && !destDir.mkdirs()) {
                throw new IOException("unable to create file " + dest);
            }
            if (inst) {
                // Set for each file from jdk14 and jdk15, overriding what initBuildSystem set.
                instrumenter.setRecordMethods(jdk14);
                instrumenter.setRecordStatements(jdk15);

                instrumenter.setLimits(initFlags, extraFlags);

                // Condition recording is on only for paths that match the copy includes and not
                // the copy excludes.
                instrumenter.setRecordConditions(matchesCopyRules(relpath));

                logProgress("instrumenting " + src, BuildMessageEvent.LEVEL_VERBOSE);
                instrumenter.instrumentCopy(src, src, dest);
            } else if (isEnabled()) {
                logProgress("copying " + src, BuildMessageEvent.LEVEL_VERBOSE);
                FileUtil.copyFile(src, dest);
            } else {
                // With copying disabled, the non-instrumented file is removed so javac does not
                // compile it. The COPY marker is still recorded below.
                dest.delete();
            }
            // The marker is stored in memory only; instrumentSources saves the mapping after all
            // roots are walked.
            sourceMapping.setMarker(dest, (char) m);
        }
    }

    /**
     * Stop currently running build. Has no effect if the build is not running.
     */
    public synchronized void stopBuild() {
        // Only the javac task is told to stop; instrumenting or copying in progress is not
        // interrupted by this method.
        if (building) {
            javacTask.stop();
            building = false;
        }
    }

    public void setForkJavac(boolean forkJavac) {
        this.forkJavac = forkJavac;
    }

    public void setMaxMemory(int mb) {
        this.maxMemory = mb;
    }

    public void setJdk14(boolean doJdk14) {
        this.jdk14 = doJdk14;
    }

    public void setJdk15(boolean doJdk15) {
        this.jdk15 = doJdk15;
    }

    public void setRecompile(boolean d) {
        recompile = d;
    }

    public void setDebugInfo(boolean debugInfo) {
        this.debugInfo = debugInfo;
    }

    public void setCleanSrcBase(boolean cleanSrcBase) {
        this.cleanSrcBase = cleanSrcBase;
    }

    public void setIncludes(String incl) {
        includes = incl;
    }

    public void setExcludes(String excl) {
        excludes = excl;
    }

    public void setCopyIncludes(String excl) {
        copyIncludes = excl;
    }

    public void setCopyExcludes(String excl) {
        copyExcludes = excl;
    }

    
    public void setFlags(int init, int extra) {
        initFlags = init;
        extraFlags = extra;
    }

    public void setContextFilter(ContextRegistry contextFilter) {
        this.contextFilter = contextFilter;
    }

    public void setExtraFlags(int f) {
        // Always sets the initial flags to 1; for example, setExtraFlags(8) gives setLimits(1, 8).
        setFlags(1, f);
    }


    private boolean matchesCopyRules(String testPath) {
        // A null or empty include string disables condition recording without parsing either list.
        // A null copyExcludes parses to an empty list, which excludes nothing.
        if (copyIncludes == null || copyIncludes.length() == 0) {
            return false;
        }
        if (copyIncludeList == null) {
            copyIncludeList = parseList(copyIncludes);
            copyExcludeList = parseList(copyExcludes);
        }
        return matchesAny(testPath, copyIncludeList) && !matchesAny(testPath, copyExcludeList);
    }

    private boolean isInstrumentable(String testPath) {
        // Strips a leading separator so that relative patterns can match. For example, "/a/B.java"
        // is tested as "a/B.java" where the separator is "/".
        if (testPath.startsWith(File.separator)) {
            testPath = testPath.substring(File.separator.length());
        }
        if (includeList == null) {
            includeList = parseList(includes);
            // With no include patterns, every .java file is instrumentable; with no excludes,
            // nothing is excluded.
            if (includeList.size() == 0) {
                includeList.add("**/*.java");
            }
            excludeList = parseList(excludes);
        }
        return matchesAny(testPath, includeList) && !matchesAny(testPath, excludeList);
    }

    private static List parseList(String input) {
        List list = new LinkedList();
        if (input != null) {
            StringTokenizer tok = new StringTokenizer(input, ",");
            while (tok.hasMoreTokens()) {
                list.add(tok.nextToken().trim());
            }
        }
        return list;
    }

    /**
     * Returns true on the first matching pattern and false for an empty list.
     */
    private static boolean matchesAny(String s, List fileExcludeList) {
        for (int i = 0; i < fileExcludeList.size(); i++) {
            String pat = (String) fileExcludeList.get(i);
            boolean matched = PatternMatcher.match(pat, s);
            if (matched) return true;
        }
        return false;
    }

    private boolean moveClassFiles() {
        try {
            logMessage("Moving classes to destination locations");
            // Uses the same temp directory that was compiled for each root. The first IOException
            // stops the copying and reports the failure.
            for (int i = 0; i < sourceRoots.length; i++) {
                SourceRootInfo info = sourceRoots[i];
                File src = info.getSrc();

                File tmp = sourceMapping.mapToTempDir(src);

                File dest = info.getDest();
                copyClassFiles(tmp, dest);
            }
            return true;
        } catch (IOException ioe) {
            fireMessage(new BuildMessageEvent(this, "IO Exception moving class files",
                    BuildMessageEvent.LEVEL_ERROR, ioe));
            return false;
        }
    }

    private void copyClassFiles(File src, File dest) throws IOException {
        // Recurses through subdirectories, creating each destination directory as it goes, and
        // copies only .class files.
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("Couldn't create destination path " + dest);
        }
        final String[] names = src.list();
        for (int i = 0; i < names.length; i++) {
            String s = names[i];
            File srcfile = new File(src, s);
            File destfile = new File(dest, s);
            if (srcfile.isDirectory()) {
                copyClassFiles(srcfile, destfile);
            } else if (s.endsWith(".class")) {
                fireMessage(new BuildMessageEvent(this,
                        "copying " + srcfile + " -> " + destfile,
                        BuildMessageEvent.LEVEL_VERBOSE));
                FileUtil.copyFile(srcfile, destfile);
            }
        }
    }

    /**
     * Sends the text both as a message event and as a raw output line.
     */
    private void logMessage(String msg) {
        fireMessage(new BuildMessageEvent(this, msg));
        fireOutput(msg);
    }

    private void logProgress(String msg, int level) {
        fireMessage(new BuildMessageEvent(this, msg, level));
        fireOutput(msg);
    }


    //// listeners


    private void fireMessage(BuildMessageEvent event) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((BuildListener) i.next()).messageReceived(event);
        }
    }

    private void fireOutput(String line) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((BuildListener) i.next()).outputReceived(line);
        }

    }

    /**
     * Despite its name, this calls buildStarted on each listener, in the order they were added.
     */
    private void fireStatus(BuildMessageEvent arg) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((BuildListener) i.next()).buildStarted(arg);
        }
    }

    /**
     * Reports the end of a run through buildFinished, in the order the listeners were added.
     */
    private void fireEvent(BuildMessageEvent arg) {
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((BuildListener) i.next()).buildFinished(arg);
        }
    }

    /**
     * @return true if files that are not instrumented are copied; if false, they are deleted from the instrumented tree.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return File for instrumentation base location
     */
    public File getInstrumentBaseDir() {
        return new File(instrumentBase);
    }

    public String getInstrumentBase() {
        return instrumentBase;
    }

    /**
     * @return the output dir
     */
    public File getOutputDir() {
        // Returns the Ant project's base directory, not any root's destination.
        return antProject.getBaseDir();
    }

    /**
     * Holds fields to describe a single source root.
     */
    public static class SourceRootInfo {
        private final File src;
        private final File dest;
        private final String[] excludes;

        /**
         * The exclude patterns are handed to SourceTreeWalker and matched against paths relative
         * to src.
         */
        public SourceRootInfo(File src, File dest, String[] excludes) {
            this.src = src;
            this.dest = dest;
            this.excludes = excludes;
        }

        public SourceRootInfo(File src, File dest) {
            this.src = src;
            this.dest = dest;
            this.excludes = null;
        }

        /**
         * @return the source root.
         */
        public File getSrc() {
            return src;
        }

        /**
         * @return the destination root for the output classes.
         */
        public File getDest() {
            return dest;
        }

        public String[] getExcludes() {
            return excludes;
        }

        public String toString() {
            // For example, excludes {"x"} give "SourceRootInfo[src=s, dest=d, excludes=[x, ]]".
            StringBuffer sb = new StringBuffer();
            sb.append("SourceRootInfo[src=").append(src.getPath());
            sb.append(", dest=").append(dest.getPath());
            if (excludes != null) {
                sb.append(", excludes=[");
                for (int i = 0; i < excludes.length; i++) {
                    sb.append(excludes[i]).append(", ");

                }
                sb.append("]");
            }
            sb.append("]");
            return sb.toString();
        }
    }
}
