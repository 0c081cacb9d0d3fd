/*
 * Turns a coverage model into an XML report file, working either from command-line arguments or
 * from a prepared Report. mainImpl parses the arguments into a CoverageReporter, and
 * generateFromOptions loads the model from it. generate then checks a feature, skips the report
 * when nothing was recorded, and has writeReport build the document. The document nests coverage,
 * project, package, file, class and line elements, each scope carrying a self-closed metrics
 * element, all written in order through one XMLWriter that tracks depth, so every startElement
 * without the close flag must be matched by endElement in reverse order. The return code is 0 when
 * a report is written and 1 when none is.
 */
package com.evbevex.clover.reporters.xml;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageStats;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.reporters.CoverageReporter;
import com.evbevex.clover.reporters.Report;
import com.evbevex.clover.reporters.ReportFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * The XMLReporter.
 * <p/>
 * This reporter can generate XML output of coverage data.
 *
 */
public class XMLReporter {

    private final static Logger log = Logger.getInstance();

    /**
     * Reporter options.
     */
    private Report options;

    /**
     * The coverage model.
     */
    private CoverageModel coverage;

    /**
     * Constructs a XMLReporter.
     *
     * @param coverage  The coverage model.
     * @param options   The Report options.
     */
    public XMLReporter(CoverageModel coverage, Report options) {
        this.options = options;
        this.coverage = coverage;
    }

    /**
     * Returns 1 without writing anything when the options do not force a report and the model
     * holds zero runs; otherwise it writes the report and returns 0. An IOException from writing
     * is rethrown as a CloverException that carries only its message text.
     */
    public static int generate(CoverageModel coverage, Report reportOptions) throws CloverException {

        try {
            // The licence check for the XML feature runs before the recording check, so it fails
            // even when no file would be produced.
            CloverStartup.checkFeature(2L);

            // isAlwaysReport overrides the empty check, so a report full of zero counts can still
            // be produced when no runs were recorded.
            if (!reportOptions.isAlwaysReport() &&
                    coverage.getRunCount() == 0) {
                log.warn("No coverage recordings found. No report will be generated.");
                return 1;
            }

            XMLReporter reporter = new XMLReporter(coverage, reportOptions);
            log.debug("constructing report...");
            reporter.writeReport();
        }
        catch (IOException e) {
            throw new CloverException("IO Exception: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Loading the model from the options can itself throw IOException, which is converted here the
     * same way generate converts write failures; the status code from generate is passed through
     * unchanged.
     */
    public static int generateFromOptions(Report reportOptions) throws CloverException {

        try {
            CoverageModel coverage = reportOptions.getCoverageModel();

            return generate(coverage, reportOptions);
        }
        catch (IOException e) {
            throw new CloverException("IO Exception: " + e.getMessage());
        }
    }

    /**
     * The main method.
     * <p/>
     *
     * @param args  The cmd-line args as provided by the user.
     */
    public static void main(String[] args) {
        // The status from mainImpl is discarded here; mainImpl returns it for callers that need an
        // exit code.
        mainImpl(args);
    }

    /**
     * Returns 0 only when generate wrote a report. A parse failure (null config) and a logged
     * CloverException both fall through to 1.
     */
    public static int mainImpl(String[] args) {
        CloverStartup.initialize(log);
        Report reportConfig = parseOptions(args);
        if (reportConfig != null) {
            try {
                return generateFromOptions(reportConfig);
            }
            catch (CloverException e) {
                log.error("An error occurred while generating the report", e);
            }
        }
        return 1;
    }

    /**
     * Write the report.
     *
     * @throws IOException
     *             The XML report could not be written.
     */
    public void writeReport() throws IOException {
        // The writer is opened before the try, so a failure to open the file leaves nothing to
        // close; once it exists, the finally block flushes and closes it even when writing fails
        // part way.
        XMLWriter w = createWriter();
        try {
            log.info("Writing report to '" + options.getOutFile() + "'");
            w.writeDeclaration();

            Map gatt = new HashMap();
            gatt.put("clover", "1.3.4");
            // The generated attribute is the wall-clock time of writing in epoch milliseconds,
            // separate from the project timestamp written by writeProject.
            gatt.put("generated", String.valueOf(System.currentTimeMillis()));
            w.startElement("coverage", gatt);
            writeProject(w);
            w.endElement("coverage");
        }
        finally {
            w.close();
        }
    }

    /**
     * Initialises the XMLReporter's writer.
     *
     * @return  The XMLWriter to use for Writing the document.
     *
     * @throws IOException  Something could go wrong writing the document out to file.
     */
    private XMLWriter createWriter() throws IOException {
        OutputStream out = null;
        // With compression the gzip stream sits beneath the buffer, so closing the XMLWriter
        // closes the whole chain and finishes the gzip output; the file name is used exactly as
        // given.
        if (options.isCompress()) {
            out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(options.getOutFile())));
        }
        else {
            out = new BufferedOutputStream(new FileOutputStream(options.getOutFile()));
        }
        // Passing the encoding explicitly makes writeDeclaration emit encoding="UTF-8" and matches
        // the bytes actually written.
        return new XMLWriter(out, "UTF-8");
    }

    private void writeProject(XMLWriter w) throws IOException {
        Map rootatt = new HashMap();
        if (options.getTitle() != null) {
            rootatt.put("name", options.getTitle());
        }
        // The model's timestamp is the default; an effective date in the options replaces it when
        // set.
        long ts = coverage.getTimestamp();
        if (options.getEffectiveDate() != null) {
            ts = options.getEffectiveDate().getTime();
        }
        rootatt.put("timestamp", String.valueOf(ts));
        w.startElement("project", rootatt);
        // Project metrics precede the packages and are written even when there are no packages.
        writeProjectMetrics(w);

        CoverageSummary[] pkgs = coverage.getPackages();
        // With a null or empty package array the project closes at once, leaving coverage, project
        // and one metrics element.
        if (pkgs == null || pkgs.length == 0) {
            w.endElement("project");
            return;
        }
        boolean summary = false;
        // Only a CoverageReporter carries the summary flag; any other Report type gets file-level
        // detail for every package.
        if (options instanceof CoverageReporter) {
            summary = ((CoverageReporter)options).getSummary();
        }

        for (int i = 0; i < pkgs.length; i++) {
            CoverageSummary pkg = pkgs[i];
            // The index is zero-based and the upper figure is length minus one, so three packages
            // log as 0 of 2, 1 of 2, 2 of 2, followed by the free heap size.
            log.debug("processing package " + i + " of " + (pkgs.length - 1) + ": " + pkg.getPackage() + " " + Runtime.getRuntime().freeMemory());
            Map patt = new HashMap();
            patt.put("name", pkg.getPackage());
            w.startElement("package", patt);
            writePackageMetrics(w, pkg);
            if (!summary) {
                writeFiles(w, pkg);
            }
            w.endElement("package");
        }
        w.endElement("project");
    }

    private void writeFiles(XMLWriter w, CoverageSummary pkg) throws IOException {
        FileCoverage[] fcovs = coverage.getPackageFiles(pkg);

        for (int i = 0; i < fcovs.length; i++) {
            Map filet = new HashMap();
            filet.put("name", fcovs[i].getFilename());
            w.startElement("file", filet);
            // Inside a file the class elements come before the file's own metrics element, unlike
            // project and package where metrics come first; line elements follow the metrics.
            writeClasses(w, fcovs[i].getClasses());
            writeFileMetrics(w, fcovs[i]);
            // Line-level elements appear only when the format's source-level flag is set, as the
            // -l option does.
            if (options.getFormat().getSrcLevel()) {
                writeLines(w, fcovs[i]);
            }
            w.endElement("file");
        }
    }

    private void writeClasses(XMLWriter w, CoverageSummary[] classes) throws IOException {
        for (int j = 0; j < classes.length; j++) {
            Map classt = new HashMap();
            classt.put("name", classes[j].getName());
            w.startElement("class", classt);
            writeClassMetrics(w, classes[j]);
            w.endElement("class");
        }
    }

    private void writeProjectMetrics(XMLWriter w) throws IOException {
        Map patt = new HashMap();
        CoverageStats rec = coverage.getProjectReport();
        CoverageSummary totalCoverage = coverage.getProjectSummary();
        patt.put("packages", String.valueOf(rec.getNumPackages()));
        patt.put("files", String.valueOf(rec.getNumFiles()));
        patt.put("classes", String.valueOf(rec.getNumClasses()));
        putLocMetrics(patt, rec);
        putCoverageMetrics(patt, totalCoverage);
        // The true argument self-closes the element and undoes the depth increase inside
        // XMLWriter, so no endElement call follows.
        w.startElement("metrics", patt, true);

    }

    private void writePackageMetrics(XMLWriter w, CoverageSummary pkgcov) throws IOException {
        Map patt = new HashMap();
        // File, class and line counts come from the per-package stats, while the covered and total
        // counts come from the package summary itself.
        CoverageStats prec = coverage.getPackageReport(pkgcov);
        patt.put("files", String.valueOf(prec.getNumFiles()));
        patt.put("classes", String.valueOf(prec.getNumClasses()));
        putLocMetrics(patt, prec);
        putCoverageMetrics(patt, pkgcov);
        w.startElement("metrics", patt, true);
    }

    private void writeLines(XMLWriter w, FileCoverage fcov) throws IOException {
        int linecov = fcov.getLineCount();
        Map m = null;

        for (int i = 0; i < linecov; i++) {
            FileCoverage.MethodInfo mi = fcov.getMethodInfo(i);

            if (mi != null) {
                m = new HashMap();
                m.put("num", String.valueOf(i + 1));
                m.put("type", "method");
                m.put("count", String.valueOf(mi.getHits()));
                w.startElement("line", m, true);
            }

            FileCoverage.StmtInfo si = fcov.getStmtInfo(i);

            if (si != null) {
                m = new HashMap();
                m.put("num", String.valueOf(i + 1));
                m.put("type", "stmt");
                m.put("count", String.valueOf(si.getHits()));
                w.startElement("line", m, true);
            }

            FileCoverage.CondInfo ci = fcov.getCondInfo(i);
            if (ci != null) {
                m = new HashMap();
                m.put("num", String.valueOf(i + 1));
                m.put("type", "cond");
                // A conditional records separate true and false counts instead of the single count
                // used by method and statement lines.
                m.put("truecount", String.valueOf(ci.getTrueCount()));
                m.put("falsecount", String.valueOf(ci.getFalseCount()));
                w.startElement("line", m, true);
            }
        }
    }

    /**
     * Writes the coverage metrics for this file.
     *
     * @param fcov                  The file to process.
     * @throws IOException          A java.io.IOException occurred.
     */
    private void writeFileMetrics(XMLWriter w, FileCoverage fcov) throws IOException {
        CoverageSummary fileData = fcov.getFileCoverage();
        CoverageStats filerec = coverage.getFileReport(fcov);
        Map patt = new HashMap();
        patt.put("classes", String.valueOf(fcov.getNumClasses()));
        putLocMetrics(patt, filerec);
        putCoverageMetrics(patt, fileData);
        w.startElement("metrics", patt, true);

    }

    /**
     * loc and ncloc go into project, package and file metrics; class metrics leave them out.
     */
    private void putLocMetrics(Map metricsAtts, CoverageStats filerec) {
        metricsAtts.put("loc", String.valueOf(filerec.getLOC()));
        metricsAtts.put("ncloc", String.valueOf(filerec.getNCLOC()));
    }

    /**
     * Writes the coverage metrics for this class.
     *
     * @param cls                   The class to process.
     * @throws IOException          A java.io.IOException occurred.
     */
    private void writeClassMetrics(XMLWriter w, CoverageSummary cls) throws IOException {
        HashMap clsmap = new HashMap();
        putCoverageMetrics(clsmap, cls);
        w.startElement("metrics", clsmap, true);
    }

    /**
     * Writes totals and covered counts for methods, elements, statements and conditionals. The
     * order of these attributes in the output follows HashMap iteration, not the order of the put
     * calls.
     */
    private void putCoverageMetrics(Map clsmap, CoverageSummary cls) {
        clsmap.put("methods", String.valueOf(cls.getTotalMethods()));
        clsmap.put("elements", String.valueOf(cls.getTotalElements()));
        clsmap.put("statements", String.valueOf(cls.getTotalStmts()));
        clsmap.put("conditionals", String.valueOf(cls.getTotalConds()));
        clsmap.put("coveredmethods", String.valueOf(cls.getMethodsCovered()));
        clsmap.put("coveredelements", String.valueOf(cls.getElementsCovered()));
        clsmap.put("coveredstatements", String.valueOf(cls.getStmtsCovered()));
        clsmap.put("coveredconditionals", String.valueOf(cls.getCondsCovered()));
    }

    /**
     * Options that take a value advance i with ++i, so a flag given as the last argument makes the
     * array access throw, and the catch below reports a missing parameter. Unrecognised arguments
     * are skipped without notice. -d and -v change global logging as soon as they are parsed.
     * Every failure prints usage and returns null.
     */
    private static Report parseOptions(String[] cmdLineArgs) {
        CoverageReporter options = new CoverageReporter();
        options.setFormat(ReportFormat.XML);

        try {
            for (int i = 0; i < cmdLineArgs.length; i++) {

                if (cmdLineArgs[i].equals("-o") || cmdLineArgs[i].equals("--outfile")) {
                    options.setOutFile(new File(cmdLineArgs[++i]));
                } else if (cmdLineArgs[i].equals("-i") || cmdLineArgs[i].equals("--initstring")) {
                    options.setInitString(cmdLineArgs[++i]);
                } else if (cmdLineArgs[i].equals("-t") || cmdLineArgs[i].equals("--title")) {
                    options.setTitle(cmdLineArgs[++i]);
                } else if (cmdLineArgs[i].equals("-l") || cmdLineArgs[i].equals("--lineinfo")) {
                    // The flag is set on the format object held by the options, the same one
                    // writeFiles later reads through getFormat.
                    options.getFormat().setSrcLevel(true);
                }
                else if (cmdLineArgs[i].equals("-s") || cmdLineArgs[i].equals("--span")) {
                    try {
                        // A malformed interval surfaces as NumberFormatException from the Interval
                        // constructor and ends parsing with a usage message.
                        options.setSpan(new Interval(cmdLineArgs[++i]));
                    } catch (NumberFormatException e) {
                        printUsage("Invalid interval format. Should be integer followed by unit (s, m, h, d, w).");
                        return null;
                    }
                } else if (cmdLineArgs[i].equals("-d") || cmdLineArgs[i].equals("--debug")) {
                    Logger.setDebugMode(true);
                } else if (cmdLineArgs[i].equals("-v") || cmdLineArgs[i].equals("--verbose")) {
                    Logger.setVerboseMode(true);
                }
            }

            // Validation runs only after all arguments are consumed, so its failure reason
            // reflects the complete option set.
            if (options.validate() == false) {
                printUsage(options.getValidationFailureReason());
                return null;
            }

            return options;
        } catch (ArrayIndexOutOfBoundsException e) {
            printUsage("Missing a parameter.");
            return null;
        }
    }

    private static void printUsage(String errmsg) {
        System.err.println();
        // With a null message only the usage text is printed.
        if (errmsg != null) {
            System.err.println("  *** ERROR: " + errmsg);
        }
        System.err.println();
        System.err.println("  USAGE: " + XMLReporter.class.getName() + " [OPTIONS] PARAMS\n\n" +
                "  PARAMS:\n" +
                "    -i, --initstring <string>\tclover initstring\n\n" +
                "    -o, --outfile <dir>\tthe file to write XML output to.\n\n" +
                "  OPTIONS:\n" +
                "    -l, --lineinfo  \t\tinclude source-level coverage info\n\n" +
                "    -t, --title  <string>\treport title.\n\n" +
                "    -s, --span <interval>\tSpecifies how far back in time to\n" +
                "\t\t\t\tinclude coverage recordings from since the last Clover build. In Interval\n" +
                "\t\t\t\tformat. \"60s\" = 60 seconds, \"1h\" = 1 hour, \"1d\" = 1 day etc.\n\n" +
                "    -d, --debug \t\tswitch logging level to debug\n\n" +
                "    -v, --verbose \t\tswitch logging level to verbose\n\n");
        System.err.println();

    }

    /** Cached class reference. */
    static Class classCache;

    /** Loads a class by name, rethrowing a missing class as NoClassDefFoundError. */
    static Class loadClass(String className) {
        // Turning the checked ClassNotFoundException into an Error means callers need no throws
        // clause or catch block.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
