package com.evbevex.clover.reporters;

import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.reporters.util.SeriesSelector;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * A report of coverage over time. Its history points are XML coverage reports (as written by the
 * XML reporter) in one directory; each file is one point in time.
 */
public class HistoricalReporter extends Report {

    /** A metrics chart (counts of packages, files, classes, lines, ...). */
    public static class Metrics {
        private SeriesSelector include = new SeriesSelector("loc, ncloc, methods, statements");
        private boolean logScale = true;

        public SeriesSelector getInclude() {
            return include;
        }

        public void setInclude(String series) {
            include = new SeriesSelector(series);
        }

        public boolean getLogScale() {
            return logScale;
        }

        public void setLogScale(boolean logScale) {
            this.logScale = logScale;
        }
    }

    /** The movers table: classes whose coverage changed by more than a threshold. */
    public static class Movers {
        private Threshold threshold = new Threshold(1f);
        private int range = 5;
        private Interval interval;

        /** The smallest change (in percent points) that counts. */
        public Threshold getThreshold() {
            return threshold;
        }

        public void setThreshold(float percent) {
            threshold = new Threshold(percent);
        }

        /** The most gainers and the most losers listed. */
        public int getRange() {
            return range;
        }

        public void setRange(int range) {
            this.range = range;
        }

        /** How far back from the last point changes are measured; null means the first point. */
        public Interval getInterval() {
            return interval;
        }

        public void setInterval(Interval interval) {
            this.interval = interval;
        }
    }

    /** A change threshold in percent points. */
    public static class Threshold {
        private final float value;

        public Threshold(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }

        public String toString() {
            return value + "%";
        }
    }

    private File historyDir;
    private String packageName;
    private boolean overview = true;
    private Movers movers;
    private final List charts = new LinkedList();

    public HistoricalReporter() {
        setFormat(ReportFormat.PDF);
    }

    /** The directory of history points (XML reports). */
    public File getHistoryDir() {
        return historyDir;
    }

    public void setHistoryDir(File historyDir) {
        this.historyDir = historyDir;
    }

    /** The package reported on; null for the whole project. */
    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public boolean isOverview() {
        return overview;
    }

    public void setOverview(boolean overview) {
        this.overview = overview;
    }

    /** The movers settings; null when no movers table is wanted. */
    public Movers getMovers() {
        return movers;
    }

    public void setMovers(Movers movers) {
        this.movers = movers;
    }

    /** The charts, in order: {@link Report.Coverage} and {@link Metrics} entries. */
    public List getCharts() {
        return charts;
    }

    public void addChart(Object chart) {
        charts.add(chart);
    }

    protected String checkSettings() {
        if (historyDir == null || !historyDir.isDirectory()) {
            return "No history directory specified, or it is not a directory.";
        }
        if (getOutFile() == null || getOutFile().getPath().length() == 0) {
            return "No output file or directory specified.";
        }
        if (getFormat() == null) {
            return "No report format specified.";
        }
        return null;
    }
}
