package com.evbevex.clover;

import cloverantlr.g;
import cloverantlr.v;

import com.evbevex.clover.context.Context;
import com.evbevex.clover.instr.SourceTranslator;

import dalmetra.CoverageFileReader;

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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SourceInstrumenter {

    private String[] srcDirs;

    private File tempDir;
    private File outputDir;
    private Map originalFiles;
    private Options options = new Options();
    private CoverageFileReader session;
    private SourceTranslator translator;
    private int fileCount;

    private Logger log = Logger.getInstance();

    private boolean verbose;

    private String encoding;

    public SourceInstrumenter() {
        CloverStartup.start(log);
    }

    /**
     * Prepares a temp directory to instrument sources to.
     */
    public void prepare(String session, String tmp) throws InstrumentationException {
        try {
            if (tmp.length() > 0) {
                File tmpdir = new File(tmp);
                if (!tmpdir.isDirectory() && !tmpdir.mkdirs()) {
                    throw new InstrumentationException("Failed to create temp directory '" + tmpdir + "'");
                }
                tempDir = File.createTempFile("clover", null, tmpdir);
            } else {
                tempDir = File.createTempFile("clover", null);
            }
            tempDir.delete();
            if (tempDir.mkdirs() || tempDir.isDirectory()) {
                outputDir = File.createTempFile("src", null, tempDir);
                outputDir.delete();
                if (!outputDir.mkdir()) {
                    throw new InstrumentationException("Failed to create temp directory");
                }
            } else {
                throw new InstrumentationException("Failed to create temp directory");
            }
        } catch (IOException e) {
            throw new InstrumentationException("Failed to create temp directory");
        }
        initSession(session);
    }

    public void setOutputDir(String session, File outputDir) throws InstrumentationException {
        this.tempDir = outputDir;
        this.outputDir = outputDir;
        initSession(session);
    }

    private void initSession(String sessionFile) throws InstrumentationException {
        String msg = "Writing instrumented source to '" + outputDir + "'";
        if (verbose) {
            log.info(msg);
        } else {
            log.debug(msg);
        }
        try {
            session = (CoverageFileReader) CoverageFileFactory.open(sessionFile);
            session.setEncoding(encoding);
            Context context = new Context();
            context.addRoot(new File(sessionFile));
            options.setContext(context);
        } catch (IOException e) {
            throw new InstrumentationException(e);
        }
        translator = new SourceTranslator(session);
    }

    public void setPrimaryOption(boolean debug) {
        options.debugMode = debug;
    }

    public void setSecondaryOption(boolean dryRun) {
        options.dryRun = dryRun;
    }

    public void setTertiaryOption(boolean tertiary) {
        options.initEnabled = tertiary;
    }

    /**
     * The temp directory to instrument source into.
     */
    public File getOutputDir() {
        return outputDir;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Sets the limit type and size used by instrumentation.
     *
     * @param maxsize   the size limit.
     * @param sizeCheck int indicating limit type
     */
    public void setLimits(int sizeCheck, int maxsize) {
        options.verbosity = sizeCheck;
        options.threshold = maxsize;
    }

    public void setLimitsEnabled(boolean enable, int limit) {
        setLimits(enable ? 1 : 0, limit);
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    //========================================================================
    //=========== Programmatic control of instrumentation      ================
    //========================================================================

    /**
     * Passes a context to the instrumentation options.
     *
     * @param context the context to use.
     */
    public void addContext(Context context) {
        options.setContext(context);
    }

    /**
     * Instruments a bunch of files.
     *
     * @param toCopy   root directories of the original source files.
     * @param files    input files; replaced by their output locations.
     * @param instrIn2 instruments the files straight away if <code>true</code>, otherwise only copies them.
     * @throws InstrumentationException
     */
    public void instrumentFiles(String[] toCopy, File[] files, boolean instrIn2)
            throws InstrumentationException {
        this.srcDirs = toCopy;

        // sort longest first so the most specific srcDir prefix of a given file matches first
        Arrays.sort(srcDirs, new Comparator() {
            public int compare(Object o1, Object o2) {
                String a = (String) o1;
                String b = (String) o2;
                return b.length() - a.length();
            }
        });
        originalFiles = new HashMap();
        int n = files.length;
        fileCount = 0;
        try {
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    File out = new File(outputDir, relativePath(files[i]));
                    File parent = out.getParentFile();
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            throw new InstrumentationException("Failed to create a subdirectory for " + out);
                        }
                    }
                    if (instrIn2) {
                        instrumentFileTo(files[i], files[i], out);
                    } else {
                        FileUtil.copyFile(files[i], out);
                        originalFiles.put(out, files[i]);
                    }
                    files[i] = out;
                }
            }
        } catch (IOException e) {
            throw new InstrumentationException(e);
        }
    }

    /**
     * Instruments, in place in the output directory, files that were copied there by
     * instrumentFiles. The paths are relative to the output directory.
     *
     * @param files
     * @throws InstrumentationException
     */
    public void restoreFiles(String[] files) throws InstrumentationException {
        try {
            for (int i = 0; i < files.length; i++) {
                File out = new File(outputDir, files[i]);
                File tmp = new File(outputDir, files[i] + ".tmp");
                File in = (File) originalFiles.get(out);
                Assert.assertTrue(in != null, "Can't find original file for " + out);
                FileUtil.copyFile(out, tmp);
                try {
                    instrumentFileTo(in, tmp, out);
                } finally {
                    tmp.delete();
                }
            }
        } catch (IOException e) {
            throw new InstrumentationException(e);
        }
    }

    /**
     * Instruments a file into the output directory.
     *
     * @param infile    a file to process.
     * @param parentDir the path of the destination, relative to the output directory.
     * @throws InstrumentationException
     */
    public void instrumentFileAt(File infile, String parentDir) throws InstrumentationException {
        File out = new File(outputDir, parentDir);
        if (!out.getParentFile().exists()) {
            if (!out.getParentFile().mkdirs()) {
                throw new InstrumentationException("Failed to create instrumented source file parent directory.");
            }
        }
        instrumentFileTo(infile, infile, out);
    }

    /**
     * Instruments a single file.
     *
     * @param infile  the file to instrument.
     * @param outfile the destination for instrumented source.
     * @return file information about the instrumented file.
     * @throws InstrumentationException
     */
    public CoverageData.FileInfo instrumentFile(File infile, File outfile) throws InstrumentationException {
        return instrumentFileTo(infile, infile, outfile);
    }

    /**
     * Instruments a file using the current options.
     *
     * @param inputToClover         the original file, registered with the session
     * @param inputForCloverPar     the file whose source is read
     * @param outputForCloverPar    output file
     * @return file information about the instrumented source file.
     * @throws InstrumentationException
     */
    public CoverageData.FileInfo instrumentFileTo(File inputToClover, File inputForCloverPar, File outputForCloverPar) throws InstrumentationException {
        return processFile(inputToClover, inputForCloverPar, outputForCloverPar, options);
    }

    /**
     * Processes a single Java file: registers it with the session and writes the instrumented source.
     *
     * @param inputToClover is the original file
     * @param options
     */
    public CoverageData.FileInfo processFile(File inputToClover, File inputForCloverPar, File outputForCloverPar, Options options) throws InstrumentationException {
        InputStreamReader in = null;
        OutputStreamWriter out = null;
        log.debug("processing " + inputToClover + " to " + outputForCloverPar);

        try {
            int fileId = session.registerFile(inputToClover);
            if (encoding != null) {
                in = new InputStreamReader(new FileInputStream(inputForCloverPar), encoding);
                out = new OutputStreamWriter(new FileOutputStream(outputForCloverPar), encoding);
            } else { // use platform encoding
                in = new FileReader(inputForCloverPar);
                out = new FileWriter(outputForCloverPar);
            }

            translator.translate(inputToClover.getAbsolutePath(), fileId,
                    new BufferedReader(in), new BufferedWriter(out), options);
            fileCount++;

            return session.getFileInfo(fileId);
        } catch (v pe) {
            log.error(inputForCloverPar + ":" + pe.d() + ":" + pe.b() +
                    ":" + pe.getMessage());
            throw new InstrumentationException(pe);
        } catch (g re) {
            log.error("Error processing " + inputForCloverPar);
            log.error(re.getMessage());
            throw new InstrumentationException(re);
        } catch (IOException e) {
            log.error("Error processing " + inputForCloverPar);
            log.error(e.getMessage());
            throw new InstrumentationException(e);
        }
    }

    public File getOriginalFile(String tmpPath) {
        File tmp = new File(outputDir, tmpPath);
        return (File) originalFiles.get(tmp);
    }

    private String relativePath(File file) throws IOException {
        String path = file.getAbsolutePath();
        String canonicalPath = file.getCanonicalPath();
        for (int i = 0; i < srcDirs.length; i++) {
            File dir = new File(srcDirs[i]);
            String dirpath = dir.getAbsolutePath();
            if (path.startsWith(dirpath)) {
                return path.substring(dirpath.length() + 1);

            } else {
                String canonicalDirpath = dir.getCanonicalPath();
                if (canonicalPath.startsWith(canonicalDirpath)) {
                    return canonicalPath.substring(canonicalDirpath.length() + 1);
                }
            }
        }
        Assert.assertTrue(false, "Path doesn't seem to belong to any src dirs: " + file + ", srcDirs=" + formatArray(srcDirs));

        return path;
    }

    private String formatArray(String[] value) {
        StringBuffer str = new StringBuffer();
        str.append("[");
        String sep = "";
        for (int i = 0; i < value.length; i++) {
            str.append(sep);
            str.append(value[i]);
            sep = ",";
        }
        str.append("]");
        return str.toString();
    }

    /**
     * Should be called after all files have been instrumented to complete an instrumentation
     * session.
     *
     * @return total number of files instrumented.
     */
    public int finish() throws InstrumentationException {
        try {
            session.flush();
            return fileCount;
        } catch (IOException e) {
            throw new InstrumentationException(e);
        }
    }

    /**
     * Cleans up the temporary directory used to instrument files.
     */
    public void cleanup() {
        if (!verbose) {
            if (!FileUtil.deleteRecursively(tempDir)) {
                log.warn("failed to delete tmp dir \"" + tempDir + "\"");
            }
        }
    }
}
