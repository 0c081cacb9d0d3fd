/*
 * Runs an instrumenting build: each source root's .java files are instrumented or copied into a
 * mirrored tree under the instrumented base, that tree is compiled with the javac task from the
 * loaded build file, and the resulting .class files are copied to each root's destination. The
 * constructor loads the build file and the instrumented tree state, and setters and
 * setSourceRoots/setSourceRootInfos must be called before build(). build() runs initialise,
 * instrument, the compile and moveClasses strictly in that order, and stops at the first step that
 * fails. Progress and errors reach the registered BuildListeners as BuildMessageEvents and plain progress
 * strings. The building flag makes a second build() return false until reset() is called.
 */
package com.evbevex.clover.builder;

import antlr.RecognitionException;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.SourceInstrumenter;
import com.evbevex.clover.ant.AntProject;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.util.CoverageFileUtil;
import com.evbevex.clover.util.PathUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.selectors.SelectorUtils;

/**
 * The core coverage data builder implementation.
 *
 */
public class CoverageBuilder {

  /**
   * Shared by all instances.
   */
  private static final Logger logger = Logger.getDefaultLogger();

  /**
   * Created in the constructor from the loaded build file; every javac option set in initialise()
   * lands on this one object.
   */
  private Javac javacTask = null;
  private String projectRoot;

  // javac parameters
  private boolean fork = true;
  private int maxMemory = 0;
  private boolean targetJava14 = true;
  private boolean targetJava15 = false;
  private boolean debug = true;
  private boolean verbose = false;
  private boolean cleanInstrumented = false;
  // the include and exclude globs for source files
  private String includes;
  /**
   * Comma-separated patterns; shouldInstrument() parses them, together with includes, only on its
   * first call.
   */
  private String excludes;

  private String tempDir;
  private String reportName;
  private SourceInstrumenter instrumenter;
  private Project antProject;
  private String instrumentedBase;
  /**
   * Both offsets are passed to the instrumenter's setLimits for each instrumented file; set them
   * through setPosition or setLevel.
   */
  private int columnOffset = 0;
  private int lineOffset = 0;
  /**
   * Maps each source root to its mirror under the instrumented base and records an 'i'
   * (instrumented) or 'c' (copied) flag per output file; it is saved after the compile list is
   * built and again after instrumenting.
   */
  private final SourceDirMapping instrumentedTree;
  private String coverageFile;
  private List sourceFiles;
  private List classFiles;
  /**
   * Null until the first shouldInstrument() call fills both pattern lists.
   */
  private List includePatterns;
  private List excludePatterns;
  private String classpath;
  private ContextRegistry context;
  private boolean copyUnchanged = true;
  /**
   * Must be set before build(); initialise, instrument and moveClasses all walk this array in the
   * same order.
   */
  private SourceRootInfo[] sourceRoots;
  /**
   * Passed to every SourceScanner; it stays null when no exclude list was ever given.
   */
  private File[] excludedFiles;

  private final List/*<BuildListener>*/ listeners = new LinkedList();

  // src paths already added to the javac task, which keeps them across builds.
  private final List/*<String>*/ javacSrcPaths = new LinkedList();

  // set while a build is running; cleared by reset().
  private boolean building = false;

  /**
   * The listener is registered before the build file is loaded, so it also receives events raised
   * during loading. Throws BuildException when the javac task cannot be created; with isFullClean, existing
   * coverage files are deleted only after everything else has been set up.
   */
  public CoverageBuilder(BuildListener listener,
                         String instrumentedBase,
                         String coverageFile,
                         File buildFile,
                         boolean isFullClean)
      throws IOException, BuildException {
    antProject = new Project();
    addListener(listener);
    this.instrumentedBase = instrumentedBase;
    this.coverageFile = coverageFile;
    instrumentedTree = new SourceDirMapping(new File(instrumentedBase));
    instrumentedTree.load();

    antProject.init();
    antProject.setBaseDir(buildFile);
    this.javacTask = (Javac) antProject.createTask("javac");
    if (javacTask == null) {
      throw new BuildException("Unable to create javac task");
    }

    if (isFullClean) {
      cleanCoverageData();
    }
  }


  /**
   * Duplicates are ignored, so a listener is never notified twice; each new listener is also
   * wrapped in an AntEventAdapter and attached to the project.
   */
  public void addListener(BuildListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
      antProject.addBuildListener(new AntProject.Listener(new AntEventAdapter(this, listener)));
    }
  }


  /**
   * The true flag is passed unchanged to CoverageFileUtil.deleteCoverageFiles.
   */
  private void cleanCoverageData() {
    logProgress("Deleting existing coverage data");
    CoverageFileUtil.deleteCoverageFiles(coverageFile, true);
  }


  /**
   * Set the source directories to compile.
   *
   * @param srcDirs     the list of source roots
   * @param excludeList the list of files to exclude, if specified
   * @param destDirs    the list of destination roots, or null to use the
   *                    corresponding source root
   * @param classpath   the classpath used to compile the sources
   */
  public void setSourceRoots(File[] srcDirs,
                             File[] excludeList,
                             File[] destDirs,
                             String classpath) throws Exception {
    // The arrays are matched by index, so a non-null destDirs needs at least as many entries as srcDirs.
    SourceRootInfo[] roots = new SourceRootInfo[srcDirs.length];
    for (int i = 0; i < srcDirs.length; i++) {
      File src = srcDirs[i];
      File dest = destDirs == null ? null : destDirs[i];
      // A null entry makes the classes land back in the source root itself.
      if (dest == null) {
        dest = src;
      }
      roots[i] = new SourceRootInfo(src, dest);
    }
    setSourceRootInfos(roots, excludeList, classpath);
  }


  public void setSourceRootInfos(SourceRootInfo[] srcInfos,
                                 File[] excludeList,
                                 String classpath) throws Exception {
    // The roots array is kept as given, but the exclude list is copied, so later changes to the
    // caller's array have no effect; a null list leaves any earlier exclusions in place.
    this.sourceRoots = srcInfos;
    this.classpath = classpath;
    if (excludeList != null) {
      this.excludedFiles = new File[excludeList.length];
      System.arraycopy(excludeList, 0, excludedFiles, 0, excludeList.length);
    }
  }


  /**
   * These two setters write straight to the javac task, unlike setDebug, whose value initialise()
   * applies when build() starts.
   */
  public void setDebugOn(boolean on) {
    javacTask.setDebugLevel(on ? "lines,vars,source" : "none");
  }

  public void setShowWarnings(boolean on) {
    javacTask.setNowarn(!on);
  }

  /**
   * Set up the build tool
   *
   * @return true if successfully initialised
   */
  private boolean initialise() {
    // Returns false, after logging the cause, when the instrumenter cannot be bound to the
    // coverage file or the compile list cannot be built; build() then stops before any file is
    // touched.
    fireMessageLogged(new BuildMessageEvent(this, "Initialising build system"));

    // optionally wipe the instrumented source tree
    if (cleanInstrumented) {
      logProgress("Deleting instrumented src base");
      PathUtil.delete(new File(instrumentedBase));
    }

    instrumenter = new SourceInstrumenter();
    try {
      // Any CloverException here ends initialisation before the javac options are set.
      instrumenter.useInstrumentedDir(coverageFile, new File(instrumentedBase));
    }
    catch (CloverException e) {
      fireMessageLogged(
          new BuildMessageEvent(this,
              "Failed to initialise Clover: " + e.getMessage(),
              0, e)
      );
      return false;
    }

    // The 1.5 target wins when both flags are set. instrumentFile later resets keepSource and
    // lineMode from the two flags for every file it instruments.
    if (targetJava15) {
      javacTask.setSource("1.5");
      instrumenter.setKeepSource(true);
      instrumenter.setLineMode(true);

    } else if (targetJava14) {
      javacTask.setSource("1.4");
      instrumenter.setKeepSource(true);
    }

    // extra javac stuff
    javacTask.setFork(fork);
    // The memory limit is only applied to a forked compiler; for example, maxMemory 256 becomes
    // "256m", and 0 means no limit is set.
    if (fork && maxMemory > 0) {
      javacTask.setMemoryMaximumSize(maxMemory + "m");
    }
    if (verbose) {
      javacTask.setVerbose(true);
      javacTask.setListfiles(true);
    }

    javacTask.setDebug(debug);

    // classpath
    javacTask.setClasspath(new Path(antProject, classpath));

    // javac parameters
    javacTask.setIncludes("**/*.java");

    logProgress("Building compile list");
    try {
      // The compiler is pointed at each root's instrumented mirror, never at the original sources.
      for (int i = 0; i < sourceRoots.length; i++) {
        SourceRootInfo srcInfo = sourceRoots[i];
        String srcPath = instrumentedTree.mapToTempDir(srcInfo.getSrcDir()).getAbsolutePath();
        if (!javacSrcPaths.contains(srcPath)) {
          javacSrcPaths.add(srcPath);
          javacTask.createSrc().setPath(srcPath);
        }
      }

      instrumentedTree.save();
    } catch (Exception e) {
      fireMessageLogged(
          new BuildMessageEvent(this,
              "Failed to initialise Clover: " + e.getMessage(),
              0, e)
      );
      return false;
    }

    // A null context leaves the instrumenter's own context unchanged.
    if (this.context != null)
      instrumenter.setContext(context);

    return true;
  }

  /**
   * Performs the instrumenting compile and prepares the coverage registry.
   *
   * @return true if the build was successful
   */
  public boolean build(final OutputStream errStream) {
    // prevent concurrent builds
    synchronized (this) {
      // The check and the set share one lock, so only one caller can start a build. Nothing in
      // build() clears the flag again; reset() must be called before the next build can run.
      if (building) {
        return false;
      } else {
        building = true;
      }
    }

    // Both output and error lines go to errStream; the finally block stops the line output on
    // every path, including early returns.
    OutputCapture errOutput = createLineOutput(errStream);
    try {
      fireBuildStarted(new BuildMessageEvent(this, "Build Started", 2));

      if (!initialise()) {
        fireBuildFinished(new BuildMessageEvent(this, "Failed to initialise Clover; see the error output for details.", 0));
        return false;
      }

      if (!instrument()) {
        fireBuildFinished(new BuildMessageEvent(this, "Instrumentation failed; see the error output for details.", 0));
        return false;
      }

      logProgress("Compiling sources");
      try {
        // Only a RuntimeException from the compile is caught here and reported as a compile
        // failure; the outer catch handles any other RuntimeException.
        javacTask.execute();
      } catch (RuntimeException re) {
        fireBuildFinished(new BuildMessageEvent(this, "Compile failed; see the error output for details.", 0, re));
        return false;
      }

      if (!moveClasses()) {
        fireBuildFinished(new BuildMessageEvent(this, "Failed moving classes to destination locations; see the error output for details.", 0));
        return false;
      }

      fireMessageLogged(new BuildMessageEvent(this, "All done."));

      fireBuildFinished(new BuildMessageEvent(this, "Build Successful", 2));
      return true;
    } catch (RuntimeException e) {
      fireMessageLogged(new BuildMessageEvent(this, "Error.", 0, e));
      fireBuildFinished(new BuildMessageEvent(this, "Build Failed.", 0, e));
      return false;
    } finally {
      errOutput.release();
    }
  }


  /**
   * Both listener methods print to the same PrintStream, so output lines and error lines are
   * interleaved on errStream in the order they arrive.
   */
  private OutputCapture createLineOutput(final OutputStream errStream) {
    final PrintStream out = new PrintStream(errStream);
    OutputCapture.LineListener listener = new OutputCapture.LineListener() {
      public void outputLine(String line) {
        out.println(line);
      }

      public void errorLine(String line) {
        out.println(line);
      }
    };
    return new OutputCapture(listener);
  }


  /**
   * Returns false, after logging, on a CloverException or IOException; instrumentedTree.save() and
   * instrumenter.finish() only run when every root was scanned without error.
   */
  private boolean instrument() {
    // Method-static so it can be accessed from within the inner class
    // defined below.
    final String[] currentSource = new String[1];
    // A one-slot array, so the anonymous visitor can record the file being worked on and the catch
    // block below can name it in the error message.
    currentSource[0] = null;

    try {
      logProgress("Instrumenting source files");

      for (int i = 0; i < sourceRoots.length; i++) {
        final SourceRootInfo srcInfo = sourceRoots[i];
        final File srcRoot = srcInfo.getSrcDir();
        fireMessageLogged(new BuildMessageEvent(this, "Processing src root " + srcRoot, 3));

        final File destRoot = instrumentedTree.mapToTempDir(srcRoot);

        SourceTreeWalker scanner = new SourceTreeWalker(srcRoot, destRoot, excludedFiles, srcInfo.getExcludes());
        scanner.walk(new SourceTreeWalker.Visitor() {
          // Non-.java paths and paths that do not name a regular file in the source root are
          // skipped silently.
          private void instrumentSource(String path) throws IOException, CloverException {
            if (!path.endsWith(".java")) {
              return;
            }
            String fixedName = PathUtil.normalizePath(path);
            File inSrcFile = new File(srcRoot, fixedName);
            if (!inSrcFile.isFile()) {
              return;
            }
            File outSrcFile = new File(destRoot, fixedName);
            // Set just before instrumenting, so a failure reports this file; if nothing has been
            // recorded yet, the message shows "??".
            currentSource[0] = inSrcFile.getAbsolutePath();
            instrumentFile(inSrcFile, outSrcFile);
          }

          public void visitMatched(String path) throws CloverException, IOException {
            instrumentSource(path);
          }

          public void visitNew(String path) throws CloverException, IOException {
            instrumentSource(path);
          }

          // Only instrumented .java files and whole directories are deleted when their source has
          // gone; any other file stays in the instrumented tree.
          public void visitStale(String path) {
            // remove the instrumented file. If dir, clean it
            File input = new File(destRoot, path);
            if (input.isFile() && path.endsWith(".java")) {
              PathUtil.delete(input);
            } else if (input.isDirectory()) {
              PathUtil.delete(input);
            }
          }
        });
      }

      instrumentedTree.save();

      // finish() returns the count shown in the progress message.
      int count = instrumenter.finish();
      logProgress("Instrumented " + count + " source files.");

      return true;
    } catch (CloverException e) {
      String msg = "Error parsing source: " +
          (currentSource[0] != null ? currentSource[0] : "??") +
          ": " + e.getMessage();
      BuildMessageEvent beErr = new BuildMessageEvent(this, msg, 0, e);
      beErr.setSourceFile(currentSource[0]);
      Throwable cause = e.getNestedException();
      // When the nested cause is a RecognitionException, its line and column become the event's line and column,
      // next to the source file path.
      if (cause instanceof RecognitionException) {
        RecognitionException recogEx = (RecognitionException) cause;
        beErr.setLineNumber(recogEx.getLine());
        beErr.setColumn(recogEx.getColumn());
      }

      fireMessageLogged(beErr);
      return false;
    }
    catch (IOException e) {
      fireMessageLogged(new BuildMessageEvent(this, "IO Exception instrumenting source files", 0, e));
      return false;
    }
  }


  /**
   * Process an individual file
   */
  private void instrumentFile(File inSrcFile, File outSrcFile) throws CloverException, IOException {
    // Include and exclude patterns are matched against this normalized path, not against the path
    // relative to the source root.
    String filePath = PathUtil.getNormalizedPath(inSrcFile);

    if (inSrcFile.exists()) {
      // decide what to do based on whether this needs instrumenting or copying
      boolean instrument = shouldInstrument(filePath);
      // The flag records how the output was produced, so switching a file between instrumented and
      // copied forces it to be redone.
      char newFlag = instrument ? 'i' : 'c';

      // see if we should recopy/instrument
      boolean compileRequired =
          !(outSrcFile.exists() &&
              outSrcFile.lastModified() >= inSrcFile.lastModified() &&
              newFlag == instrumentedTree.getMarker(outSrcFile));

      if (compileRequired) {
        // check for parent directory (should never be null)
        File outParent = outSrcFile.getParentFile();
        // A missing parent directory is created; if that fails, an IOException ends
        // instrumentation for the whole build.
        boolean dirsOK = (outParent != null) && (outParent.exists() || outParent.mkdirs());
        if (dirsOK) {

          // instrument or copy file, depending on type
          if (instrument) {
            // Normal instrumenting
            instrumenter.setKeepSource(targetJava14);
            instrumenter.setLineMode(targetJava15);
            instrumenter.setLimits(lineOffset, columnOffset);
            logProgressLevel("instrumenting " + inSrcFile, 3);
            instrumenter.instrumentSourceTo(inSrcFile, inSrcFile, outSrcFile);
          } else if (isCopyUnchanged()) {
            logProgressLevel("copying " + inSrcFile, 3);
            PathUtil.copyFile(inSrcFile, outSrcFile);
          } else {
            // Just delete the class files, so they will be copied later.
            // Should handle the case where we're going from instrumented to copied classes.
            deleteClassFiles(outSrcFile);
          }

          // update the instrumented tree's flags
          instrumentedTree.setMarker(outSrcFile, newFlag);
        } else {
          // fail the build
          throw new IOException("unable to create file " + outSrcFile);
        }
      }
    }
  }


  /**
   * Delete the class files associated with the designated '.java' file.
   */
  private void deleteClassFiles(File outSrcFile) {
    // The .java file is removed first, then its compiled classes in the same directory; for
    // Foo.java that means Foo.class plus names such as Foo$1.class or Foo$Inner.class, but not
    // FooBar.class.
    outSrcFile.delete();
    File dir = outSrcFile.getParentFile();
    if (dir == null) {
      return;
    }
    String outName = outSrcFile.getName();
    int nameDot = outName.lastIndexOf('.');
    String shortName = nameDot == -1 ? outName : outName.substring(0, nameDot);
    final String classFileName = shortName + ".class";
    final String innerPrefix = shortName + "$";
    File[] classesToDelete = dir.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.equals(classFileName) ||
            name.endsWith(".class") && name.startsWith(innerPrefix);
      }
    });
    for (int i = 0; i < classesToDelete.length; i++) {
      classesToDelete[i].delete();
    }
  }


  /**
   * Close the build in an orderly fashion
   */
  public synchronized void reset() {
    // Clears the flag only while a build is marked as running, so build() can run again. Ant's
    // javac has nothing to stop or reset between runs: each execute() resets its file lists.
    if (building) {
      building = false;
    }
  }


  public void setFork(boolean fork) {
    this.fork = fork;
  }

  public void setMaxMemory(int maxMemory) {
    this.maxMemory = maxMemory;
  }

  public void setTargetJava14(boolean targetJava14) {
    this.targetJava14 = targetJava14;
  }

  public void setTargetJava15(boolean targetJava15) {
    this.targetJava15 = targetJava15;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  public void setCleanInstrumented(boolean cleanInstrumented) {
    this.cleanInstrumented = cleanInstrumented;
  }

  public void setIncludes(String includes) {
    this.includes = includes;
  }

  public void setExcludes(String excludes) {
    this.excludes = excludes;
  }

  /**
   * Sets the line and column offset for each instrumented file.
   *
   * @param line The line number to start from
   * @param col  The column number to start from
   */
  public void setPosition(int line, int col) {
    lineOffset = line;
    columnOffset = col;
  }

  public void setContext(ContextRegistry ctx) {
    this.context = ctx;
  }

  /**
   * Sets a line offset of 1 and uses level as the column offset.
   */
  public void setLevel(int level) {
    setPosition(1, level);
  }

  private boolean shouldInstrument(String path) {
    // A leading separator is stripped so patterns match relative paths; for example,
    // "/src/a/B.java" is tested as "src/a/B.java".
    if (path.startsWith(File.separator)) {
      path = path.substring(File.separator.length());
    }

    // The patterns are parsed only once, so calls to setIncludes or setExcludes after the first
    // file has been checked have no effect.
    if (includePatterns == null) {
      includePatterns = parseList(includes);
      // No include patterns at all means every .java file is a candidate.
      if (includePatterns.size() == 0) {
        includePatterns.add("**/*.java");
      }

      excludePatterns = parseList(excludes);
    }

    // A file is instrumented only if an include pattern matches and no exclude pattern does.
    return matchesAny(path, includePatterns) && !matchesAny(path, excludePatterns);
  }


  /**
   * A null string gives an empty list. StringTokenizer skips empty tokens, so "a,,b " yields "a"
   * and "b", each trimmed.
   */
  private static List parseList(String patterns) {
    List patternList = new LinkedList();
    if (patterns != null) {
      StringTokenizer strtok = new StringTokenizer(patterns, ",");
      while (strtok.hasMoreTokens()) {
        patternList.add(strtok.nextToken().trim());
      }
    }
    return patternList;
  }


  /**
   * Stops at the first pattern for which SelectorUtils.matchPath(pattern, path) is true; an empty list never matches.
   */
  private static boolean matchesAny(String path, List patterns) {
    for (int i = 0; i < patterns.size(); i++) {
      if (SelectorUtils.matchPath((String) patterns.get(i), path)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Each root's classes are copied from its instrumented mirror into its own destination, in the
   * same order as sourceRoots; the first IOException stops the copying and is logged.
   */
  private boolean moveClasses() {
    try {
      // copy compiled classes from the instrumented tree into each destination dir.
      logProgress("Moving classes to destination locations");

      for (int i = 0; i < sourceRoots.length; i++) {
        SourceRootInfo srcInfo = sourceRoots[i];
        File srcRoot = srcInfo.getSrcDir();
        File iBase = instrumentedTree.mapToTempDir(srcRoot);
        copyClassFiles(iBase, srcInfo.getDestDir());
      }
      return true;
    } catch (IOException e) {
      fireMessageLogged(new BuildMessageEvent(this, "IO Exception moving class files", 0, e));
      return false;
    }
  }

  /**
   * Copies the class files from the instrumented base to the destination dir,
   * recursing into subdirectories.
   */
  private void copyClassFiles(File iBase, File destRoot) throws IOException {
    // create destination path
    if (!destRoot.exists() && !destRoot.mkdirs()) {
      throw new IOException("Couldn't create destination path " + destRoot);
    }

    // Directories are mirrored recursively, and each level is created even when it holds no class
    // files; only files ending in .class are copied.
    String[] curClassFiles = iBase.list();
    for (int i = 0; i < curClassFiles.length; i++) {
      String fName = curClassFiles[i];
      File srcFile = new File(iBase, fName);
      File destFile = new File(destRoot, fName);
      if (srcFile.isDirectory()) {
        copyClassFiles(srcFile, destFile);
      } else {
        if (fName.endsWith(".class")) {
          //--- Write out the file ---
          fireMessageLogged(
              new BuildMessageEvent(this,
                  "copying " + srcFile + " -> " + destFile,
                  3));
          PathUtil.copyFile(srcFile, destFile);
        }
      }
    }
  }

  /**
   * Each message is sent twice: as a BuildMessageEvent to eventMessage and as a plain string to
   * progressMessage.
   */
  private void logProgress(String msg) {
    fireMessageLogged(new BuildMessageEvent(this, msg));
    fireMessage(msg);
  }

  private void logProgressLevel(String msg, int level) {
    fireMessageLogged(new BuildMessageEvent(this, msg, level));
    fireMessage(msg);
  }

  /**
   * Listeners are notified in the order they were added.
   */
  private void fireMessageLogged(BuildMessageEvent event) {
    for (Iterator each = listeners.iterator(); each.hasNext();) {
      BuildListener listener = (BuildListener) each.next();
      listener.messageReceived(event);
    }
  }

  private void fireMessage(String progress) {
    for (Iterator each = listeners.iterator(); each.hasNext();) {
      BuildListener listener = (BuildListener) each.next();
      listener.outputReceived(progress);
    }
  }

  private void fireBuildStarted(BuildMessageEvent event) {
    for (Iterator each = listeners.iterator(); each.hasNext();) {
      BuildListener listener = (BuildListener) each.next();
      listener.buildStarted(event);
    }
  }

  private void fireBuildFinished(BuildMessageEvent event) {
    for (Iterator each = listeners.iterator(); each.hasNext();) {
      BuildListener listener = (BuildListener) each.next();
      listener.buildFinished(event);
    }
  }


  public boolean isCopyUnchanged() {
    return copyUnchanged;
  }


  public void setCopyUnchanged(boolean copyUnchanged) {
    this.copyUnchanged = copyUnchanged;
  }


  /**
   * A new File is built on every call from the stored path.
   */
  public File getInstrumentedDir() {
    return new File(instrumentedBase);
  }


  public String getInstrumentedPath() {
    return instrumentedBase;
  }


  public File getOutputDir() {
    return antProject.getBaseDir();
  }


  /**
   * Pairs a source root with the directory its compiled classes are copied to, plus optional
   * per-root exclude patterns that are handed to SourceScanner.
   */
  public static class SourceRootInfo {
    private final File src;
    private final File dest;
    private final String[] excludes;

    public SourceRootInfo(File src, File dest, String[] excludes) {
      this.src = src;
      this.dest = dest;
      this.excludes = excludes;
    }

    public SourceRootInfo(File src, File dest) {
      this.src = src;
      this.dest = dest;
      // The two-argument form leaves excludes null, so only the builder-wide excluded files apply
      // to this root.
      this.excludes = null;
    }

    public File getSrcDir() {
      return src;
    }

    public File getDestDir() {
      return dest;
    }

    public String[] getExcludes() {
      return excludes;
    }

    /**
     * Each exclude is followed by ", ", so excludes {"x"} give "SourceRootInfo[src=a, dest=b,
     * excludes=[x, ]]".
     */
    public String toString() {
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
