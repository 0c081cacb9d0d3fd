/*
 * Turns a Report configuration into a directory of HTML pages by filling Velocity contexts and
 * merging classpath templates, either for one coverage snapshot or for a historical series. The
 * static entry points, or main through parseArgs, build an instance. Its constructor creates the
 * output directory and fixes titles, comparators and a timestamp. generateCurrentReport or
 * generateHistoricalReport then writes the pages one by one, each context starting from
 * populateContext. For current reports, renderPackage adds every package's classes to classList
 * before renderAllClasses reads it, and buildRenderInfo with highlightLine turns each source line
 * into a SrcRenderInfo row.
 */
package com.evbevex.clover.reporters.html;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.CloverException;
import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.Logger;
import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.model.ModelFilters;
import com.evbevex.clover.model.CoverageCalculator;
import com.evbevex.clover.reporters.CoverageReporter;
import com.evbevex.clover.reporters.HistoricalReporter;
import com.evbevex.clover.reporters.Report;
import com.evbevex.clover.reporters.ReportFormat;
import com.evbevex.clover.reporters.util.ChartBuilder;
import com.evbevex.clover.reporters.util.Mover;
import com.evbevex.clover.reporters.util.ReportSummary;
import com.evbevex.clover.reporters.util.SeriesSelector;
import com.evbevex.clover.util.format.HtmlFormatter;

import dalmetra.CloverVersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An instance serves one run: the generate methods read fields set by the constructor and fill
 * per-run state such as classList, startDate, packageLevel and inBlockComment.
 */
public class HtmlReporter {
    private static final Logger log = Logger.getInstance();

    /**
     * Constants for different sort orders of classes in a package.
     */
    public static final String[] orderbyLabels = new String[] {
        "coverage ascending",
        "coverage descending",
        "alphabetic"
    };
    /**
     * Pairs with orderbyLabels by index, so value k is described by label k; the constructor
     * recognises these three values explicitly.
     */
    public static final String[] orderbyValues = new String[]{
        "asc",
        "desc",
        "alpha"
    };

    /**
     * Coverage model of the current report.
     */
    private CoverageModel coverageModel;

    /**
     * Start date of the report.
     */
    private Date startDate;

    /**
     * Stores all classes in report (used to generate an "all classes"
     * summary page)
     */
    private List classList = new LinkedList();

    /**
     * Output directory of the generated report.
     */
    private File outputDir;

    /**
     * Comparator to sort classes by name
     */
    private Comparator nameComparator;

    /**
     * Comparator to sort classes by coverage
     */
    private Comparator coverageComparator;

    /**
     * Configuration for this report, including format parameters.
     */
    private Report reportConfig;


    /**
     * Null in the report becomes an empty string, so templates never receive a null title.
     */
    private String title; // page title for report
    /**
     * Stays empty unless configured; populateContext treats a non-empty anchor as the sign to
     * render the title as a link.
     */
    private String titleAnchor; // page title anchor hyperlink
    /**
     * Defaults to _top when the report gives no target.
     */
    private String titleTarget; // page title anchor target

    /**
     * Formatted once in the constructor, so every page of one run shows the same generation time.
     */
    private String reportTimestamp;

    /**
     * Assigned only by generateHistoricalReport; current reports leave it null.
     */
    private ReportSummary historyModel;

    /**
     * Rendering helper exposed to the templates.
     */
    private static final ReportPaths renderUtil = new ReportPaths();


    /**
     * Whether velocity has been initialized successfully.
     */
    private static Boolean velocityInitialized = null;


    /**
     * True when the report covers a single package. It is set at the start of
     * generateCurrentReport and read by populateContext and renderIndex, so it must be assigned
     * before any page is rendered.
     */
    private boolean packageLevel;

    /**
     * Carries block-comment state from one source line to the next, because highlightLine is
     * called once per line; buildRenderInfo resets it at the start of each file.
     */
    private boolean inBlockComment = false;

    /**
     * Every closing constant holds the same end tag; the separate names only pair each one with
     * its opening span.
     */
    private static final String closeSpan = "</span>";
    private static final String keywordSpanOpen = "<span class=\"keyword\">";
    private static final String closeStringSpan = "</span>";
    private static final String stringSpanOpen = "<span class=\"string\">";
    private static final String closeJavadocSpan = "</span>";
    private static final String javadocSpanOpen = "<span class=\"javadoc\">";
    private static final String closeCommentSpan = "</span>";
    private static final String commentSpanOpen = "<span class=\"comment\">";
    private static final String closeKeywordSpan = "</span>";

    /**
     * Filled in the static block; highlightLine wraps a scanned word in the keyword span only when
     * the word is in this set.
     */
    private static final HashSet javaKeywords = new HashSet();
    /**
     * Holds tag names without the leading @, because highlightLine strips the @ before the lookup.
     */
    private static final HashSet javadocTags = new HashSet();

    /**
     * Shared by all instances; the pattern gives abbreviated weekday and month, day, four-digit
     * year, 24-hour time and zone name.
     */
    private static final DateFormat timestampFormat;


    static {
        // Runs after the field initializers above, so both sets already exist when they are
        // filled; Velocity is then initialized once at class load.
        javaKeywords.add("package");
        javaKeywords.add("import");
        javaKeywords.add("void");
        javaKeywords.add("boolean");
        javaKeywords.add("byte");
        javaKeywords.add("char");
        javaKeywords.add("short");
        javaKeywords.add("int");
        javaKeywords.add("float");
        javaKeywords.add("long");
        javaKeywords.add("double");
        javaKeywords.add("private");
        javaKeywords.add("public");
        javaKeywords.add("protected");
        javaKeywords.add("static");
        javaKeywords.add("transient");
        javaKeywords.add("native");
        javaKeywords.add("synchronized");
        javaKeywords.add("volatile");
        javaKeywords.add("class");
        javaKeywords.add("extends");
        javaKeywords.add("interface");
        javaKeywords.add("implements");
        javaKeywords.add("this");
        javaKeywords.add("super");
        javaKeywords.add("throws");
        javaKeywords.add("assert");
        javaKeywords.add("if");
        javaKeywords.add("else");
        javaKeywords.add("for");
        javaKeywords.add("while");
        javaKeywords.add("do");
        javaKeywords.add("break");
        javaKeywords.add("continue");
        javaKeywords.add("return");
        javaKeywords.add("switch");
        javaKeywords.add("throw");
        javaKeywords.add("case");
        javaKeywords.add("default");
        javaKeywords.add("try");
        javaKeywords.add("finally");
        javaKeywords.add("catch");
        javaKeywords.add("instanceof");
        // special reserved words
        javaKeywords.add("true");
        javaKeywords.add("false");
        javaKeywords.add("null");

        javaKeywords.add("new");

        // Only these tags get the javadoc span; any other @word inside a block comment is copied
        // as plain text.
        javadocTags.add("author");
        javadocTags.add("version");
        javadocTags.add("see");
        javadocTags.add("since");
        javadocTags.add("deprecated");
        javadocTags.add("param");
        javadocTags.add("return");
        javadocTags.add("exception");
        javadocTags.add("value");
        javadocTags.add("serial");
        javadocTags.add("inheritDoc");
        javadocTags.add("linkplain");
        javadocTags.add("docRoot");
        javadocTags.add("throws");

        // A failure here is stored in velocityInitialized rather than thrown, so mainImpl later
        // sees the cached false and exits with 1.
        initVelocity();
        timestampFormat = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z");
    }


    /**
     * source code render info.
     * holds info only rendered in a single source line.
     * rendered in the left margin of the source file
     */

    public static class SrcRenderInfo {
        // indicates whether coverage info should be shown for this line
        public boolean hilight;

        // indicates whether the source of this line is highlighted
        public boolean hilightSrc;

        // indicates whether a new class starts here.
        public boolean classStart;

        // string to render as coverage.
        public String coverageStr;

        // coverage message for this line.
        public String msg;

        /**
         * The class name with its first dot-separated segment removed; set only on rows where a
         * class starts, and empty on all other rows.
         */
        public String classname;

        // the source code to render
        public String src;

        // css style
        public String lineNumberCSS;
        public String coverageCountCSS;
        public String sourceCSS;

        /**
         * These getters let Velocity templates read the public fields as bean properties, for
         * example hilight through getHilight.
         */
        public boolean getHilight() {
            return hilight;
        }

        public boolean getHilightSrc() {
            return hilightSrc;
        }

        public String getCoverageStr() {
            return coverageStr;
        }

        public String getMsg() {
            return msg;
        }

        public boolean getClassStart() {
            return classStart;
        }

        public String getClassname() {
            return classname;
        }

        public String getSrc() {
            return src;
        }

        public String getLineNumberCSS() {
            return lineNumberCSS;
        }

        public String getCoverageCountCSS() {
            return coverageCountCSS;
        }

        public String getSourceCSS() {
            return sourceCSS;
        }
    }


    /**
     * Creates a report for specified coverage db, using the default format.
     * reportDir must exist already.
     */
    public static void createReport(Report report) throws CloverException {
        // Dispatches on the concrete Report subtype; any other subtype is rejected here, before a
        // reporter instance is created.
        if (report instanceof CoverageReporter) {
            createCurrentReport(report);
        } else if (report instanceof HistoricalReporter) {
            createHistoricalReport(report);
        } else {
            throw new CloverException("No report type specified");
        }
    }

    /**
     * Creates a report for specified coverage db, using the default format.
     * reportDir must exist already.
     */
    public static void createHistoricalReport(Report report) throws CloverException {
        // The feature check sits outside the try, so whatever it throws is passed on without being
        // rewrapped.
        CloverStartup.checkFeature(16L);
        try {
            // An IOException keeps only its message text. Any other exception is printed to
            // standard error and rewrapped with its class name prepended.
            new HtmlReporter(report).generateHistoricalReport();
        } catch (IOException ex) {
            throw new CloverException("IOException: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CloverException(ex.getClass().getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Creates a report for specified coverage db, using the default format.
     * reportDir must exist already.
     */
    public static void createCurrentReport(Report report) throws CloverException {
        // Follows the same flow as createHistoricalReport, but checks the current-report feature
        // and wraps both kinds of failure whole as the cause.
        CloverStartup.checkFeature(4L);
        try {
            new HtmlReporter(report).generateCurrentReport();
        } catch (IOException ex) {
            throw new CloverException(ex);
        } catch (Exception ex) {
            throw new CloverException(ex);
        }
    }

    /**
     * Caches formatting settings from the report and creates the output directory. The report type
     * is checked last, so a rejected report still leaves its output directory behind.
     */
    public HtmlReporter(Report report) throws IOException, CloverException {
        reportConfig = report;

        // make sure we create the output dir
        outputDir = reportConfig.getOutFile();
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real creation failure.
        if (!outputDir.mkdirs() && !outputDir.isDirectory()) {
            throw new IOException("Failed to create directory " + outputDir);
        }

        // cache params from reportConfig
        title = (reportConfig.getTitle() != null) ? reportConfig.getTitle() : "";
        titleAnchor = (reportConfig.getTitleAnchor() != null) ? reportConfig.getTitleAnchor() : "";
        titleTarget = (reportConfig.getTitleTarget() != null) ? reportConfig.getTitleTarget() : "_top";

        // Get the coverage comparator, by name, to use when listing classes in a package.
        String orderby = reportConfig.getFormat().getOrderby();
        // The name order is fixed; only the coverage comparator follows orderby, and with no
        // orderby it stays percent-covered ascending.
        nameComparator = CoverageModel.alphabeticalOrder;
        coverageComparator = CoverageModel.percentCoveredAscOrder;
        if (orderby != null) {
            // Example: "desc" selects percentCoveredDescOrder, while "alpha" makes the coverage
            // comparator alphabetical too, so the summary pages list classes in the same order as
            // the class lists.
            if    (orderby.equals("alpha")) {
                coverageComparator = CoverageModel.alphabeticalOrder;
            } else if (orderby.equals("desc")) {
                coverageComparator = CoverageModel.percentCoveredDescOrder;
            } else if (orderby.equals("asc")) {
                coverageComparator = CoverageModel.percentCoveredAscOrder;
            } else {
                // Any name other than alpha, desc or asc is resolved by ModelFilters, so
                // metric-based orders are also accepted.
                coverageComparator = ModelFilters.getHasMetricsComparator(orderby);
            }
        }

        // Uses the time the reporter was constructed, not the time each page is written.
        reportTimestamp = timestampFormat.format(new Date(System.currentTimeMillis()));

        if (!(reportConfig instanceof CoverageReporter) && !(reportConfig instanceof HistoricalReporter)) {
            throw new CloverException("Unknown report type: " + reportConfig.getClass().getName());
        }
    }


    /**
     * Holds the class loaded by printUsage; it stays null until the usage text is first printed.
     */
    static Class reporterClass;

    /**
     * Builds a CoverageReporter in HTML format from command-line flags, and returns null after
     * printing usage on any problem. Each flag that takes a value reads it with args[++i], so the
     * loop skips the consumed value. If the value is missing, the index runs past the end and the
     * outer catch reports it. Unrecognised arguments are ignored.
     */
    private static Report parseArgs(String[] args) {
        Report report = new CoverageReporter();
        // default format
        report.setFormat(ReportFormat.HTML);
        try {

            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-o") || args[i].equals("--outputdir")) {
                    report.setOutFile(new File(args[++i]));
                } else if (args[i].equals("-i") || args[i].equals("--initstring")) {
                    report.setInitString(args[++i]);
                } else if (args[i].equals("-t") || args[i].equals("--title")) {
                    report.setTitle(args[++i]);
                } else if (args[i].equals("-e") || args[i].equals("--showempty")) {
                    report.getFormat().setShowEmpty(true);
                } else if (args[i].equals("-h") || args[i].equals("--hidesrc")) {
                    report.getFormat().setSrcLevel(false);
                } else if (args[i].equals("-bw")) {
                    report.getFormat().setBw(true);
                } else if (args[i].equals("-b") || args[i].equals("--hidebars")) {
                    report.getFormat().setShowBars(false);
                } else if (args[i].equals("-s") || args[i].equals("--span")) {
                    try {
                        // Example: "1h" gives one hour; a value Interval rejects with
                        // NumberFormatException stops parsing and returns null after usage.
                        report.setSpan(new Interval(args[++i]));
                    } catch (NumberFormatException ex) {
                        printUsage("Invalid interval format. Should be integer followed by unit (s, m, h, d, w).");
                        return null;
                    }
                } else if (args[i].equals("-c") || args[i].equals(("--orderby"))) {
                    report.getFormat().setOrderby(args[++i]);
                } else if (args[i].equals("-n") || args[i].equals(("--nocache"))) {
                    report.getFormat().setNoCache(true);
                } else if (args[i].equals("-d") || args[i].equals(("--debug"))) {
                    Logger.setDebugMode(true);
                } else if (args[i].equals("-v") || args[i].equals("--verbose")) {
                    Logger.setVerboseMode(true);
                } else if (args[i].equals("-l") || args[i].equals("--ignore")) {
                    report.getFormat().setFilter(args[++i]);
                } else if (args[i].equals("-tw") || args[i].equals("--tabwidth")) {
                    // Advances past the flag so the parse reads its value. A non-numeric value
                    // only logs a warning and keeps the default width.
                    i++;
                    try {
                        int tmp = Integer.parseInt(args[i]);
                        // The range is 0 to 10 inclusive: 4 is applied, while 11 or -1 is ignored
                        // with a warning. Width 0 makes tabs vanish in highlighted source, because
                        // tawrep is then empty.
                        if (tmp >= 0 && tmp <= 10) {
                            report.getFormat().setTabWidth(tmp);
                        } else {
                            log.warn("ignoring tab width value, out of range 0..10");
                        }
                    } catch (NumberFormatException ex) {
                        log.warn("ignoring illegal tab width: " + ex.getMessage());
                    }
                }
            }

            // Validation is left to the Report itself, and its reason text becomes the usage
            // error.
            if (!report.validate()) {
                printUsage(report.getValidationFailureReason());
                report = null;
            }

        } catch (ArrayIndexOutOfBoundsException ex) {
            // Reached when a flag that takes a value is the last argument.
            printUsage("Missing a parameter.");
            report = null;
        }

        return report;
    }


    /**
     * Writes to standard error; a null message prints only the usage block.
     */
    private static void printUsage(String msg) {
        System.err.println();
        if (msg != null) {
            System.err.println("  *** ERROR: " + msg);
        }
        System.err.println();
        // The class name is resolved through loadClass on first use and then reused from
        // reporterClass.
        System.err.println(
                "  USAGE: " + ((reporterClass == null) ? (reporterClass = loadClass("com.evbevex.clover.reporters.html.HtmlReporter")) : reporterClass).getName() + " [OPTIONS] PARAMS\n\n" +
                        "  PARAMS:\n" +
                        "    -i, --initstring <string>" + "\t" + "clover initstring\n\n" +
                        "    -o, --outputdir <dir>" + "\t" + "output directory for generated html.\n\n" +
                        "  OPTIONS:\n" +
                        "    -t, --title <string>" + "\t" + "report title.\n\n" +
                        "    -bw" + "\t\t\t\t" + "Don't colour syntax-hilight source - smaller html output.\n\n" +
                        "    -e, --showempty" + "\t\t" + "show classes/packages even if they don't have any\n" +
                        "\t\t\t\t" + "statements, methods or conditionals. default is false\n\n" +
                        "    -n, --nocache" + "\t\t" + "insert no-cache browser directives in html output.\n\n" +
                        "    -h, --hidesrc" + "\t\t" + "don't render source code. default is false.\n\n" +
                        "    -b, --hidebars" + "\t\t" + "don't render coverage bars. default is false.\n\n" +
                        "    -s, --span <interval>" + "\t" + "Specifies how far back in time to\n" +
                        "\t\t\t\t" + "include coverage recordings from since the last Clover build. In Interval\n" +
                        "\t\t\t\t" + "format. \"60s\" = 60 seconds, \"1h\" = 1 hour, \"1d\" = 1 day etc.\n\n" +
                        "    -tw, --tabwidth <int>" + "\t" + " number of spaces a tab should be rendered as. default is 4.\n\n" +
                        "    -d, --debug " + "\t\t" + "switch logging level to debug\n\n" +
                        "    -v, --verbose " + "\t\t" + "switch logging level to verbose\n\n" +
                        "    -l, --ignore <string>" + "\t" + "comma or space separated list of blocks to ignore\n" +
                        "\t\t\t\t" + "when generating coverage reports. Most useful one is \"catch\".\n" +
                        "\t\t\t\t" + "valid values are \"static\",\"instance\",\"constructor\",\"method\",\"switch\",\n" +
                        "\t\t\t\t" + "\"while\",\"do\",\"for\",\"if\",\"else\",\"try\",\"catch\",\"finally\",\"sync\"\n\n" +
                        "    -c, --orderby <compname>" + "\t" + "comparator to use when listing packages and classes.\n" +
                        "\t\t\t\t" + "valid values are \"alpha\" - alphabetic, \"desc\" - coverage descending,\n" +
                        "\t\t\t\t" + "\"asc\" - coverage ascending. default is \"asc\".\n\n"
        );
    }


    /**
     * Discards the status code; callers that need it call mainImpl directly.
     */
    public static void main(String[] args) {
        mainImpl(args);
    }

    /**
     * Returns 0 when generation completes, and 1 for bad arguments, failed Velocity initialization
     * or any exception during generation. It also returns 0 when generateCurrentReport writes
     * nothing for lack of recordings. Only current reports can be produced here, because parseArgs
     * always builds a CoverageReporter.
     */
    public static int mainImpl(String[] args) {
        CloverStartup.initialize(log);

        Report report = parseArgs(args);
        // initVelocity returns the outcome cached by the static block rather than trying again.
        if (report == null || !initVelocity()) {
            return 1;
        }
        try {
            new HtmlReporter(report).generateCurrentReport();
            return 0;
        } catch (IOException ex) {
            log.error("IO Exception occured rendering report: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("A problem was encountered while rendering the report: " + ex.getMessage(), ex);
        }
        return 1;
    }

    /**
     * Holds the resource loader class resolved in initVelocity.
     */
    static Class velocityLoaderClass;

    /**
     * Initializes the singleton Velocity runtime once. The Boolean is null before the first
     * attempt and TRUE or FALSE afterwards, and a failed attempt is never retried. Templates are
     * loaded from the classpath and cached after first use, and Velocity's log output goes to this
     * class's Logger through VelocityLogger.
     */
    public static boolean initVelocity() {
        if (velocityInitialized != null) {
            return velocityInitialized.booleanValue();
        }
        try {
            // -- init velocity
            Velocity.setProperty("resource.loader", "class");
            // this loads clover velocimacros from resources.
            Velocity.setProperty("velocimacro.library", "");
            // Velocity receives the loader as a class name string; the class is resolved by name
            // once and cached in velocityLoaderClass.
            Velocity.setProperty("class.resource.loader.class", (velocityLoaderClass == null ? (velocityLoaderClass = loadClass("org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader")) : velocityLoaderClass).getName());
            Velocity.setProperty("class.resource.loader.cache", "true");
            Velocity.setProperty("runtime.log.logsystem", new VelocityLogger(log));
            // Unresolved template references are not logged.
            Velocity.setProperty("runtime.log.invalid.references", "false");

            // Any exception from setting properties or from init is printed and cached as FALSE.
            Velocity.init();
            // --
        } catch (Exception ex) {
            ex.printStackTrace();
            velocityInitialized = Boolean.FALSE;
            return false;
        }
        velocityInitialized = Boolean.TRUE;
        return true;
    }


    /**
     * Fills the keys every page template shares: title and link settings, the render helper,
     * timestamps, format flags, and header and footer texts. It formats startDate, so both
     * generate methods assign startDate before the first call.
     */
    private void populateContext(VelocityContext ctx) {
        // -- some context stuff
        ctx.put("pageTitle", title);
        // The anchor is never null after the constructor, so this flag is true exactly when a
        // non-empty anchor was configured.
        ctx.put("pageTitleIsLink", new Boolean(titleAnchor != null && titleAnchor.length() > 0));
        ctx.put("pageTitleAnchor", titleAnchor);
        ctx.put("pageTitleTarget", titleTarget);
        ctx.put("titlePrefix", CloverVersionInfo.TITLE_PREFIX);
        ctx.put("renderUtil", renderUtil);
        ctx.put("startTimestamp", timestampFormat.format(startDate));
        ctx.put("cloverURL", "http://www.vendor.example/");
        ctx.put("cloverReleaseNum", "1.3_01");
        ctx.put("reportTimestamp", reportTimestamp);
        // -- flags
        ctx.put("packageLevel", new Boolean(packageLevel));
        ctx.put("showEmpty", new Boolean(reportConfig.getFormat().getShowEmpty()));
        ctx.put("showSrc", new Boolean(reportConfig.getFormat().getSrcLevel()));
        ctx.put("showBars", new Boolean(reportConfig.getFormat().getShowBars()));
        ctx.put("noCache", new Boolean(reportConfig.getFormat().getNoCache()));

        // The expired flag mirrors CoverageOptions.debugEnabled.
        ctx.put("expired", new Boolean(CoverageOptions.debugEnabled));

        ctx.put("outOfDateMessage", "The source file used to generate this report was changed after Clover generated" +
                " coverage information. The coverage reported may not match the source lines. " +
                "You should regenerate the coverage information and the report to ensure the " +
                "files are in sync.");

        // The header text is filled only when CoverageOptions.quiet is set: homeDir plus name and
        // key in debug mode, otherwise homeDir plus label. The footer always starts with homeDir
        // and a space, and adds name or label under the same tests, never the key. With quiet off,
        // the header is empty and the footer is just homeDir and a space.
        String headerMsg = "";
        String footerMsg = "";
        if (CoverageOptions.quiet) {
            headerMsg += CoverageOptions.homeDir + " ";
            if (CoverageOptions.debugEnabled) {
                headerMsg += CoverageOptions.name + " " + CoverageOptions.key;
            } else {
                headerMsg += CoverageOptions.label;
            }
        }
        footerMsg += CoverageOptions.homeDir + " ";
        if (CoverageOptions.quiet) {
            if (CoverageOptions.debugEnabled) {
                footerMsg += CoverageOptions.name;
            } else {
                footerMsg += CoverageOptions.label;
            }
        }

        // Both texts pass through HtmlFormatter.format before they reach the templates.
        ctx.put("headerMsg", HtmlFormatter.format(headerMsg));
        ctx.put("footerMsg", HtmlFormatter.format(footerMsg));
        // --
    }

    /**
     * Writes the stylesheet, copies images, renders one JPEG per configured chart and merges
     * historical.html. It draws on a ReportSummary built from the report for timestamps, metrics
     * and movers. startDate comes from the first recorded timestamp and endTimestamp from the
     * last.
     */
    public void generateHistoricalReport() throws Exception {
        CloverStartup.checkFeature(16L);
        log.info("Writing historical report to '" + outputDir + "'");

        historyModel = new ReportSummary(reportConfig);
        startDate = new Date(historyModel.getFirstTimestamp());
        //---------------------------------------------------------------------
        //                    BOOTSTRAP VELOCITY CONTEXT
        //---------------------------------------------------------------------
        VelocityContext ctx = new VelocityContext();
        populateContext(ctx);


        //---------------------------------------------------------------------
        //                         WRITE STYLE SHEET
        //---------------------------------------------------------------------
        File cssFile = new File(outputDir, "style.css");
        // The stylesheet is written through FileWriter in the platform default encoding, while
        // historical.html below is written in UTF-8.
        BufferedWriter out = new BufferedWriter(new FileWriter(cssFile));
        // The ASCII argument is the encoding used to read the template; the writer decides the
        // output encoding.
        Velocity.mergeTemplate("html_res/style.css", "ASCII", ctx, out);
        out.close();

        //---------------------------------------------------------------------
        //                   WRITE HISTORICAL INDEX
        //---------------------------------------------------------------------
        File indexFile = new File(outputDir, "historical.html");
        // Everything after historical.html is opened sits inside this try, so the writer is closed
        // even when chart rendering throws.
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexFile), "UTF-8"));
        try {
        ctx.put("historical", historyModel);
        ctx.put("hasmetrics", historyModel.getSubjectMetrics());
        ctx.put("calc", CoverageCalculator.getInstance());
        ctx.put("endTimestamp", timestampFormat.format(new Date(historyModel.getLastTimestamp())));
        // Movers are split into gainers and losers, each capped at range entries, taken from the
        // reversed list. Example with range 2 and reversed diffs +5, +3, -1, +1, -4, -6: gainers
        // get +5 and +3, and losers collect -1 and -4, then are reversed to -4, -1. A zero diff
        // counts as a gain.
        if (historyModel.showMovers()) {
            List movers = historyModel.getMoversList();
            Collections.reverse(movers);
            List gainers = new LinkedList();
            List losers = new LinkedList();
            // This cast, and the others below, require reportConfig to be a HistoricalReporter.
            int range = ((HistoricalReporter) reportConfig).getMovers().getRange();
            for (Iterator iter = movers.iterator(); iter.hasNext();) {
                final Mover mover = (Mover) iter.next();
                if (mover.getPcDiff() < 0) {
                    if (losers.size() < range) losers.add(mover);
                } else {
                    if (gainers.size() < range) gainers.add(mover);
                }
            }
            ctx.put("gainers", gainers);
            Collections.reverse(losers);
            ctx.put("losers", losers);
            ctx.put("range", new Integer(range));
            ctx.put("threshold", ((HistoricalReporter) reportConfig).getMovers().getThreshold());
        }

        // Images are copied first, because copyImages creates the img directory that the chart
        // files are written into.
        File imgDir = copyImages();
        List charts = ((HistoricalReporter) reportConfig).getCharts();
        // Dates and models come from the keySet and values views of one map, so the chart builders
        // get two lists in the same iteration order.
        LinkedList dates = new LinkedList(historyModel.getHistoricalModels().keySet());
        LinkedList models = new LinkedList(historyModel.getHistoricalModels().values());
        List chartNames = new ArrayList();
        // Chart i is always named chart<i>.jpg and added to chartNames; an entry that is neither a
        // coverage nor a metrics chart still gets a name, but no image is written for it. Both
        // chart kinds are rendered at 640 by 480.
        for (int i = 0, n = charts.size(); i < n; i++) {
            String name = "chart" + i + ".jpg";
            chartNames.add(name);
            if (charts.get(i) instanceof Report.Coverage) {
                SeriesSelector options = ((Report.Coverage) charts.get(i)).getInclude();
                com.evbevex.util.chart.ChartImageWriter.writeJpeg(
                        new File(imgDir, name),
                        1f, ChartBuilder.createCoverageChart(null, null, "Coverage (%)", dates, models, options, true, true), 640, 480);
            } else if (charts.get(i) instanceof HistoricalReporter.Metrics) {
                HistoricalReporter.Metrics metrics = (HistoricalReporter.Metrics) charts.get(i);
                SeriesSelector options = metrics.getInclude();
                // Metrics charts also pass the configured log-scale setting.
                com.evbevex.util.chart.ChartImageWriter.writeJpeg(
                        new File(imgDir, name),
                        1f, ChartBuilder.createMetricsChart(null, null, "Metrics", dates,
                        models, options, true, metrics.getLogScale(), true), 640, 480);
            }
        }
        ctx.put("chartNames", chartNames);
        Velocity.mergeTemplate("html_res/historical.vm", "ASCII", ctx, out);
        } finally {
            out.close();
        }
        log.info("Done.");
    }


    // generate the current report
    public void generateCurrentReport() throws Exception {
        // Checks the current-report feature, builds the model, then renders the index, the
        // top-level lists, each package, and finally the all-classes page and images.
        CloverStartup.checkFeature(4L);
        log.verbose("*** Creating current report");
        // this field is used in velocity templates to decide between displaying
        // a package level report and the toplevel report.
        packageLevel = ((CoverageReporter) reportConfig).getPackage() != null;

        coverageModel = reportConfig.getCoverageModel();
        log.verbose("*** Model built");
        // With no recorded runs, the method returns before writing any page unless the report asks
        // to always report; the directory made by the constructor remains.
        if (!reportConfig.isAlwaysReport() && coverageModel.getRunCount() == 0) {
            log.warn("No coverage recordings found. No report will be generated.");
            return;
        } else {
            log.info("Writing report to '" + outputDir + "'");
        }

        // identify timestamp of the earliest coverage datum.
        startDate = new Date(coverageModel.getTimestamp());

        CoverageSummary[] packages = coverageModel.getPackages();
        // At package level, an empty package array is reported as the requested package not being
        // found.
        if (packageLevel && packages.length == 0) {
            throw new CloverException("Package '" + ((CoverageReporter) reportConfig).getPackage() + "' not found.");
        }

        // generate the index page and the style sheet.
        renderIndex(packages);


        boolean topLevelReport = !packageLevel;

        // renderAllPackages sorts packages by name, then renderPackageSummaries re-sorts the same
        // array in place by the coverage comparator. At top level the loop below therefore visits
        // packages in coverage order; at package level it keeps the model's order.
        if (topLevelReport) {
            // list of all packages with links to the package reports, in alphabetical order.
            renderAllPackages(packages);
            // summary record for all packages in toplevel
            renderPackageSummaries(packages);
        }

        // Each renderPackage call appends that package's classes to classList.
        for (int i = 0; i < packages.length; i++) {
            log.debug("Processing package " + packages[i].getPackage());
            renderPackage(coverageModel, packages[i]);
        }

        // Must follow the loop, because classList is complete only once every package has been
        // rendered.
        if (topLevelReport) {
            // list of all classes, sorted alphabetically.
            renderAllClasses();
        }

        // Here images are copied last; the historical report copies them before writing charts.
        copyImages();

        log.info("Done."
                + " Processed " + packages.length + " packages.");
    }


    /**
     * Creates img under the output directory and copies the two GIF resources into it. The mkdir
     * result is ignored, so an existing directory is reused. Returns the directory for chart
     * output.
     */
    private File copyImages() throws IOException {
        File imgDir = new File(outputDir, "img");
        imgDir.mkdir();
        copyResource("html_res", "img/trans.gif");
        copyResource("html_res", "img/logo.gif");
        return imgDir;
    }

    /**
     * Copies the classpath resource packagePrefix/name to the same relative path under outputDir,
     * one byte at a time through buffered streams. The nested finally blocks close the output and
     * then the input even when copying fails.
     */
    private void copyResource(String packagePrefix, String name) throws IOException {
        ClassLoader loader = getClass().getClassLoader();
        final File fullpath = new File(outputDir, name);
        // The resource is looked up through this class's class loader. name is also the target
        // path, so img/logo.gif lands in outputDir/img/logo.gif, and that directory must already
        // exist.
        InputStream os = new BufferedInputStream(loader.getResourceAsStream(packagePrefix + "/" + name));
        try {
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(fullpath));
            try {
                int c = os.read();
                while (c >= 0) {
                    fos.write(c);
                    c = os.read();
                }
            } finally {
                fos.close();
            }
        } finally {
            os.close();
        }
    }


    /**
     * Generates everything about a single package.
     */
    private void renderPackage(CoverageModel coverageModel, CoverageSummary pkg) throws Exception {
        // java source files in the package
        FileCoverage[] files = coverageModel.getPackageFiles(pkg);

        // Source pages are written only when source-level output is on. An out-of-date file is
        // warned about but still rendered, and its page carries the out-of-date flag.
        if (reportConfig.getFormat().getSrcLevel()) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isUpToDate()) {
                    log.warn("Source file " + files[i].getFilename() + " has changed since coverage information was" +
                            " generated");
                }
                renderSourceFile(pkg.getPackage(), files[i]);
            }
        }

        // The same class array is sorted by name for pkg-classes.html, then re-sorted by the
        // coverage comparator for pkg-summary.html, before it is added to classList.
        CoverageSummary[] subPackages = coverageModel.getPackageClasses(pkg);
        renderPackageClasses(pkg, subPackages);
        renderPackageSummary(pkg, subPackages);

        classList.addAll(Arrays.asList(subPackages));
    }


    /**
     * Generates the index html page.
     */
    private void renderIndex(CoverageSummary[] packages) throws Exception {
        // index.html is written in UTF-8. The same context, with currentPageURL changed, then
        // renders style.css through FileWriter in the platform encoding.
        File indexFile = new File(outputDir, "index.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "index.html");
        populateContext(ctx);
        // Only a package-level index gets packageName, taken from the first entry;
        // generateCurrentReport has already rejected an empty array at package level.
        if (packageLevel && packages.length != 0) {
            ctx.put("packageName", packages[0].getPackage());
        }

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(indexFile), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/index.html", "ASCII", ctx, out);
        } finally {
            out.close();
        }

        // write the style sheet
        File cssFile = new File(outputDir, "style.css");
        ctx.put("currentPageURL", "style.css");
        out = new BufferedWriter(new FileWriter(cssFile));
        try {
            Velocity.mergeTemplate("html_res/style.css", "ASCII", ctx, out);
        } finally {
            out.close();
        }
    }


    /**
     * Generates a listing with all packages
     */
    private void renderAllPackages(CoverageSummary[] packages) throws Exception {
        // The sort reorders the array passed in by generateCurrentReport, which later hands the
        // same array to renderPackageSummaries.
        File dest = new File(outputDir, "all-pkgs.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "all-pkgs.html");
        // sort packages by name.
        Arrays.sort(packages, nameComparator);

        populateContext(ctx);
        ctx.put("packages", packages);

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/all-pkgs.vm", "ASCII", ctx, out);
        } finally {
            out.close();
        }
    }


    /**
     * Generates the summary html page.
     *
     * @throws Exception an error occurred during report generation
     */
    private void renderPackageSummaries(CoverageSummary[] packages) throws Exception {
        // Like renderAllPackages, this sorts the shared array in place, here by the coverage
        // comparator. headerStats and total come from the model's project-wide reports.
        File to = new File(outputDir, "pkgs-summary.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "pkgs-summary.html");
        // sort packages by the configured coverage order.
        Arrays.sort(packages, coverageComparator);

        populateContext(ctx);
        ctx.put("headerStats", coverageModel.getProjectReport());
        ctx.put("total", coverageModel.getProjectSummary());
        ctx.put("packages", packages);


        // finally, render template.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(to), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/pkgs-summary.vm", "ASCII", ctx, out);
        } finally {
            out.close();
        }
    }


    /**
     * Generates the all classes page.
     *
     * @throws Exception
     */
    private void renderAllClasses() throws Exception {
        // classList holds the classes of every package rendered so far, which is why
        // generateCurrentReport calls this after its package loop.
        File dest = new File(outputDir, "all-classes.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "all-classes.html");
        // only sort the classes once - all classes for this report are in this list.
        Collections.sort(classList, nameComparator);

        populateContext(ctx);
        ctx.put("classlist", classList);
        ctx.put("topLevel", Boolean.TRUE);
        ctx.put("title", "All Classes");

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", ctx, out);
        } finally {
            out.close();
        }
    }


    /**
     * Generates the classes summary page.
     *
     * @throws Exception
     */
    private void renderPackageClasses(CoverageSummary pkg, CoverageSummary[] classes) throws Exception {
        // create directory corresponding to package structure
        File packageDir = new File(outputDir, packageToPath(pkg.getPackage()));
        // Source pages may have created this directory already; an existing directory is accepted,
        // and only a failed creation throws.
        if (!packageDir.mkdirs() && !packageDir.isDirectory()) {
            throw new IOException("Failed to create directory " + packageDir);
        }

        Arrays.sort(classes, nameComparator);

        // Uses the same template as renderAllClasses; the pkg entry and topLevel FALSE mark this
        // as the per-package list.
        File dest = new File(packageDir, "pkg-classes.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "pkg-classes.html");
        populateContext(ctx);
        ctx.put("pkg", pkg);
        ctx.put("classlist", classes);
        ctx.put("topLevel", Boolean.FALSE);
        ctx.put("title", "Classes");

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", ctx, out);
        } finally {
            out.close();
        }
    }


    /**
     * Generates the classes summary page.
     *
     * @throws Exception
     */
    private void renderPackageSummary(CoverageSummary pkg, CoverageSummary[] classes) throws Exception {
        // create directory corresponding to package structure
        File packageDir = new File(outputDir, packageToPath(pkg.getPackage()));
        // renderPackageClasses has just created this directory, so the isDirectory test normally
        // accepts it.
        if (!packageDir.mkdirs() && !packageDir.isDirectory()) {
            throw new IOException("Failed to create directory " + packageDir);
        }


        //------------------------------------------------------------------------
        Arrays.sort(classes, coverageComparator);

        // headerStats is the model's package report here, while classlist holds the classes in
        // coverage order.
        File dest = new File(packageDir, "pkg-summary.html");

        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "pkg-summary.html");
        populateContext(ctx);
        ctx.put("pkg", pkg);
        ctx.put("package", pkg.getPackage());
        ctx.put("headerStats", coverageModel.getPackageReport(pkg));
        ctx.put("classlist", classes);
        ctx.put("toplevel", Boolean.FALSE);
        ctx.put("title", "Classes");

        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/pkg-summary.vm", "ASCII", ctx, out);
        } finally {
            out.close();
        }
    }


    /**
     * @param packageName Package to which the srcfile belongs
     * @param fileCov     FileCoverage object for the source
     * @throws Exception error occurred generating the file.
     */
    private void renderSourceFile(String packageName, FileCoverage fileCov)
            throws Exception {
        // Writes one page per source file into its package directory, named after the file.
        // Example: /src/a/b/Foo.java gives Foo.html in a/b/. A file name without a dot gives just
        // "html", because lastIndexOf returns -1 and the prefix is empty.
        String fullName = fileCov.getFilename();

        // name of the java src file
        String srcName = new File(fullName).getName();
        // name of the corresponding html page.
        String pageName = srcName.substring(0, srcName.lastIndexOf(".") + 1) + "html";


        File packageDir = new File(outputDir, packageToPath(packageName));
        // When source output is on, the first file of a package creates its directory here.
        if (!packageDir.mkdirs() && !packageDir.isDirectory()) {
            throw new IOException("Failed to create directory " + packageDir);
        }
        File dest = new File(packageDir, pageName);

        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", pageName);
        populateContext(ctx);
        ctx.put("package", packageName);
        ctx.put("headerStats", coverageModel.getFileReport(fileCov));
        ctx.put("file", fileCov);
        ctx.put("basename", srcName);
        // A failure to read the source is not fatal: the page is still written, with an errormsg
        // entry and without renderInfo or outofdate.
        try {
            SrcRenderInfo[] rows = buildRenderInfo(fileCov);
            ctx.put("renderInfo", rows);
            ctx.put("outofdate", (fileCov.isUpToDate()) ? Boolean.FALSE : Boolean.TRUE);
        } catch (IOException ex) {
            ctx.put("errormsg", "problem rendering source");
        }

        FileOutputStream os = new FileOutputStream(dest);
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/src-file.vm", "ASCII", ctx, out);
        } finally {
            out.close();
        }
    }


    /**
     * Render java source lines with linecount coverage info applied.
     *
     * @throws IOException failed to read source.
     */


    private SrcRenderInfo[] buildRenderInfo(FileCoverage fileCov)
            throws IOException {
        // Produces one row per line counted in the coverage data, not per line in the file. Row i
        // pairs source line i+1 with methods[i], statements[i], conditions[i] and classInfos[i],
        // which must each have at least lineCount entries. If the file is shorter, readLine
        // returns null and highlightLine gives an empty source cell; lines beyond lineCount are
        // never read.
        int lineCount = fileCov.getLineCount();

        SrcRenderInfo[] rows = new SrcRenderInfo[lineCount];

        LineNumberReader srcReader;
        Reader fr = null;

        // open the source file
        if (fileCov.getEncoding() == null) {
            // default platform encoding
            fr = new FileReader(fileCov.getFilename());
        } else {
            // An unknown encoding name makes the InputStreamReader constructor throw
            // UnsupportedEncodingException, an IOException, so the raw stream is closed before the
            // rethrow.
            FileInputStream fileInputStream = new FileInputStream(fileCov.getFilename());
            try {
                fr = new InputStreamReader(fileInputStream, fileCov.getEncoding());
            } catch (IOException ex) {
                fileInputStream.close();
                throw ex;
            }
        }
        srcReader = new LineNumberReader(new BufferedReader(fr));

        // The reset keeps a block comment left open at the end of the previous file from colouring
        // this one.
        inBlockComment = false;

        // Built once per file: tab width 4 gives four spaces, and 0 gives an empty string.
        String tawrep = "";
        for (int i = 0; i < reportConfig.getFormat().getTabWidth(); i++) {
            tawrep += " ";
        }

        String s;
        // for each src line, find the coverage recorded for this line.
        for (int i = 0; i < lineCount; i++) {
            s = srcReader.readLine();

            // coverageVal -1 means no method, statement or condition entry has supplied a count
            // yet; uncounted lines keep the non-breaking-space placeholder.
            boolean hilight = false;
            boolean hilightSrc = false;
            boolean hasStart = false;
            String coverage = "&nbsp;";
            String classname = "", coverageMsg = "";
            int coverageVal = -1;

            // The method entry is taken first. A statement entry, and then a condition entry, can
            // replace it only while no highlighted entry has been taken, and only if nothing was
            // counted yet or the new entry is itself highlighted. Example: a method with 3 hits
            // that is not highlighted, plus a highlighted statement with 0 hits: the statement
            // wins, the line shows 0, and the condition is skipped.
            if (fileCov.methods[i] != null) {
                coverageMsg = fileCov.methods[i].getMessage();
                coverageVal = fileCov.methods[i].getHits();
                hilightSrc = fileCov.methods[i].isHighlight();
            }
            if (!hilightSrc && fileCov.statements[i] != null) {
                // only take over if nothing was counted yet, or this entry
                // is highlighted.
                if (coverageVal < 0 || fileCov.statements[i].isHighlight()) {
                    coverageMsg = fileCov.statements[i].getMessage();
                    coverageVal = fileCov.statements[i].getHits();
                    hilightSrc = fileCov.statements[i].isHighlight();
                }
            }
            if (!hilightSrc && fileCov.conditions[i] != null) {
                // only take over if nothing was counted yet, or this entry
                // is highlighted.
                if (coverageVal < 0 || fileCov.conditions[i].isHighlight()) {
                    coverageMsg = fileCov.conditions[i].getMessage();
                    coverageVal = fileCov.conditions[i].getHits();
                    hilightSrc = fileCov.conditions[i].isHighlight();
                    if (!fileCov.conditions[i].isEvaluated()) {
                        // A branch without a count shows "?". Because the placeholder is no longer
                        // "&nbsp;", line 1038 keeps the "?" instead of a number.
                        coverage = "?";
                    }
                }
            }

            // Any entry that was taken, even one with 0 hits, marks the line as counted. The count
            // replaces the placeholder unless a condition has already set "?"; for example, 7 hits
            // gives coverageStr "7".
            if (coverageVal >= 0) {
                hilight = true;
                if (coverage.equals("&nbsp;")) {
                    coverage = coverageVal + "";
                }
            }


            // check if this line begins a class
            if (fileCov.classInfos[i] != null) {
                hasStart = true;
                // strip leading package
                classname = fileCov.classInfos[i].getName();
                // Drops the text up to and including the first dot, so a.b.Foo becomes b.Foo; a
                // name with no dot stays whole, because indexOf returns -1.
                classname = classname.substring(classname.indexOf(".") + 1);
            }

            SrcRenderInfo sri = new SrcRenderInfo();
            // Highlighted entries style all three cells. Counted but unhighlighted lines style the
            // number and count cells. Other lines use the plain styles. The source cell of every
            // line that is not highlighted also marks class starts.
            if (hilightSrc) {
                sri.lineNumberCSS = "lineCountHilight";
                sri.coverageCountCSS = "coverageCountHilight";
                sri.sourceCSS = "srcHilight";
            } else if (hilight) {
                sri.lineNumberCSS = "lineCountHilight";
                sri.coverageCountCSS = "lineCountHilight";
                sri.sourceCSS = hasStart ? "srcLineClassStart" : "srcLine";
            } else {
                sri.lineNumberCSS = "lineCount";
                sri.coverageCountCSS = "coverageCount";
                sri.sourceCSS = hasStart ? "srcLineClassStart" : "srcLine";
            }
            // An out-of-date file overrides the line-number style on every row, whatever the
            // coverage state.
            if (!fileCov.isUpToDate()) {
                sri.lineNumberCSS = "lineWarning";
            }

            sri.hilight = hilight;
            sri.hilightSrc = hilightSrc;
            sri.coverageStr = coverage;
            sri.msg = coverageMsg;
            sri.classStart = hasStart;
            sri.classname = classname;
            // The result depends on inBlockComment as left by the previous line.
            sri.src = highlightLine(s, tawrep);
            rows[i] = sri;
        }
        srcReader.close();
        return rows;
    }


    /**
     * Converts one raw source line to HTML. It escapes <, > and &, expands tabs to tawrep, and
     * wraps comments, string literals, keywords and known javadoc tags in CSS spans. The scan runs
     * left to right with one character of lookahead; branches that consume several characters
     * leave i on the last one, and the shared i++ at the bottom steps past it. Block-comment state
     * lives in a field and spans lines, while string state is local and resets each line.
     */
    public String highlightLine(String rawsrc, String tawrep) {
        if (rawsrc == null) {
            return "";
        }
        // Black-and-white mode adds no spans and only escapes; escapeHtml expands a tab to four
        // spaces, whatever tawrep holds.
        if (reportConfig.getFormat().getBw()) {
            return escapeHtml(rawsrc);
        }

        boolean inStringConst = false;
        int i = 0;

        // will hold escaped string
        StringBuffer escaped = new StringBuffer(rawsrc.length() * 3);

        // if we're still in a block comment,  make sure we turn on
        // the block comment span at the start.
        if (inBlockComment) {
            escaped.append(commentSpanOpen);
        }

        while (i < rawsrc.length()) {
            char firstChar = rawsrc.charAt(i);
            // At the last character nextChar is '\0', which matches none of the lookahead tests.
            char nextChar = '\0';
            if (i + 1 < rawsrc.length()) {
                nextChar = rawsrc.charAt(i + 1);
            }

            // A slash opens a comment only outside strings and block comments, so // inside a
            // string literal stays part of the string.
            if (!inBlockComment && !inStringConst && firstChar == '/') {
                // check if this starts a comment
                if (nextChar == '/') {
                    // line comment.
                    escaped.append(commentSpanOpen);
                    // The rest of the line is escaped as one comment, and moving i to the end
                    // finishes the loop.
                    escaped.append(escapeHtml(rawsrc.substring(i)));
                    escaped.append(closeCommentSpan);
                    i = rawsrc.length();
                } else if (nextChar == '*') {
                    // block comment
                    escaped.append(commentSpanOpen).append("/*");
                    i++;
                    inBlockComment = true;
                } else {
                    // just a div symbol. deal with it as per usual.
                    escaped.append(firstChar);
                }
            } else if (!inBlockComment && firstChar == '"') {
                // A quote right after a backslash is copied as is and does not change the string
                // state; quotes inside block comments never reach this branch.
                if (i > 0 && rawsrc.charAt(i - 1) == '\\') {
                    // escaped quote - do NOT flip state
                    escaped.append(firstChar);
                } else {
                    // The closing quote is written before the span ends and the opening quote
                    // after it starts, so the span covers both quotes.
                    if (inStringConst) {
                        inStringConst = false;
                        escaped.append("\"").append(closeStringSpan);
                    } else {
                        inStringConst = true;
                        escaped.append(stringSpanOpen).append("\"");
                    }
                }
            } else if (inBlockComment && firstChar == '*' && nextChar == '/') {
                // end of block coment
                inBlockComment = false;
                // The delimiter goes inside the span; this i++ plus the loop's i++ step past both
                // characters.
                escaped.append("*/").append(closeCommentSpan);
                i++;
            } else if (inBlockComment && firstChar == '@' && Character.isLetter(nextChar)) {
                // render javadoc references to things
                String javadocTag = "" + firstChar + "" + nextChar;
                // Gathers the @ and the letters after it. Example "@param x": i moves past "@p",
                // the loop adds "aram" and stops at the space. "param" is in javadocTags, so
                // @param gets the javadoc span, and the i-- below lets the bottom i++ land on the
                // space.
                i += 2;
                while (i < rawsrc.length() && Character.isLetter(rawsrc.charAt(i))) {
                    javadocTag += rawsrc.charAt(i);
                    i++;
                }
                if (javadocTags.contains(javadocTag.substring(1))) {
                    escaped.append(javadocSpanOpen).append(javadocTag).append(closeJavadocSpan);
                } else {
                    escaped.append(javadocTag);
                }
                i--;
            } else if (!inStringConst && !inBlockComment && Character.isLetter(firstChar)
                    && Character.isLetter(nextChar)) {
                // possible keyword.
                String keyword = "" + firstChar + "" + nextChar;
                // 2 comes from extra 2 char lookahead.
                i += 2;
                // A word enters this branch only if it starts with two letters, and then continues
                // over any Java identifier characters, so ifx is looked up whole and not matched
                // as if. Single letters, and letters followed by a digit, fall through to the
                // escaping branch one character at a time.
                while (i < rawsrc.length() && Character.isJavaIdentifierPart(rawsrc.charAt(i))) {
                    keyword += rawsrc.charAt(i);
                    i++;
                }
                if (javaKeywords.contains(keyword)) {
                    escaped.append(keywordSpanOpen).append(keyword).append(closeKeywordSpan);
                } else {
                    escaped.append(keyword);
                }
                // Steps back onto the last consumed character, since the bottom i++ always
                // advances once more.
                i--;
            } else {
                // anything else, so we just escape the char.
                switch (firstChar) {
                    // In strings and block comments, every character except quotes, comment ends
                    // and javadoc tags is handled by this switch.
                    case '<':
                        escaped.append("&lt;");
                        break;
                    case '>':
                        escaped.append("&gt;");
                        break;
                    case '&':
                        escaped.append("&amp;");
                        break;
                    case ' ':
                        escaped.append(" ");
                        break;
                    case '\t':
                        // Tabs expand to the per-file tawrep string built from the configured
                        // width.
                        escaped.append(tawrep);
                        break;
                    default:
                        escaped.append(firstChar);
                }
            }
            i++;
        }
        // if we exited inside a block comment, close it.
        if (inBlockComment) {
            // Closes the span for this line only; inBlockComment stays true, so the next line
            // reopens it at its start, and each row's HTML stays balanced on its own.
            escaped.append(closeCommentSpan);
        }
        return escaped.toString();
    }


    /**
     * Escapes the string, replacing offending html entities
     * with their escaped equivalents.
     */
    private String escapeHtml(String s) {
        // Replaces the same three characters as highlightLine and gives an empty string for null.
        // Example: "a<b && c" becomes "a&lt;b &amp;&amp; c".
        if (s == null) {
            return "";
        }
        // Three times the length is only the starting capacity; the buffer grows if the entities
        // need more room.
        StringBuffer escaped = new StringBuffer(s.length() * 3);
        int len = s.length();
        for (int i = 0; i < len; i++) {
            switch (s.charAt(i)) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case ' ':
                    escaped.append(" ");
                    break;
                case '\t':
                    escaped.append("    ");
                    break;
                default:
                    escaped.append(s.charAt(i));
            }
        }
        return escaped.toString();
    }


    private String packageToPath(String pkg) {
        // Maps a dotted package name to a relative directory with a trailing separator; for
        // example, a.b becomes a/b/ where the separator is a slash.
        return pkg.replace('.', File.separatorChar) + File.separator;
    }

    /**
     * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
        // same message, so callers need no try block.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
