/*
 * Copies Java source files into an output directory, passing each through FileInstrumenter, which
 * writes the instrumented copy and registers the file in a coverage database. createTempDirs or
 * useOutputDir must run first, because they set outputDir and open both the database and the
 * instrumenter. The record and threshold setters fill the shared InstrumentOptions; setEncoding
 * must come before setup to reach the database, and setContext must come after it, because setup
 * loads the context from the database file. instrumentSources then maps files into outputDir,
 * restoreSources re-instruments plain copies, getInstrumentedCount saves the database, and cleanUp
 * deletes tempDir unless it is kept.
 */
package com.evbevex.clover;

import cloverantlr.C;
import cloverantlr.e;

import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.instr.FileInstrumenter;
import dalmetra.CoverageDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

/**
 * Preprocesses source files by adding coverage hooks.
 */
public class SourceInstrumenter {

  /**
   * tempDir is the tree that cleanUp deletes; outputDir receives the sources and is a subdirectory
   * of tempDir after createTempDirs, or the same directory after useOutputDir.
   */
  private File tempDir;
  private File outputDir;
  private boolean keepTempDir;

  private String[] srcDirs;
  /**
   * Maps each plainly copied output file to its source; it is filled only when instrumentSources
   * runs without instrumenting, and stays null until instrumentSources is first called.
   */
  private Map originalFiles;

  private InstrumentOptions instrumentOptions = new InstrumentOptions();
  private Logger logger = Logger.getInstance();

  private FileInstrumenter instrumentor;
  private CoverageDatabase coverageWriter;
  private String encoding;

  /**
   * Counts successful instrument calls since the last instrumentSources call reset it.
   */
  private int fileCount;

  public SourceInstrumenter() {
    // Routes runtime log output through this instance's logger.
    CloverRuntime.setLogger(logger);
  }

  /**
   * set whether the methods/statements/conditionals measures should gather coverage information or not.
   */
  public void setRecordMethods(boolean recordMethods) {
    instrumentOptions.recordMethods = recordMethods;
  }

  public void setRecordStatements(boolean recordStatements) {
    instrumentOptions.recordStatements = recordStatements;
  }

  public void setRecordConditions(boolean recordConditions) {
    instrumentOptions.recordConditions = recordConditions;
  }

  public void createTempDirs(String dbLocation, String tempDirPrefix) throws CloverException {
    try {
      // An empty prefix uses the system default temp location; otherwise the prefix directory is
      // created when absent.
      if (tempDirPrefix.length() > 0) {
        File javaTmpRoot = new File(tempDirPrefix);
        if (!javaTmpRoot.isDirectory() && !javaTmpRoot.mkdirs()) {
          throw new CloverException("Failed to create temp directory '" + javaTmpRoot + "'");
        }
        tempDir = File.createTempFile("clover", null, javaTmpRoot);
      } else {
        tempDir = File.createTempFile("clover", null);
      }
      // createTempFile reserves a unique name as a plain file; deleting it and creating a
      // directory of that name gives a unique directory, and outputDir is made the same way below.
      tempDir.delete();

      // mkdirs returns false when the directory already exists, so the isDirectory check accepts
      // that case.
      if (!tempDir.mkdirs() && !tempDir.isDirectory()) {
        throw new CloverException("Failed to create temp directory");
      }

      outputDir = File.createTempFile("src", null, tempDir);
      outputDir.delete();
      if (!outputDir.mkdir()) {
        throw new CloverException("Failed to create temp directory");
      }
    }
    catch (IOException e) {
      throw new CloverException(
          "Failed to create temp directory");

    }

    // The database is opened only after both directories exist; any failure above skips it.
    instrumentFile(dbLocation);
  }

  public void useOutputDir(String dbLocation, File outputDir) throws CloverException {
    // outputDir itself becomes tempDir, so cleanUp deletes only it, not its parent, unless
    // keepTempDir is set.
    tempDir = outputDir;
    this.outputDir = outputDir;

    instrumentFile(dbLocation);
  }

  private void instrumentFile(String dbLocation) throws CloverException {

    // When the directory is kept, its location is logged at info level so it can be found
    // afterwards.
    String msg = "Writing instrumented source to '" + outputDir + "'";
    if (keepTempDir) {
      logger.info(msg);
    } else {
      logger.debug(msg);
    }

    try {
      coverageWriter =
          (CoverageDatabase) CoverageDataFactory.openForUpdate(dbLocation);
      // The encoding is applied to the database only here, so a later setEncoding reaches file
      // reading and writing but not the database.
      coverageWriter.setEncoding(encoding);
      
      // The registry loaded from the database file replaces any context set earlier through
      // setContext.
      ContextRegistry ctxreg = ContextRegistry.fromFile(new File(dbLocation));
      instrumentOptions.setContextRegistry(ctxreg);

    } catch (IOException e) {
      throw new CloverException(e);
    }
    // The instrumenter exists only after setup, so instrumenting before createTempDirs or
    // useOutputDir throws NullPointerException.
    instrumentor = new FileInstrumenter(coverageWriter);
  }

  public File getOutputDir() {
    return outputDir;
  }

  public void setKeepTempDir(boolean keepTempDir) {
    this.keepTempDir = keepTempDir;
  }

  public void setThresholds(int count, int size) {
    instrumentOptions.thresholdCount = count;
    instrumentOptions.thresholdValue = size;
  }

  public void setThresholdFlag(boolean usingThreshold, int thresholdValue) {
    // A true flag maps to count 1 and false to count 0, with thresholdValue passed through.
    setThresholds(usingThreshold ? 1 : 0, thresholdValue);
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setContext(ContextRegistry contextRegistry) {
    instrumentOptions.setContextRegistry(contextRegistry);
  }

  /**
   * Copies srcFiles into the output dir, instrumenting them if instr is set.
   *
   * Each entry of srcFiles is replaced by its copy.
   */

  public void instrumentSources(String[] srcDirs, File[] srcFiles, boolean instr) throws CloverException {
    // The caller's array is sorted in place, longest first, so that relativeSourcePath matches the
    // innermost root when roots nest: with src and src/gen, a file under src/gen is made relative
    // to src/gen.
    this.srcDirs = srcDirs;
    // sort longest to shortest
    Arrays.sort(this.srcDirs, new Comparator() {
      public int compare(Object o1, Object o2) {
        String s1 = (String) o1;
        String s2 = (String) o2;
        return s2.length() - s1.length();
      }
    });

    // Reset on every call, so restoreSources and getOriginalFile see only files from the latest
    // call.
    originalFiles = new HashMap();

    final int N = srcFiles.length;
    fileCount = 0;

    try {
      if (N > 0) {
        for (int i = 0; i < N; i++) {
          // Keeping the path relative to its source root mirrors the package layout inside
          // outputDir.
          File newF = new File(outputDir, relativeSourcePath(srcFiles[i]));

          File parent = newF.getParentFile();

          if (!parent.exists() && !parent.mkdirs()) {
            throw new CloverException(
                "Failed to create a subdirectory for " + newF);
          }

          if (instr) {
            // Instrumented files are not added to originalFiles, so restoreSources cannot find
            // them.
            instrumentCopy(srcFiles[i], srcFiles[i], newF);
          } else {
            FileUtils.copyFile(srcFiles[i], newF);

            originalFiles.put(newF, srcFiles[i]);
          }
          // The caller's array ends up holding the output paths in place of the originals.
          srcFiles[i] = newF;

        }
      }
    }
    catch (IOException e) {
      throw new CloverException(e);
    }
  }

  /**
   * Takes paths relative to outputDir that must name plain copies from instrumentSources; a
   * missing entry fails the assertion. Each copy is moved aside to a .tmp file, instrumented back
   * into place under its original's name, and the temp file is deleted even when instrumenting
   * fails.
   */
  public void restoreSources(String[] restoreSources) throws CloverException {
    try {
      for (int i = 0; i < restoreSources.length; i++) {
        File f = new File(outputDir, restoreSources[i]);
        File temp = new File(outputDir, restoreSources[i] + ".tmp");

        File original = (File) originalFiles.get(f);
        Assertions.assertWithMessage(original != null,
            "Can't find original file for " + f);

        FileUtils.copyFile(f, temp);
        try {
          instrumentCopy(original, temp, f);
        } finally {
          temp.delete();
        }
      }
    }
    catch (IOException e) {
      throw new CloverException(e);
    }
  }

  /**
   * The path is relative to outputDir, and the file serves both as the registered original and as
   * the input.
   */
  public void instrumentToDir(File file, String relativePath) throws CloverException {
    File outfile = new File(outputDir, relativePath);
    if (!outfile.getParentFile().exists() && !outfile.getParentFile().mkdirs()) {
      throw new CloverException("Failed to create " +
          "instrumented source file " +
          "parent directory.");
    }
    instrumentCopy(file, file, outfile);
  }

  public CoverageData.FileInfo instrumentFileInfo(File originalSourceFile, File instrumentedSourceFile) throws CloverException {
    return instrumentCopy(originalSourceFile, originalSourceFile, instrumentedSourceFile);
  }

  /**
   * Instrument the file inFile, write to outFile, registering it under originalFile.
   */
  public CoverageData.FileInfo instrumentCopy(File originalFile, File inFile, File outFile)
      throws CloverException {

    // Uses this instance's shared options, so the record, threshold and context setters apply.
    return instrumentWithOptions(originalFile, inFile, outFile, instrumentOptions);

  }

  public CoverageData.FileInfo instrumentWithOptions(File originalFile, File inFile, File outFile, InstrumentOptions instrumentOptions)
      throws CloverException {

    logger.debug("processing " + originalFile + " to " + outFile);

    try {
      InputStreamReader is = null;
      OutputStreamWriter os = null;

      // specify encoding if requested
      if (encoding != null) {
        is = new InputStreamReader(
            new FileInputStream(inFile), encoding);
        os = new OutputStreamWriter(
            new FileOutputStream(outFile), encoding);
      } else {
        is = new FileReader(inFile);
        os = new FileWriter(outFile);
      }

      BufferedReader reader =
          new BufferedReader(is);
      BufferedWriter writer =
          new BufferedWriter(os);

      // The result is registered under originalFile rather than inFile, so restoreSources keeps
      // the source's name even though it reads a temp copy.
      CoverageData.FileInfo ret =
          instrumentor.instrument(originalFile, reader, writer, instrumentOptions );

      // Counts a file only after instrumenting succeeded.
      fileCount++;
      return ret;
    }
    catch (UnsupportedEncodingException uee) {
      logger.error(uee.getMessage());
      throw new CloverException(uee);
    }
    catch (e antlrE) {
      logger.error(inFile + ":" + antlrE.d()
          + ":" + (antlrE.c()) + ":"
          + antlrE.getMessage());
      throw new CloverException(antlrE);
    }
    catch (C antlrE) {
      logger.error("Error processing " + inFile);
      logger.error(antlrE.getMessage());
      throw new CloverException(antlrE);
    } catch (IOException e) {

      logger.error("Error processing " + inFile);
      logger.error(e.getMessage());
      throw new CloverException(e);
    }
  }

  /**
   * Returns null for instrumented files and names not copied by the latest instrumentSources call.
   */
  public File getOriginalFile(String filename) {
    File newF = new File(outputDir, filename);
    return (File) originalFiles.get(newF);
  }

  /**
   * For each root in sorted order, tries the absolute path first and then the canonical one, which
   * resolves links; the + 1 skips the separator, so root /a/src and file /a/src/p/X.java give
   * p/X.java.
   */
  private String relativeSourcePath(File source) throws IOException {
    String p = source.getAbsolutePath();
    String cp = source.getCanonicalPath();
    for (int i = 0; i < srcDirs.length; i++) {
      File sdir = new File(srcDirs[i]);
      String srcRoot = sdir.getAbsolutePath();
      if (p.startsWith(srcRoot)) {
        return p.substring(srcRoot.length() + 1);
      }
      srcRoot = sdir.getCanonicalPath();
      if (cp.startsWith(srcRoot)) {
        return cp.substring(srcRoot.length() + 1);
      }
    }

    // When no root matches, the assertion always throws, so the return below is reached only if
    // that throw is bypassed.
    Assertions.assertWithMessage(false,
        "Path doesn't seem to belong to any src dirs: "
            + source + ", srcDirs=" + formatArray(srcDirs));
    return p;  // just in case
  }

  private String formatArray(String[] array) {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    String a = "";
    for (int i = 0; i < array.length; i++) {
      sb.append(a);
      sb.append(array[i]);
      a = ",";
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Saves the database before returning the count, so call it after all files are instrumented and
   * only after setup.
   */
  public int getInstrumentedCount() throws CloverException {
    try {
      coverageWriter.save();
      return fileCount;
    }
    catch (IOException e) {
      throw new CloverException(e);
    }
  }

  public void cleanUp() {
    // After useOutputDir, tempDir is the output directory itself; a failed delete only logs a
    // warning.
    if (!keepTempDir && !FileUtils.deleteDir(tempDir)) {
      logger.warn(
          "failed to delete tmp dir \"" + tempDir + "\"");
    }
  }

}
