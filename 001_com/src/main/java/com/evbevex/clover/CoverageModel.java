package com.evbevex.clover;

import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.filter.FilterSet;
import com.evbevex.clover.util.PathList;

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
 * Acts as a facade for the data contained within the Clover database. Provides methods for accessing useful
 * (readily summed) information about projects, packages, classes, and files.
 * <p/>
 * The CoverageModel loads all the data necessary to support the methods it exposes the very first time it is
 * constructed. Reloading will cause it to construct fresh model for all the data.
 *
 */
public class CoverageModel {
    /**
     * Name of the package that is assigned to the classes contained in the default (unnamed) package.
     */
    public static final String DEFAULT_PACKAGE_NAME = "default-pkg";

    private final Logger logger = Logger.getInstance();

    /**
     * Comparator for CoverageData2 objects ordered by name, or by package when there is no name.
     */
    public static final NamedComparator SORT_BY_NAME = new NamedComparator() {
        // Null sorts before non-null. When the first object has no name, the two packages are
        // compared instead.
        public int compare(Object obj1, Object obj2) {
            if (obj1 == null && obj2 == null) {
                return 0;
            }
            if (obj1 == null) {
                return -1;
            }
            if (obj2 == null) {
                return 1;
            }
            String s1, s2;
            s1 = ((CoverageData2) obj1).getName();
            s2 = ((CoverageData2) obj2).getName();
            if (s1 == null) {
                s1 = ((CoverageData2) obj1).getPackage();
                s2 = ((CoverageData2) obj2).getPackage();
            }
            return s1.compareTo(s2);
        }

        public String getKey() {
            return "alpha";
        }

        public String getLabel() {
            return "alphabetical";
        }
    };
    /**
     * Comparator for CoverageData2 objects sorted by number of elements covered, ascending.
     */
    public static final NamedComparator SORT_BY_ELEMENTS_COVERED_ASC = new NamedComparator() {
        // Equal counts fall back to name order, so the ordering is total and repeatable.
        public int compare(Object obj1, Object obj2) {
            if (obj1 == null && obj2 == null) {
                return 0;
            }
            if (obj1 == null) {
                return -1;
            }
            if (obj2 == null) {
                return 1;
            }
            int i1, i2;
            i1 = ((CoverageData2) obj1).getElementsCovered();
            i2 = ((CoverageData2) obj2).getElementsCovered();
            if (i1 == i2) {
                return SORT_BY_NAME.compare(obj1, obj2);
            }
            else {
                return (i1 > i2) ? 1 : -1;
            }
        }

        public String getKey() {
            return "elementscoveredasc";
        }

        public String getLabel() {
            return "elements covered, ascending";
        }
    };
    /**
     * Comparator for CoverageData2 objects sorted by number of elements uncovered, ascending.
     */
    public static final NamedComparator SORT_BY_ELEMENTS_UNCOVERED_ASC = new NamedComparator() {
        // Equal counts fall back to name order, as in the covered-count comparator.
        public int compare(Object obj1, Object obj2) {
            if (obj1 == null && obj2 == null) {
                return 0;
            }
            if (obj1 == null) {
                return -1;
            }
            if (obj2 == null) {
                return 1;
            }
            int i1, i2;
            i1 = ((CoverageData2) obj1).getElementsUncovered();
            i2 = ((CoverageData2) obj2).getElementsUncovered();
            if (i1 == i2) {
                return SORT_BY_NAME.compare(obj1, obj2);
            }
            else {
                return (i1 > i2) ? 1 : -1;
            }
        }

        public String getKey() {
            return "elementsuncoveredasc";
        }

        public String getLabel() {
            return "elements uncovered, ascending";
        }
    };
    /**
     * Comparator for CoverageData2 objects sorted by percentage of elements covered; the sign selects the order.
     */

    static class CoverageComparator implements NamedComparator {
        /**
         * sign is returned directly as the comparison result, so 1 gives ascending order and -1
         * descending.
         */
        private int sign;
        private String key;
        private String label;

        public CoverageComparator(int sign, String key, String label) {
            this.sign = sign;
            this.key = key;
            this.label = label;
        }

        public int compare(Object obj1, Object obj2) {
            if (obj1 == null && obj2 == null) {
                return 0;
            }
            if (obj1 == null) {
                return -1;
            }
            if (obj2 == null) {
                return 1;
            }
            float f1, f2;
            f1 = ((CoverageData2) obj1).getPcElementsCovered();
            f2 = ((CoverageData2) obj2).getPcElementsCovered();
            if (f1 == f2) {
                return SORT_BY_NAME.compare(obj1, obj2);
            }
            else {
                // With sign 1 a value of -1 sorts after every other value; with sign -1 it sorts
                // before them. Equal values, including two -1 values, were already sent to name
                // order above.
                if (f1 == -1) {
                    return sign;
                }
                else if (f2 == -1) {
                    return -sign;
                }
                else {
                    return (f1 > f2) ? sign : -sign;
                }
            }
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }
    };

    public static final NamedComparator SORT_BY_PC_ASC = new CoverageComparator(1, "pcasc", "Percent total coverage, ascending");
    public static final NamedComparator SORT_BY_PC_DESC = new CoverageComparator(-1, "pcdesc", "Percent total coverage, descending");

    /**
     * classesByPackage and filesByPackage are keyed by the package objects stored in
     * packagesByName, not by name strings. All five maps are replaced on every initialize.
     */
    private Map packagesByName;
    private Map classesByPackage;
    private Map filesByPackage;
    private Map filesByName;
    /**
     * name of the class -> java file
     * note this may be an absolute or relative path
     */
    private Map classFiles;

    private long timestamp;
    private int classCount = 0;
    private final CoverageData runInfoSource;
    private final ContextFilter contextFilter;

    /**
     * Passed to toArray so the result has the right element type even when the collection is
     * empty.
     */
    public static final CoverageData2[] EMPTY_PACKAGES = new CoverageData2[0];
    private static final SourceFileCoverage[] EMPTY_FILES = new SourceFileCoverage[0];

    /**
     * Constructor.
     *
     * @param dataSource      source of coverage data.
     * @param contextIncludes filter applied to the contexts when reading the data, or null for none.
     */
    public CoverageModel(CoverageData dataSource, ContextFilter contextIncludes) throws IOException {
        this.runInfoSource = dataSource;
        this.contextFilter = contextIncludes;
        initialize();
    }

    /**
     * Constructor.
     *
     * @param dataSource source of coverage data.
     */
    public CoverageModel(CoverageData dataSource) throws IOException {
        this(dataSource, null);
    }


    /**
     * Constructor. Initializes the model by reading in the coverage data, without filtering.
     *
     * @param covdbFilename filename of the Clover database to load.
     */
    public CoverageModel(String covdbFilename) throws IOException {
        this(covdbFilename, 0, null, null);
    }

    /**
     * Constructor. Initializes the model by reading in the coverage data, and then filtering it with the
     * given context filter.
     *
     * @param filename filename of the Clover database to load.
     * @param timeout  timeout passed on when opening the database.
     * @param select   filter to be applied when reading in the database.
     */
    public CoverageModel(String filename, long timeout, ContextFilter select) throws IOException {
        this(filename, timeout, select, null);
    }

    /**
     * Constructor. Initializes the model by reading in the coverage data, without filtering.
     *
     * @param filename filename of the Clover database to load.
     * @param timeout  timeout passed on when opening the database.
     */
    public CoverageModel(String filename, long timeout) throws IOException {
        this(filename, timeout, null, null);
    }

    /**
     * Constructor. Initializes the model by reading in the coverage data, without filtering.
     *
     * @param filename filename of the Clover database to load.
     * @param listener listener for progress of reading in the database file.
     */
    public CoverageModel(String filename, ProgressListener listener) throws IOException {
        this(filename, 0, null, listener);
    }

    /**
     * Constructor. Initializes the model by reading in the coverage data, without filtering.
     *
     * @param filename filename of the Clover database to load.
     * @param timeout  timeout passed on when opening the database.
     * @param listener listener for progress of reading in the database file.
     */
    public CoverageModel(String filename, long timeout, ProgressListener listener) throws IOException {
        this(filename, timeout, null, listener);
    }
    /**
     * Constructor. Initializes the model by reading in the coverage data, and then filtering it with the
     * given context filter.
     *
     * @param filename        filename of the Clover database to load.
     * @param timeout         timeout passed on when opening the database.
     * @param contextIncludes filter to be applied when reading in the database, or null for none.
     * @param listener        listener for progress on reading in the database file.
     */
    public CoverageModel(String filename, long timeout, ContextFilter contextIncludes, ProgressListener listener) throws IOException {
        // The data source is opened here with the given timeout and listener, before any
        // filtering.
        CoverageData cd = CoverageDataFactory.openWithListener(filename, timeout, listener);
        this.runInfoSource = cd;
        this.contextFilter = contextIncludes;
        initialize();
    }

    /**
     * Constructor. Initializes the model by reading in the coverage data, and then filtering it with the
     * given {@link com.evbevex.clover.filter.FilterSet} and context filter.
     *
     * @param fsets           filter set to apply to data on opening the database (this is applied before the
     *                        contextIncludes one).
     * @param filename        filename of the Clover database to load.
     * @param timeout         timeout passed on when opening the database.
     * @param contextIncludes filter to be applied when reading in the database, or null for none.
     * @param listener        listener for progress reading the database file.
     */
    public CoverageModel(FilterSet fsets, String filename, long timeout, ContextFilter contextIncludes, ProgressListener listener) throws IOException {
        // The filter set is applied to the freshly opened data. The context filter is applied
        // later, in initialize.
        CoverageData cd = fsets.apply(CoverageDataFactory.openWithListener(filename, timeout, listener));
        this.runInfoSource = cd;
        this.contextFilter = contextIncludes;
        initialize();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public boolean hasCoverage() {
        return runInfoSource.hasCoverage();
    }

    /**
     * Rebuilds every map with new package objects, so package objects taken before the call are
     * not the keys used afterwards.
     */
    public void reload() throws IOException {
        runInfoSource.reload();
        initialize();
    }

    /**
     * Passes the list to the data source and then rebuilds the model from it.
     */
    public void setProgressListener(PathList uncoveredFiles) {
        runInfoSource.setPathList(uncoveredFiles);
        initialize();
    }

    public int getClassCount() {
        return classCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public CoverageData2[] getAllPackages() {
        // Values come from a HashMap, so the array order is unspecified; use getPackagesSorted for
        // a fixed order.
        Collection values = packagesByName.values();
        return (CoverageData2[]) values.toArray(EMPTY_PACKAGES);
    }

    public CoverageData2[] getPackagesSorted(Comparator cmp) {
        CoverageData2[] packages = getAllPackages();
        Arrays.sort(packages, cmp);
        return packages;
    }

    public CoverageRecord getProjectReport() {
        CoverageData2[] packages = getAllPackages();
        CoverageRecord record = new CoverageRecord("project");
        for (int i = 0; i < packages.length; i++) {
            record.plus(getPackageReport(packages[i]));
        }
        return record;
    }

    /**
     * Accepts only packages that are keys of filesByPackage; any other package throws
     * IllegalArgumentException.
     */
    public CoverageRecord getPackageReport(CoverageData2 pkg) {
        Collection files = (Collection) filesByPackage.get(pkg);
        if (files == null) {
            throw new IllegalArgumentException("invalid package name: "
                    + pkg.getPackage());
        }
        CoverageRecord record = new CoverageRecord("package");
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            SourceFileCoverage cov = (SourceFileCoverage) iter.next();
            record.plus(cov);
        }
        return record;
    }

    public CoverageRecord getFileReport(SourceFileCoverage fileCoverage) {
        return new CoverageRecord(fileCoverage);
    }

    /**
     * Sums every package into a fresh "Project" total. With no packages it returns that total with
     * nothing added.
     */
    public CoverageData2 getProjectSummary() {
        CoverageData2[] packages = getAllPackages();
        CoverageData2 result = new CoverageData2("Project");
        for (int i = 0; i < packages.length; i++) {
            result.plus(packages[i]);
        }
        return result;
    }

    public SourceFileCoverage[] getFilesInPackage(CoverageData2 pkg) {
        Collection files = (Collection) filesByPackage.get(pkg);
        if (files == null) {
            throw new IllegalArgumentException("invalid package name: "
                    + pkg.getPackage());
        }
        return (SourceFileCoverage[]) files.toArray(EMPTY_FILES);
    }

    /**
     * Returns null for an unknown name. The key is the filename as reported by the file data.
     */
    public SourceFileCoverage getFileByName(String name) {
        return (SourceFileCoverage) filesByName.get(name);
    }

    public CoverageData2[] getClassesInPackage(CoverageData2 pkg) {
        Collection classes = (Collection) classesByPackage.get(pkg);
        if (classes == null) {
            throw new IllegalArgumentException("invalid package name: "
                    + pkg.getPackage());
        }
        return (CoverageData2[]) classes.toArray(EMPTY_PACKAGES);
    }

    public File getCanonicalFileForClass(String classname) throws IOException {
        File file = (File) classFiles.get(classname);
        return file == null ? null : file.getCanonicalFile();
    }

    public CoverageData2[] getClassesSorted(CoverageData2 pkg, Comparator cmp) {
        CoverageData2[] classes = getClassesInPackage(pkg);
        Arrays.sort(classes, cmp);
        return classes;
    }

    private void initialize() {
        CoverageData.RunInfo runInfo = null;

        // A null filter reads the run unfiltered.
        if (contextFilter != null) {
            runInfo = runInfoSource.getFilteredRunInfo(contextFilter);
        } else {
            runInfo = runInfoSource.getRunInfo();
        }

        classCount = runInfo.getClassCount();
        timestamp = runInfo.getTimestamp();

        packagesByName = new HashMap();
        classesByPackage = new HashMap();
        filesByPackage = new HashMap();
        filesByName = new HashMap();
        classFiles = new HashMap();
        loadRunInfo(runInfo);
    }

    private void loadRunInfo(CoverageData.RunInfo runInfo) {
        CoverageData2 currentPackage;
        int numSrcFiles = runInfo.getFileCount();

        logger.debug("Num src files = " + numSrcFiles);

        for (int i = 0; i < numSrcFiles; i++) {
            CoverageData.FileInfo fileInfo = runInfo.getFileInfo(i);
            logger.debug("Processing file " + i + ":" + fileInfo);
            SourceFileCoverage srcFile = new SourceFileCoverage(fileInfo);
            // Every file is registered by name, even one with no classes. A later file with the
            // same name replaces the earlier one.
            filesByName.put(srcFile.getFilename(), srcFile);
            currentPackage = null;
            int numClasses = fileInfo.getClassCount();
            for (int j = 0; j < numClasses; j++) {
                CoverageData.ClassInfo classInfo = fileInfo.getClassInfo(j);
                CoverageData2 fileData = new CoverageData2(fileInfo.getFilename(),
                        classInfo);
                String pkgName = classInfo.getPackageName();
                String className = classInfo.getClassName();
                // classFiles keys use the real package, so a default-package class is keyed by its
                // bare name, e.g. "Foo", not "default-pkg.Foo". A repeated name replaces the
                // earlier file.
                String fullyQualifiedClassName = pkgName.length() > 0 ? pkgName + "." + className : className;
                classFiles.put(fullyQualifiedClassName, new File(srcFile.getFilename()));
                // Only the model's package name is substituted; classFiles above already used the
                // empty name.
                if (pkgName.length() == 0) {
                    pkgName = DEFAULT_PACKAGE_NAME;
                    fileData.setPackage(pkgName);
                }
                srcFile.addClassCoverage(fileData);
                // The first class of a package seeds the package record, and later classes are
                // added to it with plus.
                currentPackage = (CoverageData2) packagesByName.get(pkgName);
                if (currentPackage == null) {
                    currentPackage = new CoverageData2(pkgName, fileData);
                    packagesByName.put(pkgName, currentPackage);
                }
                else {
                    currentPackage.plus(fileData);
                }
                Set classes = (Set) classesByPackage.get(currentPackage);
                if (classes == null) {
                    classes = new HashSet();
                    classesByPackage.put(currentPackage, classes);
                }
                classes.add(fileData);
            }

            // A file is listed only under the package of its last class. A file without classes
            // leaves currentPackage null and is kept out of every package.
            if (currentPackage != null) {
                Set files = (Set) filesByPackage.get(currentPackage);
                if (files == null) {
                    files = new HashSet();
                    filesByPackage.put(currentPackage, files);
                }
                files.add(srcFile);
            }
            else {
                logger.verbose("ignoring empty source file: " +
                        fileInfo.getFilename());
            }
        }


    }


}
