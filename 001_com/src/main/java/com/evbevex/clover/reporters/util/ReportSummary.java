/*
 * The constructor loads once every XML coverage report in a historical report's history directory.
 * It keeps each point's project, and its subject (the whole project, or the named package when one
 * is set), in two maps that share Long timestamp keys, oldest first. The first and last times, the
 * latest subject and the intervals are all read from these maps, which are never empty after
 * construction. Movers compare per-class total coverage, in percent, between a start point chosen
 * from the requested interval and the last point.
 */
package com.evbevex.clover.reporters.util;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.cfg.Interval;
import com.evbevex.clover.model.ClassModel;
import com.evbevex.clover.model.CoverageCalculator;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.model.CoverageReport;
import com.evbevex.clover.model.ModelLoader;
import com.evbevex.clover.model.PackageEntry;
import com.evbevex.clover.model.Project;
import com.evbevex.clover.reporters.HistoricalReporter;
import com.evbevex.clover.reporters.Report;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The history of a historical report: the history points read from its history directory (one
 * XML coverage report each), in time order, with the subject (project or package) of each, and
 * the classes that moved most between two points.
 */
public class ReportSummary {
    private final HistoricalReporter report;
    /* Long timestamp -> CoverageElement (Project or PackageEntry), in time order */
    private final Map models = new LinkedHashMap();
    /* Long timestamp -> Project */
    private final Map projects = new LinkedHashMap();
    /**
     * The timestamp of the point the movers are measured from; it is set at the end of the
     * constructor.
     */
    private long moversFrom;

    public ReportSummary(Report report) throws CloverException {
        if (!(report instanceof HistoricalReporter)) {
            throw new CloverException("Not a historical report");
        }
        this.report = (HistoricalReporter) report;
        File dir = this.report.getHistoryDir();
        // listFiles gives null when the path is not a readable directory, and that case is
        // reported like a missing directory.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            throw new CloverException("Cannot read history directory " + dir);
        }
        TreeMap sorted = new TreeMap();
        for (int i = 0; i < files.length; i++) {
            String n = files[i].getName();
            // Only plain files ending in .xml or .xml.gz are history points; anything else in the
            // directory is ignored.
            if (!files[i].isFile() || !(n.endsWith(".xml") || n.endsWith(".xml.gz"))) {
                continue;
            }
            CoverageReport point;
            try {
                point = ModelLoader.getFromXMLFile(files[i]);
            } catch (Exception e) {
                // One unreadable point fails the whole summary instead of being skipped.
                throw new CloverException("Cannot read history point " + files[i] + ": " + e.getMessage());
            }
            Project project = point.getProject();
            if (project == null) {
                continue;
            }
            // A zero project timestamp falls back to the report's generation time.
            long ts = project.getTimestamp() != 0 ? project.getTimestamp() : point.getGenerated();
            // The TreeMap orders points by time. When two points share a timestamp, only the one
            // read last is kept, and which one that is depends on the listing order.
            sorted.put(new Long(ts), project);
        }
        for (Iterator it = sorted.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Project project = (Project) e.getValue();
            // A point whose project has no such package is dropped from both maps, so the maps
            // keep the same keys.
            CoverageElement subject = isPackageLevel()
                    ? (CoverageElement) project.getNamedPackage(this.report.getPackage()) : project;
            if (subject != null) {
                models.put(e.getKey(), subject);
                projects.put(e.getKey(), project);
            }
        }
        if (models.isEmpty()) {
            throw new CloverException("No history points found in " + dir
                    + (isPackageLevel() ? " for package " + this.report.getPackage() : ""));
        }
        // This must come last, because it reads the first and last timestamps of the filled map.
        moversFrom = findMoversFrom();
    }

    public boolean isPackageLevel() {
        return report.getPackage() != null && report.getPackage().length() > 0;
    }

    public String getSubjectName() {
        return isPackageLevel() ? report.getPackage() : "Project";
    }

    public boolean showOverview() {
        return report.isOverview();
    }

    /** Timestamp (Long) -> subject element of that point, oldest first. */
    public Map getHistoricalModels() {
        return models;
    }

    public long getFirstTimestamp() {
        return ((Long) models.keySet().iterator().next()).longValue();
    }

    public long getLastTimestamp() {
        // Copies the keys to reach the last one, since the linked map gives no direct access to
        // its tail.
        return ((Long) new ArrayList(models.keySet()).get(models.size() - 1)).longValue();
    }

    /** The subject element at the last point. */
    public CoverageElement getSubjectMetrics() {
        return (CoverageElement) models.get(new Long(getLastTimestamp()));
    }

    public boolean showMovers() {
        // Movers need both a movers setting and at least two points to compare.
        return report.getMovers() != null && models.size() > 1;
    }

    /** The span the movers were asked for (the whole history when none was given). */
    public Interval getRequestedMoversInterval() {
        Interval requested = report.getMovers() == null ? null : report.getMovers().getInterval();
        // With no requested interval this is the whole span; for example, points 90 seconds apart
        // give "90s".
        return requested != null ? requested : toInterval(getLastTimestamp() - getFirstTimestamp());
    }

    /** The span the movers were measured over. */
    public Interval getMoversInterval() {
        // This can be longer than requested, because the start is the latest point at or before
        // the boundary.
        return toInterval(getLastTimestamp() - moversFrom);
    }

    /**
     * The classes whose total coverage changed by at least the threshold between the movers'
     * first point and the last point, by ascending change.
     */
    public List getMoversList() {
        List movers = new ArrayList();
        if (!showMovers()) {
            return movers;
        }
        float threshold = report.getMovers().getThreshold().getValue();
        Map before = classCoverage((Project) projects.get(new Long(moversFrom)));
        Map now = classCoverage((Project) projects.get(new Long(getLastTimestamp())));
        // Only classes present at both points are compared; classes that were added or removed are
        // not movers.
        for (Iterator it = now.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Float pcBefore = (Float) before.get(e.getKey());
            if (pcBefore == null) {
                continue;
            }
            Mover m = new Mover((String) e.getKey(), pcBefore.floatValue(), ((Float) e.getValue()).floatValue());
            // The non-zero test keeps unchanged classes out even with a zero threshold. For
            // example, 50.0 before and 78.6 now give +28.6, which is kept for a threshold of 5.
            if (Math.abs(m.getPcDiff()) >= threshold && m.getPcDiff() != 0) {
                movers.add(m);
            }
        }
        // Sorted by ascending change, the order createMoversTable reads: biggest losers first,
        // biggest gainers last.
        Collections.sort(movers, new Comparator() {
            public int compare(Object a, Object b) {
                return Float.compare(((Mover) a).getPcDiff(), ((Mover) b).getPcDiff());
            }
        });
        return movers;
    }

    /* qualified class name -> total coverage in percent (classes with something to cover) */
    private Map classCoverage(Project project) {
        Map result = new HashMap();
        List pkgs = project.getPackages();
        for (Iterator i = pkgs.iterator(); i.hasNext();) {
            PackageEntry pkg = (PackageEntry) i.next();
            if (isPackageLevel() && !pkg.getName().equals(report.getPackage())) {
                continue;
            }
            for (Iterator j = pkg.getClasses().iterator(); j.hasNext();) {
                ClassModel c = (ClassModel) j.next();
                float pc = CoverageCalculator.getInstance().getPcTotalCoverage(c.getMetrics());
                // A negative total means there is nothing to cover, so the class is left out.
                if (pc >= 0) {
                    String name = pkg.getName() + "." + c.getName();
                    // The key is the package name, a dot and the class name. The fraction becomes
                    // a percent, so 0.5 gives 50.0, to match the threshold's unit.
                    result.put(name, new Float(pc * 100f));
                }
            }
        }
        return result;
    }

    /* the latest point at or before (last - requested interval); the first point by default */
    private long findMoversFrom() {
        long first = getFirstTimestamp();
        Interval requested = report.getMovers() == null ? null : report.getMovers().getInterval();
        if (requested == null) {
            return first;
        }
        long limit = getLastTimestamp() - requested.getValueInMillis();
        long from = first;
        // Keys ascend, so the last match is the latest point at or before the limit. For example,
        // points on days 0, 3, 7 and 10 with a 5-day interval give a limit of day 5 and a start of
        // day 3. When no point is that early, the first point stays.
        for (Iterator it = models.keySet().iterator(); it.hasNext();) {
            long ts = ((Long) it.next()).longValue();
            if (ts <= limit) {
                from = ts;
            }
        }
        return from;
    }

    private static Interval toInterval(long millis) {
        // Converts to whole seconds, drops any fraction and clamps negatives to zero; for example,
        // 90500 ms gives "90s".
        return new Interval(Math.max(0L, millis / 1000L) + "s");
    }
}
