/*
 * Renders a coverage or historical report as a PDF using iText. A PDFReporter does all its work in
 * its constructor: it checks a feature for the report kind, takes colours and page size from the
 * report's format, opens a Document bound to a PdfWriter on the output file, then hands off to
 * writeCoverageReport or writeHistoricalReport, which append content built by PdfContent. The
 * command-line path runs main, then mainImpl, which builds a Report from the arguments in
 * parseArgs and constructs the reporter, turning any failure into status 1. The document, writer,
 * colours, title and page size fields are set once per run and shared by the write methods.
 */
package com.evbevex.clover.reporters.pdf;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.model.CoverageReport;
import com.evbevex.clover.model.ModelFilters;
import com.evbevex.clover.model.ModelLoader;
import com.evbevex.clover.model.PackageEntry;
import com.evbevex.clover.model.Project;
import com.evbevex.clover.reporters.CoverageReporter;
import com.evbevex.clover.reporters.HistoricalReporter;
import com.evbevex.clover.reporters.Report;
import com.evbevex.clover.reporters.ReportFormat;
import com.evbevex.clover.reporters.util.SeriesSelector;
import com.evbevex.clover.reporters.util.ReportSummary;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** PDF reporter
 */
public class PDFReporter {
    /**
     * Shared by every instance; mainImpl also starts the licence check with it, so the start-up
     * messages go through the same logger.
     */
    private static final Logger log = Logger.getInstance();
    /**
     * Created in the constructor and kept open while the write methods add to it; the
     * constructor's finally block closes it if an error left it open.
     */
    private Document document;
    /**
     * Bound to document and the output file, and also carries the page header event.
     */
    private PdfWriter pdfWriter;
    private final Report reporter;
    /**
     * One of the two ReportColors palettes, picked by the format's black-and-white flag.
     */
    private ReportColors colors;
    private String title;
    /**
     * Never null once set, because a missing anchor becomes the empty string.
     */
    private String titleAnchor;
    /**
     * The resolved page rectangle; chart widths are derived from its width.
     */
    private Rectangle pageSize;

    /**
     * Keys are matched exactly, so only "A4" and "LETTER" resolve; any other string falls back to
     * DEFAULT_PAGE_SIZE with a warning.
     */
    private static final Map PAGE_SIZES = new HashMap();
    static {
        PAGE_SIZES.put("A4", PageSize.A4);
        PAGE_SIZES.put("LETTER", PageSize.LETTER);
    }
    private static final Rectangle DEFAULT_PAGE_SIZE = PageSize.A4;

    /**
     * Maps the format's page-size name to an iText rectangle: null gives the default with no
     * warning, an unknown name such as "a4" logs a warning and gives the default, and "LETTER"
     * gives PageSize.LETTER.
     */
    private Rectangle resolvePageSize() {
        Rectangle s;
        String pageSize =  reporter.getFormat().getPageSize();
        if (pageSize != null) {            
            s = (Rectangle) PAGE_SIZES.get(pageSize);
            if (s == null) {
                log.warn("Unsupported Page Size '" + pageSize + "', using default.");
                s = DEFAULT_PAGE_SIZE;
            }
        }
        else
            s = DEFAULT_PAGE_SIZE;
        return s;
    }

    /**
     * Runs a whole report just by constructing a PDFReporter; the instance is not needed
     * afterwards, and failures surface as CloverException.
     */
    public static void generate(Report reporter) throws CloverException {
        PDFReporter pdfReporter = new PDFReporter(reporter);
    }

    /**
     * Does the entire rendering: feature check, early exit when there is nothing to report,
     * document setup, content, then close.
     */
    private PDFReporter(Report reporter) throws CloverException {
        this.reporter = reporter;
        CoverageModel coverageElements = null;

        try {
            if (reporter instanceof CoverageReporter) {
                // The feature checked depends on the report kind, and the check happens before the
                // output file is opened.
                CloverStartup.checkFeature(8L);
                coverageElements = reporter.getCoverageModel();
                // Without recorded runs the report is skipped unless the caller forces it;
                // returning here leaves document null, so the finally block has nothing to close.
                if (!reporter.isAlwaysReport() && (coverageElements.getRunCount() == 0)) {
                    log.warn("No coverage recordings found. No report will be generated.");
                    return;
                }
            } else {
                CloverStartup.checkFeature(32L);
            }

            title = reporter.getTitle();
            titleAnchor = (reporter.getTitleAnchor() != null ? reporter.getTitleAnchor() : "");
            colors = (reporter.getFormat().getBw() ?  ReportColors.blackAndWhite : ReportColors.color );
            pageSize = resolvePageSize();

            // Margins are 25 points on the left, right and top and 35 at the bottom.
            document = new Document(pageSize, 25, 25, 25, 35);
            document.addTitle("Clover Coverage Report");
            document.addCreator("Clover 1.3.4 using iText v0.96");
            // The writer must be attached and the page event registered before open() so the
            // header applies from the first page; the timestamp is taken once, so every page shows
            // the same time.
            pdfWriter = PdfWriter.getInstance(document, new FileOutputStream(reporter.getOutFile()));
            pdfWriter.setPageEvent(new PageHeaderEvent(pageSize, System.currentTimeMillis(), colors));

            document.open();

            if (reporter instanceof CoverageReporter) {
                writeCoverageReport(coverageElements);
            }
            else if (reporter instanceof HistoricalReporter) {
                //write historical report
                log.info("Writing historical report to '" + reporter.getOutFile() + "'");
                writeHistoricalReport();
            }
            else {
                // A report that is neither coverage nor historical fails here after the document
                // was opened, and the finally block then closes it.
                throw new CloverException("No report type specified");
            }
            // Closing flushes the PDF; afterwards isOpen() is false, so the finally block does not
            // close it a second time.
            document.close();
            log.info("Done.");
        } catch (DocumentException de) {
            // iText and IO failures are rewrapped keeping only their message, so callers deal with
            // a single exception type.
            throw new CloverException("Report rendering error: " + de.getMessage());
        } catch (IOException ioe) {
            throw new CloverException("IO Exception: " + ioe.getMessage());
        } finally {
            if (document != null && document.isOpen()) {
                document.close();
            }
        }
    }

    /**
     * Starts a fresh page and repeats the report header there; the historical report calls it each
     * time two items have filled a page.
     */
    private void writeHeader() throws DocumentException, IOException {
        document.newPage();
        document.add(PdfContent.createHeader(title, titleAnchor, colors));
        // The debug paragraph appears only when debug and quiet are both on; otherwise a blank
        // paragraph separates the header from what follows.
        if (CoverageOptions.debugEnabled && CoverageOptions.quiet) {
            document.add(PdfContent.createDebugParagraph("Helvetica", 10, colors));
        } else {
            document.add(PdfContent.newParagraph());
        }
    }

    /**
     * Lays out a historical report: summary, optional overview table, one chart per configured
     * snapshot, then an optional movers table, with at most two charts or tables per page after
     * the first.
     */
    private void writeHistoricalReport() throws CloverException, DocumentException, IOException {

        ReportSummary summaryInfo = new ReportSummary(reporter);
        HistoricalReporter hreporter = (HistoricalReporter) reporter;

        // write summary
        document.add(PdfContent.createHistoricalSummary(summaryInfo.getSubjectMetrics(),
                                summaryInfo.getFirstTimestamp(),
                                summaryInfo.getLastTimestamp(),
                                title, titleAnchor,
                                !summaryInfo.isPackageLevel(), colors));

        if (CoverageOptions.debugEnabled) {
            document.add(PdfContent.createDebugParagraph("Helvetica", 10, colors));
        } else {
            document.add(PdfContent.newParagraph());
        }

        // write overview
        if (summaryInfo.showOverview()) {
            // A one-row table holding only the subject's own metrics.
            List metricsList = new LinkedList();
            metricsList.add(summaryInfo.getSubjectMetrics());        // add the package/project summary to the detail table too
            document.add(PdfContent.createMetricsTable(summaryInfo.getSubjectName(), metricsList, colors));
            document.add(PdfContent.newParagraph());
        }

        // Counts items placed on the current page; at 2 the next item first calls writeHeader.
        // With five charts, new pages start before the third and the fifth.
        int linecount = 0;
        List snapshots = hreporter.getCharts(); // snapshots to graph
        // Both lists come from summaryInfo.getHistoricalModels() and are handed unchanged to every
        // chart.
        List modelLabels = new LinkedList(summaryInfo.getHistoricalModels().keySet());
        List models = new LinkedList(summaryInfo.getHistoricalModels().values());

        // Entries that are neither coverage nor metrics snapshots are skipped and do not count
        // toward linecount.
        int size = snapshots.size();
        for (int i = 0; i < size; i++) {
            if (linecount == 2) {
                writeHeader();
                linecount = 0;
            }
            if (snapshots.get(i) instanceof Report.Coverage) {
                Report.Coverage covsnapshot = (Report.Coverage) snapshots.get(i);

                SeriesSelector filterSet = covsnapshot.getInclude();
                // Charts are a third of the page width; on A4 (595 points wide) that is about 196
                // points.
                document.add(PdfContent.createCoverageChart(0.33f *pageSize.getWidth(), modelLabels,models, filterSet, colors));
                document.add(PdfContent.newParagraph());
                linecount++;
            } else if (snapshots.get(i) instanceof HistoricalReporter.Metrics) {
                HistoricalReporter.Metrics metricssnapshot = (HistoricalReporter.Metrics) snapshots.get(i);

                SeriesSelector filterSet = metricssnapshot.getInclude();
                document.add(PdfContent.createMetricsChart(0.33f *pageSize.getWidth(), modelLabels, models, metricssnapshot.getLogScale(), filterSet, colors));
                document.add(PdfContent.newParagraph());
                linecount++;
            }

        }
        // movers
        if (summaryInfo.showMovers()) {

            // The movers table counts as a page item too, so it starts a new page when two charts
            // already fill the current one; linecount is not raised after it because nothing
            // follows.
            if (linecount == 2) {
                writeHeader();
                linecount = 0;
            }

            // Both the requested and the actual movers interval are passed so the table can show
            // each; threshold and range come from the historical reporter's movers settings.
            document.add(PdfContent.createMoversTable(summaryInfo.getMoversList(),
                    summaryInfo.getRequestedMoversInterval().toSensibleString(),
                    summaryInfo.getMoversInterval().toSensibleString(),
                    hreporter.getMovers().getThreshold().getValue(), true, true, hreporter.getMovers().getRange(), colors));
        }
    }

    /**
     * Writes a coverage report for one named package (listing its classes) or for the whole
     * project (listing its packages): a summary, a one-row table for the subject, then a sorted
     * table of its children.
     */
    private void writeCoverageReport(CoverageModel coverageElements) throws CloverException, DocumentException, IOException {
        log.info("Writing report to '" + reporter.getOutFile() + "'");
        CoverageReport ml = ModelLoader.getFromCloverDbModel(title, coverageElements);
        Project basemodel = ml.getProject();
        // Renamed so the root's row in the summary table reads "Project".
        basemodel.setName("Project");

        List summarymetrics = new LinkedList();

        List metricss;
        String summarytype;
        String listtitle;

        String packageName = ((CoverageReporter) reporter).getPackage();
        // A null or empty package name selects the project report.
        if (packageName != null && packageName.length() > 0) {
            PackageEntry pkg_entry = basemodel.getNamedPackage(packageName);
            // An unknown package stops the report with an exception after the document was opened;
            // the constructor's finally block closes it.
            if (pkg_entry == null) {
                throw new CloverException("Package '" + packageName + "' not found.");
            }
            log.debug("creating package summary report");
            summarymetrics.add(pkg_entry);
            metricss = pkg_entry.getClasses();
            summarytype = "Package";
            listtitle = "Classes";
            document.add(PdfContent.createSummary(pkg_entry, basemodel.getTimestamp(), title, titleAnchor, colors));
        } else {
            log.debug("creating project summary report");
            summarymetrics.add(basemodel);
            metricss = basemodel.getPackages();

            log.debug("num packages = " + metricss.size());
            // The project's summary table gets an empty heading, while a package's is headed
            // "Package".
            summarytype = "";
            listtitle = "Packages";
            document.add(PdfContent.createSummary(basemodel, basemodel.getTimestamp(), title, titleAnchor, colors));
        }

        if (CoverageOptions.debugEnabled) {
            document.add(PdfContent.createDebugParagraph("Helvetica", 10, colors));
        } else {
            document.add(PdfContent.newParagraph());
        }
        document.add(PdfContent.createMetricsTable(summarytype, summarymetrics, colors));
        document.add(PdfContent.newParagraph());

        // Unless empty entries are requested, children with no metrics are dropped before sorting.
        if (!reporter.getFormat().getShowEmpty())
            metricss = ModelFilters.filterHasMetricsList(metricss, ModelFilters.NON_EMPTY_FILTER);

        // Sorts in place with the comparator named by the orderby option.
        Collections.sort(metricss, ModelFilters.getHasMetricsComparator(reporter.getFormat().getOrderby()));
        document.add(PdfContent.createMetricsTable(listtitle, metricss, colors));
    }


    //=======================================================================
    public static void main(String[] args) {
        // The status from mainImpl is not passed on as the process exit code.
        mainImpl(args);
    }

    /**
     * Returns 0 when the report is rendered and 1 when the arguments are rejected or rendering
     * throws; the error is logged with its stack trace instead of being rethrown.
     */
    public static int mainImpl(String[] args) {
        CloverStartup.initialize(log);

        Report reporter = parseArgs(args);
        if (reporter == null) {
            return 1;
        }
        try {
            PDFReporter _pdfreporter = new PDFReporter(reporter);
            return 0;
        } catch (Exception e) {
            log.error("A problem was encountered while rendering the report: " + e.getMessage(), e);
            return 1;
        }
    }

    /**
     * Builds the Report from command-line flags, returning null after printing usage when a value
     * is missing, a span is malformed or validate() fails. Options are applied to the object from
     * CoverageReporter.DEFAULT_REPORTER after the default format is set on it.
     */
    private static Report parseArgs(String[] args) {
        Report reporter = CoverageReporter.DEFAULT_REPORTER;

        reporter.setFormat(ReportFormat.DEFAULT_FORMAT);

        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-o") || args[i].equals("--outputfile")) {
                    // Flags that take a value read it with args[++i], so the loop skips over it;
                    // such a flag at the end of args overruns the array and is reported as a
                    // missing parameter.
                    reporter.setOutFile(new File(args[++i]));
                }
                else if (args[i].equals("-i") || args[i].equals("--initstring")) {
                    reporter.setInitString(args[++i]);
                }
                else if (args[i].equals("-t") || args[i].equals("--title")) {
                    reporter.setTitle(args[++i]);
                }
                else if (args[i].equals("-p") || args[i].equals("--pagesize")) {
                    reporter.getFormat().setPageSize(args[++i]);
                }
                else if (args[i].equals("-b") || args[i].equals("--hidebars")) {
                    reporter.getFormat().setShowBars(false);
                }
                else if (args[i].equals("-e") || args[i].equals("--showempty")) {
                    reporter.getFormat().setShowEmpty(true);
                }
                else if (args[i].equals("-s") || args[i].equals("--span")) {
                    String val = args[++i];
                    try {
                        // Interval parses values like "60s" or "1d"; a NumberFormatException ends
                        // parsing with usage text.
                        Interval sp = new Interval(val);
                        reporter.setSpan(sp);
                    } catch (NumberFormatException nfe) {
                        printUsage("Invalid interval format. Should be integer followed by unit (s, m, h, d, w).");
                        return null;
                    }
                } else if (args[i].equals("-c") || args[i].equals("--orderby")) {
                    reporter.getFormat().setOrderby(args[++i]);
                } else if (args[i].equals("-d") || args[i].equals("--debug")) {
                    // Debug and verbose switch the logger globally and take effect at once, not
                    // through the report.
                    Logger.setDebugMode(true);
                } else if (args[i].equals("-v") || args[i].equals("--verbose")) {
                    Logger.setVerboseMode(true);
                } else if (args[i].equals("-l") || args[i].equals("--ignore")) {
                    String val = args[++i];
                    reporter.getFormat().setFilter(val);
                }
            }
            // Unrecognised flags are ignored; only validate() decides whether the collected
            // settings are accepted, and its reason is shown in the usage text.
            if (!reporter.validate()) {
                printUsage(reporter.getValidationFailureReason());
                reporter = null;
            }

            return reporter;
        } catch (ArrayIndexOutOfBoundsException e) {
            printUsage("Missing a parameter.");
            return null;
        }
    }

    /**
     * Prints an optional error line, then the option list, to standard error; a null message
     * prints only the usage.
     */
    private static void printUsage(String message) {
        System.err.println();
        if (message != null) {
            System.err.println("  *** ERROR: " + message);
        }
        System.err.println();
        // The class name in the usage line comes from reporterClass, loaded on first use and
        // cached in the static field.
        System.err.println("  USAGE: " + (reporterClass == null ? (reporterClass = loadClass("com.evbevex.clover.reporters.pdf.PDFReporter")) : reporterClass).getName() + " [OPTIONS] PARAMS\n\n" +
                "  PARAMS:\n" +
                "    -i, --initstring <string>\tclover initstring\n\n" +
                "    -o, --outputfile < file>\tfile to write PDF to.\n\n" +
                "  OPTIONS:\n" +
                "    -t, --title <string>\treport title.\n\n" +
                "    -e, --showempty\t\tshow classes/packages even if they don't have any\n" +
                "\t\t\t\tstatements, methods or conditionals. default is false\n\n" +
                "    -b, --hidebars\t\tdon't render coverage bars. default is false.\n\n" +
                "    -p, --pagesize <size>\tPage size to use. Valid values are \"A4\",\"Letter\". Default is \"A4\".\n\n" +
                "    -s, --span <interval>\tSpecifies how far back in time to\n" +
                "\t\t\t\tinclude coverage recordings from since the last Clover build. In Interval\n" +
                "\t\t\t\tformat. \"60s\" = 60 seconds, \"1h\" = 1 hour, \"1d\" = 1 day etc.\n\n" +
                "    -d, --debug \t\tswitch logging level to debug\n\n" +
                "    -v, --verbose \t\tswitch logging level to verbose\n\n" +
                "    -l, --ignore <string>\tcomma or space separated list of blocks to ignore\n" +
                "\t\t\t\twhen generating coverage reports. Most useful one is \"catch\".\n" +
                "\t\t\t\tvalid values are \"static\",\"instance\",\"constructor\",\"method\",\"switch\",\n" +
                "\t\t\t\t\"while\",\"do\",\"for\",\"if\",\"else\",\"try\",\"catch\",\"finally\",\"sync\"\n\n" +
                "    -c, --orderby <compname>\tcomparator to use when listing packages and classes.\n" +
                "\t\t\t\tvalid values are \"alpha\" - alphabetic, \"desc\" - coverage descending,\n" +
                "\t\t\t\t\"asc\" - coverage ascending. default is \"asc\".\n\n"
        );
    } // private static void printUsage(String message)



    /**
     * Filled by printUsage, and null until usage is first printed.
     */
    static Class reporterClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
