package com.evbevex.clover.reporters;

import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.ProgressListener;
import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.reporters.util.SeriesSelector;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The settings of one report: where the coverage comes from, where the output goes, its title and
 * its {@link ReportFormat}.
 */
public abstract class Report {

    /** A coverage chart of a historical report; getInclude() picks its series. */
    public static class Coverage {
        private SeriesSelector include = new SeriesSelector("total, methods, statements, conditionals");

        public SeriesSelector getInclude() {
            return include;
        }

        public void setInclude(String series) {
            include = new SeriesSelector(series);
        }
    }

    private String initString;
    private File outFile;
    private String title;
    private String titleAnchor;
    private String titleTarget;
    private ReportFormat format;
    private Interval span;
    private boolean alwaysReport;
    private boolean compress;
    private Date effectiveDate;
    private String validationFailureReason;

    /** The coverage database path. */
    public String getInitString() {
        return initString;
    }

    public void setInitString(String initString) {
        this.initString = initString;
    }

    public File getOutFile() {
        return outFile;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleAnchor() {
        return titleAnchor;
    }

    public void setTitleAnchor(String titleAnchor) {
        this.titleAnchor = titleAnchor;
    }

    public String getTitleTarget() {
        return titleTarget;
    }

    public void setTitleTarget(String titleTarget) {
        this.titleTarget = titleTarget;
    }

    public ReportFormat getFormat() {
        return format;
    }

    /** Stores a copy, so changes through getFormat() stay with this report. */
    public void setFormat(ReportFormat format) {
        this.format = (format == null) ? null : new ReportFormat(format);
    }

    public Interval getSpan() {
        return span;
    }

    /** How far back before the last build recordings are read; null for the default. */
    public void setSpan(Interval span) {
        this.span = span;
    }

    /** Whether a report is written even when there are no recordings. */
    public boolean isAlwaysReport() {
        return alwaysReport;
    }

    public void setAlwaysReport(boolean alwaysReport) {
        this.alwaysReport = alwaysReport;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /** A date that replaces the model's timestamp in the output; null for none. */
    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    /**
     * Opens the coverage database with the span and the format's context filter.
     */
    public CoverageModel getCoverageModel() throws IOException {
        long spanMillis = (span == null) ? 0L : span.getValueInMillis();
        return new CoverageModel(initString, spanMillis,
                format == null ? null : format.getFilter(), (ProgressListener) null);
    }

    /**
     * True when the settings are complete; otherwise getValidationFailureReason() tells why.
     */
    public boolean validate() {
        validationFailureReason = checkSettings();
        return validationFailureReason == null;
    }

    public String getValidationFailureReason() {
        return validationFailureReason;
    }

    /** The reason the settings are incomplete, or null. */
    protected String checkSettings() {
        if (initString == null || initString.length() == 0) {
            return "No coverage database (initstring) specified.";
        }
        // An empty path, as a form's empty field gives, counts as none.
        if (outFile == null || outFile.getPath().length() == 0) {
            return "No output file or directory specified.";
        }
        if (format == null) {
            return "No report format specified.";
        }
        return null;
    }
}
