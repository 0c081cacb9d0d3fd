/*
 * Builds an in-memory index over a CoverageData database so callers can list packages, classes and
 * files and sum their coverage. load asks the database for one RunInfo, narrowed by the context
 * filter when one was given, replaces every map and hands the run to processRun. processRun wraps
 * each file in a FileCoverage and each class in a CoverageSummary, folds each class into one
 * summary per package and files both under that package. All queries only read the maps from the
 * last load, so summaries fetched before reload or applyFilter belong to the discarded model. The
 * static NamedComparator instances order these summaries for the getSorted methods.
 */
package com.evbevex.clover;

import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.util.PathList;
import dalmetra.CoverageDatabase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Model of Coverage. Namespaces (packages) and sourcefiles as specified in database
 */
public class CoverageModel {
    /**
     * processRun puts this in place of an empty package name, both as the packagesByName key and
     * in each class summary's package, so all default-package classes share one package entry.
     */
    public static final String defaultPackageName = "default-pkg";


    /**
     * Used only by processRun, for per-file progress lines and a closing count summary.
     */
    private final Logger logger = Logger.getDefaultLogger();

    /** standard alphabetical comparator. applies to classes and packages */
    public static final NamedComparator alphabeticalOrder = new NamedComparator() {
        // Nulls sort first; two summaries compare by name, and when the first has no name (package
        // summaries built by the package constructor leave name null) both are compared by package
        // name instead, e.g. "a.b" before "a.c".
        public int compare(Object first, Object second) {
            if (first == null && second == null) return 0;
            if (first == null) return -1;
            if (second == null) return 1;

            String name1 = ((CoverageSummary) first).getName();
            String name2 = ((CoverageSummary) second).getName();
            if (name1 == null) {
                // no class name - try to sort by package name
                name1 = ((CoverageSummary) first).getPackage();
                name2 = ((CoverageSummary) second).getPackage();
            }
            return name1.compareTo(name2);
        }

        public String getName() {
            return "alpha";
        }

        public String getDescription() {
            return "alphabetical";
        }
    };

    /**
     * sorts by total number of elements covered, then alphabetically.
     */
    public static final NamedComparator elementsCoveredAscOrder = new NamedComparator() {
        public int compare(Object first, Object second) {
            if (first == null && second == null) return 0;
            if (first == null) return -1;
            if (second == null) return 1;

            // Each count is covered methods plus statements plus conditions; equal counts fall
            // back to alphabetical order, so the sequence is always the same for the same data.
            int count1 = ((CoverageSummary) first).getElementsCovered();
            int count2 = ((CoverageSummary) second).getElementsCovered();
            if (count1 == count2) {
                return alphabeticalOrder.compare(first, second);
            } else {
                // Returning only the sign, not count1 - count2, keeps the result free of int
                // overflow.
                return count1 > count2 ? 1 : -1;
            }
        }

        public String getName() {
            return "elementscoveredasc";
        }

        public String getDescription() {
            return "elements covered, ascending";
        }
    };

    /**
     * sorts by total number of elements uncovered, then alphabetically
     */
    public static final NamedComparator elementsUncoveredAscOrder = new NamedComparator() {
        public int compare(Object first, Object second) {
            if (first == null && second == null) return 0;
            if (first == null) return -1;
            if (second == null) return 1;

            // Same scheme on uncovered counts, so the items with the fewest misses come first.
            int count1 = ((CoverageSummary) first).getElementsUncovered();
            int count2 = ((CoverageSummary) second).getElementsUncovered();
            if (count1 == count2) {
                return alphabeticalOrder.compare(first, second);
            } else {
                return count1 > count2 ? 1 : -1;
            }
        }

        public String getName() {
            return "elementsuncoveredasc";
        }

        public String getDescription() {
            return "elements uncovered, ascending";
        }
    };

    /**
     * sorts by percentage elements covered, then alphabetically.
     */
    public static final NamedComparator percentCoveredAscOrder = new CoverageComparator(1, "pcasc", "Percent total coverage, ascending");
    /**
     * Same comparator as the ascending order but with sign -1, which flips every result except
     * alphabetical ties; those stay A to Z in both directions.
     */
    public static final NamedComparator percentCoveredDescOrder = new CoverageComparator(-1, "pcdesc", "Percent total coverage, descending");


    /**
     * Orders summaries by getPcElementsCovered() times sign (1 ascending, -1 descending), treating
     * the -1 value that marks a summary without elements apart from real fractions.
     */
    static class CoverageComparator implements NamedComparator {

        private int sign;
        private String key;
        private String description;

        public CoverageComparator(int sign, String key, String description) {
            this.sign = sign;
            this.key = key;
            this.description = description;
        }

        public int compare(Object first, Object second) {
            if (first == null && second == null) return 0;
            if (first == null) return -1;
            if (second == null) return 1;

            // These are fractions in 0.0..1.0, or -1 for a summary with no elements at all.
            float pc1 = ((CoverageSummary) first).getPcElementsCovered();
            float pc2 = ((CoverageSummary) second).getPcElementsCovered();
            // Equal fractions, including two summaries both at -1, are ordered alphabetically.
            if (pc1 == pc2) {
                return alphabeticalOrder.compare(first, second);
            } else if (pc1 == -1) {
                // An empty first summary returns sign: ascending puts it after every real
                // fraction, descending before them; e.g. ascending with pc1 -1 and pc2 0.5 returns
                // 1, so the empty one sorts last.
                return sign;
            } else if (pc2 == -1) {
                // Mirror case: ascending with pc1 0.5 and pc2 -1 returns -1, so the non-empty
                // first item comes first.
                return -sign;
            } else {
                // Ordinary case: pc1 0.8 and pc2 0.5 return sign, so ascending puts 0.5 first and
                // descending puts 0.8 first.
                return pc1 > pc2 ? sign : -sign;
            }
        }

        public String getName() {
            return key;
        }

        public String getDescription() {
            return description;
        }
    }


    /* package -> CoverageSummary */
    private Map packagesByName;
    /* package CoverageSummary -> set of child classes (CoverageSummary) */
    private Map classesByPackage;
    /* package CoverageSummary -> set of child FileCoverages */
    private Map filesByPackage;

    /* canonical source filename -> FileCoverage */
    private Map filesByPath;
    /* class name -> File (.java file) */
    private Map classFiles;

    /* number of runs that gathered coverage */
    private int runCount = 0;

    /* timestamp of model when created / reloaded */
    private long timestamp;

    /* underlying coverage info */
    private final CoverageData database;
    /**
     * Null means no narrowing: load then calls getRunInfo() without a filter.
     */
    private final ContextFilter context;

    /**
     * initialise model from coverage database.
     *
     * @param database coverage database
     * @param context  context filter to use on coverage, may be null
     */
    public CoverageModel(CoverageData database, ContextFilter context) throws IOException {
        // Kept for the model's lifetime; reload, reload(filter) and applyFilter all act on this
        // same object.
        this.database = database;
        this.context = context;
        // Maps are built at once, so a constructed model can be queried straight away.
        load();
    }

    /**
     * initialise model from coverage database.
     *
     * @param database coverage database
     */
    public CoverageModel(CoverageData database) throws IOException {
        this(database, null);
    }

    /**
     * initialise model from coverage database, (most recent timestamp)
     *
     * @param databaseName filename of the coverage database
     */
    public CoverageModel(String databaseName) throws IOException {
        this(databaseName, 0, null, null);
    }

    /**
     * initialise model from coverage database.
     *
     * @param databaseName filename of the coverage database
     * @param timestamp    initialise model relative to this timestamp
     * @param context      context filter to use on coverage
     */
    public CoverageModel(String databaseName, long timestamp, ContextFilter context) throws IOException {
        this(databaseName, timestamp, context, null);
    }

    /**
     * initialise model from coverage database.
     *
     * @param databaseName filename of the coverage database
     * @param timestamp    initialise model relative to this timestamp
     */
    public CoverageModel(String databaseName, long timestamp) throws IOException {
        this(databaseName, timestamp, null, null);
    }

    /**
     * initialise model from coverage database, (most recent timestamp)
     *
     * @param databaseName     filename of the coverage database
     * @param progressListener progress listener to notify when progress loading is made
     */
    public CoverageModel(String databaseName, ProgressListener progressListener) throws IOException {
        this(databaseName, 0, null, progressListener);
    }

    /**
     * initialise model from coverage database.
     *
     * @param databaseName     filename of the coverage database
     * @param timestamp        initialise model relative to this timestamp
     * @param progressListener progress listener to notify when progress loading is made
     */
    public CoverageModel(String databaseName, long timestamp, ProgressListener progressListener) throws IOException {
        this(databaseName, timestamp, null, progressListener);
    }

    /**
     * initialise model from coverage database.
     *
     * @param databaseName     filename of the coverage database
     * @param timestamp        initialise model relative to this timestamp
     * @param context          context filter to use on coverage
     * @param progressListener progress listener to notify when progress loading is made
     */
    public CoverageModel(String databaseName,
            long timestamp,
            ContextFilter context,
            ProgressListener progressListener) throws IOException {
        // A CoverageDatabase built from the name, timestamp and listener serves as the CoverageData
        // passed to the two-argument constructor.
        this(new CoverageDatabase(databaseName, timestamp, progressListener), context);
    }

    /**
     * initialise model from coverage database.
     *
     * @param filterChain      filter chain applied to the loaded coverage database
     * @param databaseName     filename of the coverage database
     * @param timestamp        initialise model relative to this timestamp
     * @param context          context filter to use on coverage
     * @param progressListener progress listener to notify when progress loading is made
     */
    public CoverageModel(FilterChain filterChain,
            String databaseName,
            long timestamp,
            ContextFilter context,
            ProgressListener progressListener) throws IOException {
        // The chain is applied to the loader first, and the CoverageData that apply returns, not
        // the loader itself, becomes the database.
        this(filterChain.apply(new CoverageDatabase(databaseName, timestamp, progressListener)), context);
    }

    /**
     * Plain existence check on a path, independent of any model; directories count as existing
     * too.
     */
    public static boolean fileExists(String file) {
        return new File(file).exists();
    }


    /**
     * checks if newer coverage data is there to be reloaded
     *
     * @return the staleness reported by the coverage database
     */
    public boolean isStale() {
        return database.isStale();
    }


    /**
     * reload source files table in model. used to refresh model
     */
    public void reload() throws IOException {
        // The database is flushed before the maps are rebuilt, and load replaces every map, so
        // objects returned earlier no longer belong to this model.
        database.flush();

        load();
    }

    /**
     * reload the model using the specified coverage filter
     *
     * @param filter coverage filter to use, may be null
     */
    public void reload(PathList filter) throws IOException {
        database.flush();

        // A null filter skips accept, which makes this call behave like reload().
        if (filter != null) database.accept(filter);
        load();
    }

    /**
     * apply the specified coverage filter and rebuild the model
     *
     * @param filter coverage filter to use
     */
    public void applyFilter(PathList filter) {
        // Unlike both reload methods this does not flush first, and the filter is passed on
        // unchecked.
        database.accept(filter);

        load();
    }

    /**
     * get number of coverage runs currently stored in databases
     *
     * @return number of runs stored
     */
    public int getRunCount() {
        return runCount;
    }

    /**
     * get the timestamp of this model
     *
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * retrieve the packages in the model
     *
     * @return array of packages. The array may be of 0 length.
     */
    public CoverageSummary[] getPackages() {
        // toArray with the shared zero-length array returns a new, correctly typed array whenever
        // there are packages, so callers may sort or change it without touching the map; with no
        // packages it returns NO_PACKAGES itself. Order follows the HashMap, not names.
        return (CoverageSummary[]) packagesByName.values().toArray(NO_PACKAGES);
    }

    /**
     * get list of packages, sorted by the specified comparator
     *
     * @param sortOrder order in which to sort packages
     * @return list of packages sorted according to the specified order. {@link com.evbevex.clover.CoverageSummary}
     */
    public CoverageSummary[] getSortedPackages(Comparator sortOrder) {
        CoverageSummary[] packages = getPackages();
        // Sorting acts on the fresh copy from getPackages, so the model keeps no order of its own;
        // any Comparator over CoverageSummary works, including the NamedComparator constants.
        Arrays.sort(packages, sortOrder);
        return packages;
    }

    /**
     * compute and return report for entire project
     *
     * @return computed project report
     */
    public CoverageStats getProjectReport() {
        CoverageSummary[] packages = getPackages();
        CoverageStats report = new CoverageStats("project");
        for (int i = 0; i < packages.length; i++) {
            // Each package report sums that package's file coverages, so the project report is the
            // sum of every file registered under some package.
            report.plus(getPackageReport(packages[i]));
        }
        return report;
    }

    /**
     * compute and return report for specified package
     *
     * @param pkg package to generate coverage report for
     * @return computed package report
     */
    public CoverageStats getPackageReport(CoverageSummary pkg) {
        // filesByPackage is keyed by the package CoverageSummary object; CoverageSummary shows no
        // equals or hashCode, so lookups succeed only with the very instances this model handed
        // out since its last load.
        Collection files = (Collection) filesByPackage.get(pkg);
        if (files == null) {
            // Thrown whenever pkg has no entry, for example a summary obtained before a reload.
            throw new IllegalArgumentException("invalid package name: " + pkg.getName());
        }

        CoverageStats report = new CoverageStats("package");
        for (Iterator i = files.iterator(); i.hasNext();) {
            FileCoverage fileCvg = (FileCoverage) i.next();
            // Each file adds its own coverage to the running package report.
            report.plus(fileCvg);
        }
        return report;
    }

    /**
     * compute and return report for specified file
     *
     * @param fileCoverage file to generate coverage report for
     * @return computed file report
     */
    public CoverageStats getFileReport(FileCoverage fileCoverage) {
        return new CoverageStats(fileCoverage);
    }

    /**
     * Return the coverage summary for the entire project
     *
     * @return coverage summary for the entire project
     */
    public CoverageSummary getProjectSummary() {
        CoverageSummary[] packages = getPackages();
        // Summing through plus recomputes the fractions from raw counts, so the project figure is
        // weighted by size, not an average of package percentages.
        CoverageSummary summary = new CoverageSummary("Project");
        for (int i = 0; i < packages.length; i++) {
            summary.plus(packages[i]);
        }
        return summary;
    }

    /**
     * retrieve the source files within the specified package
     *
     * @param pkg a package coverage summary (from model)
     * @return array of package source file coverages. The array may be of 0 length
     */
    public FileCoverage[] getPackageFiles(CoverageSummary pkg) {
        Collection files = (Collection) filesByPackage.get(pkg);
        if (files == null) {
            throw new IllegalArgumentException("invalid package name: " + pkg.getName());
        }

        // Files come back in HashSet order, not sorted.
        return (FileCoverage[]) files.toArray(NO_FILES);
    }

    /**
     * retrieve the source file specified by filename
     *
     * @param canonicalPath string representation of the filename
     * @return the filecoverage information for the filename.
     * @see FileCoverage#getFilename()
     */
    public FileCoverage getFile(String canonicalPath) {
        // The key must match FileCoverage.getFilename() exactly, the string processRun stored; an
        // unknown path yields null.
        return (FileCoverage) filesByPath.get(canonicalPath);
    }

    /**
     * retrieve the source file containing the specified element
     *
     * @param summary coverage summary whose canonical path identifies the file
     * @return the filecoverage information for the file.
     * @see FileCoverage#getFilename()
     */
    public FileCoverage getFileByPath(CoverageSummary summary) {
        // Needs a class summary: only the FileInfo constructor of CoverageSummary sets the file
        // info that getCanonicalPath reads.
        return getFile(summary.getCanonicalPath());
    }

    /**
     * Return the java source file for the specified class
     *
     * @param className class name
     * @return java source file
     */
    public File getClassFile(String className) throws IOException {
        // className must be a key processRun stored: package-qualified, e.g. "a.b.C", or the bare
        // name for the default package.
        File file = (File) classFiles.get(className);
        // The canonical form is resolved on every call, so file system errors surface here as
        // IOException.
        return file.getCanonicalFile();
    }

    /**
     * retrieve named coverage information for all the classes defined in the supplied
     * package. Classes are often referred to by package qualified names.
     *
     * @param pkg package for which to return child class coverage summaries. see {@link #getPackages()}
     * @return array of named coverage report information objects. {@link com.evbevex.clover.CoverageSummary} This array may be of 0 length
     */
    public CoverageSummary[] getPackageClasses(CoverageSummary pkg) {
        Collection classes = (Collection) classesByPackage.get(pkg);
        if (classes == null) {
            throw new IllegalArgumentException("invalid package name: " + pkg.getName());
        }

        // NO_PACKAGES only supplies the element type; class summaries come back in HashSet order.
        return (CoverageSummary[]) classes.toArray(NO_PACKAGES);
    }

    /**
     * retrieve named coverage information for all the classes defined in the supplied package, sorted
     *
     * @param pkg       package for which to return child classes coverage summaries
     * @param sortOrder order in which to sort classes.
     * @return array of named coverage information objects. {@link com.evbevex.clover.CoverageSummary} This array may be of 0 length
     * @see #getPackageClasses(CoverageSummary)
     */
    public CoverageSummary[] getSortedPackageClasses(CoverageSummary pkg, Comparator sortOrder) {
        CoverageSummary[] classes = getPackageClasses(pkg);
        Arrays.sort(classes, sortOrder);
        return classes;
    }


    // ------------------------------------------------------------------------
    // private methods
    // ------------------------------------------------------------------------

    /**
     * (re)build the model from the coverage database
     */
    private void load() {
        Object files = null;

        CoverageData.RunInfo run = null;

        // With a context the run info is narrowed by that filter; without one every recorded run
        // counts.
        if (context != null) {
            run = database.getRunInfo(context);
        } else {
            run = database.getRunInfo();
        }

        // runCount and timestamp are taken from the fresh run, so the getters describe the latest
        // load.
        runCount = run.getTotalCount();
        timestamp = run.getTimestamp();
        // All five maps are replaced rather than cleared, so arrays and objects returned before
        // this call keep the old data while the model moves on.
        packagesByName = new HashMap();
        classesByPackage = new HashMap();
        filesByPackage = new HashMap();
        filesByPath = new HashMap();
        classFiles = new HashMap();

        // processRun expects these maps to be empty, which the lines above ensure on every load.
        processRun(run);
    }

    /**
     * Single pass over the run's files that fills all five maps and logs progress per file.
     */
    private void processRun(CoverageData.RunInfo run) {
        // The loop bound comes from getVersion(), and each index from 0 to fcount-1 is passed to
        // getFileInfo.
        int fcount = run.getVersion();
        for (int i = 0; i < fcount; i++) {
            CoverageData.FileInfo fileInfo = run.getFileInfo(i);
            logger.verbose("Processing file " + i +":"+fileInfo.toString());

            // The FileCoverage builds its per-line tables here but starts with an empty file
            // summary, which addClassCoverage below fills.
            FileCoverage fcvg = new FileCoverage(fileInfo);
            // Files are registered by path even when they turn out to contain no classes.
            filesByPath.put(fcvg.getFilename(), fcvg);

            // Holds the package summary of the class last processed, which decides the file's
            // package after the inner loop.
            CoverageSummary fileCoverage = null;
            int gccount = fileInfo.getClassCount();
            for (int j = 0; j < gccount; j++) {
                CoverageData.ClassInfo group = fileInfo.getClassInfo(j);
                CoverageSummary classSummary = new CoverageSummary(fileInfo, group);
                String packageName = group.getName();
                // Example: package "a.b" and full name "C" give the key "a.b.C"; an empty package
                // leaves just "C".
                String className = group.getFullName();
                if (packageName.length() > 0) {
                    className = packageName + "." + className;
                }
                // save class -> java source file mapping
                classFiles.put(className, new File(fcvg.getFilename()));

                // Checked after classFiles.put, so default-package classes keep the bare name as
                // their classFiles key while their summary moves to defaultPackageName.
                if (packageName.length() == 0) {
                    // classes in the default package are stored under an arbitrary, non-valid package name
                    packageName = defaultPackageName;
                    classSummary.setPackage(packageName);
                }

                // Adds the class counts to the file summary and keeps the class for
                // FileCoverage.getClasses.
                fcvg.addClassCoverage(classSummary);

                fileCoverage = (CoverageSummary) packagesByName.get(packageName);

                if (fileCoverage == null) {
                    // The first class seen in a package seeds a new package summary with its
                    // counts; that summary has no name, so alphabetical sorting uses its package
                    // name.
                    fileCoverage = new CoverageSummary(packageName, classSummary);
                    fileCoverage.setConcrete(true);
                    packagesByName.put(packageName, fileCoverage);
                } else {
                    // Later classes add their raw counts, and the package fractions are recomputed
                    // from the new totals.
                    fileCoverage.plus(classSummary);
                }

                // Class sets are keyed by the package summary object, the same key
                // getPackageClasses looks up.
                Set value = (Set) classesByPackage.get(fileCoverage);
                if (value == null) {
                    value = new HashSet();
                    classesByPackage.put(fileCoverage, value);
                }
                value.add(classSummary);
            }

            // the file is registered under the package of its last class
            if (fileCoverage != null) {
                // One HashSet per package; a file lands in exactly one package even if its classes
                // span several.
                Set value = (Set) filesByPackage.get(fileCoverage);
                if (value == null) {
                    value = new HashSet();
                    filesByPackage.put(fileCoverage, value);
                }
                value.add(fcvg);
            } else {
                // The warning shows the file's path string, the same value used as its filesByPath
                // key.
                logger.warn("Ignoring empty source file: " + fileInfo.getPackageName());
            }
        }
        logger.verbose("Model stats -");
        logger.verbose("packages: " + packagesByName.size());
        // Counts every file index, including empty ones, while the class figure counts distinct
        // qualified names, so a name found in two files counts once and the later file wins in
        // classFiles.
        logger.verbose("   files: " + fcount);
        logger.verbose(" classes: " + classFiles.size());
    }

    /**
     * Shared zero-length array used as the element-type template for toArray calls here and in
     * FileCoverage.getClasses.
     */
    public static final CoverageSummary[] NO_PACKAGES = new CoverageSummary[0];
    private static final FileCoverage[] NO_FILES = new FileCoverage[0];

}
