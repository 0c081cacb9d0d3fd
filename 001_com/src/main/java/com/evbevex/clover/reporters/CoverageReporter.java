package com.evbevex.clover.reporters;

/**
 * A report of the current coverage: the whole project, or one package.
 */
public class CoverageReporter extends Report {
    public static final int XML = ReportFormat.TYPE_XML;
    public static final int PDF = ReportFormat.TYPE_PDF;
    public static final int HTML = ReportFormat.TYPE_HTML;

    /** The settings the PDF command line fills in. */
    public static final CoverageReporter DEFAULT_REPORTER = new CoverageReporter(PDF);

    private String packageName;
    private boolean summary;

    public CoverageReporter() {
        this(HTML);
    }

    /** @param kind XML, PDF or HTML: the format the report starts with */
    public CoverageReporter(int kind) {
        setFormat(kind == XML ? ReportFormat.XML : kind == PDF ? ReportFormat.PDF : ReportFormat.HTML);
    }

    /** The package reported on; null for the whole project. */
    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    /** Whether only project and package metrics are written (XML). */
    public boolean getSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }
}
