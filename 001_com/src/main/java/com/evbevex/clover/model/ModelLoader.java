/*
 * Builds the in-memory report tree: a CoverageReport holding a Project, its PackageEntry list,
 * each package's FileModel list, and each file's ClassModel and LineInfo lists. Loading from XML
 * is handed to CoverageReader. Loading from a CoverageModel walks packages, then files, then
 * per-line data. At each level the Metrics wrap the model's own summary and report objects rather
 * than copies. All methods are static, and the private constructor keeps the class from being
 * instantiated.
 */
package com.evbevex.clover.model;

import com.evbevex.clover.Logger;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.FileCoverage;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads a report .xml file into memory and returns a CoverageReport object.
 *
 */
public class ModelLoader {
    private static final Logger logger = Logger.getInstance();

    private ModelLoader() {
    }

    /**
     * Convenience method that loads the report with swing mode enabled
     *
     * @param file the .xml file to be loaded
     */
    public static synchronized CoverageReport getFromXMLFile(File file) throws Exception {
        return getFromXMLFile(file, true);
    }

    /**
     * Both XML loaders are synchronized on the ModelLoader class, so they run one at a time;
     * getFromCloverDbModel takes no such lock.
     */
    public static synchronized CoverageReport getFromXMLFile(File file, boolean swingmode) throws Exception {
        return CoverageReader.getFromXmlFile(file, swingmode);
    }

    /**
     * Create a report from a coverage database model.
     *
     */
    public static CoverageReport getFromCloverDbModel(String projectName, CoverageModel model) {
        CoverageReport xdata = new CoverageReport();
        xdata.setVersion("1.3.4");
        // The generated time is the moment of this call, while the project timestamp comes from
        // the model.
        xdata.setGenerated(System.currentTimeMillis());

        Project project = new Project();
        xdata.setProject(project);
        project.setName(projectName);
        project.setTimestamp(model.getTimestamp());
        // These Metrics wrap the model's own project objects, so later add() or setter calls on
        // them write into the model.
        project.setMetrics(new Metrics(model.getProjectSummary(), model.getProjectReport()));

        CoverageSummary[] packages = model.getPackages();
        List pkgs = new LinkedList();
        // Packages keep the model's array order, and an empty array yields an empty package list.
        for (int x = 0; x < packages.length; x++) {
            logger.debug("adding package " + packages[x].getPackage());
            PackageEntry pkg = new PackageEntry();
            pkg.setName(packages[x].getPackage());
            pkg.setMetrics(new Metrics(packages[x], model.getPackageReport(packages[x])));
            loadFiles(pkg, model, packages[x]);
            pkgs.add(pkg);
        }
        project.setPackages(pkgs);
        return xdata;
    }


    private static void loadFiles(PackageEntry pkg, CoverageModel model, CoverageSummary packageCov) {
        FileCoverage[] files =  model.getPackageFiles(packageCov);
        List fileList = new LinkedList();
        for (int y = 0; y < files.length; y++) {
           FileModel file = new FileModel();
           file.setName(files[y].getFilename());
           file.setMetrics(new Metrics(files[y].getFileCoverage(), model.getFileReport(files[y])));
           loadFileContents(file, model, files[y]);
           fileList.add(file);
        }
        pkg.setFiles(fileList);

    }

    private static void loadFileContents(FileModel fm, CoverageModel model, FileCoverage sourceFile) {
        // setup contained classes
        CoverageSummary[] classes = sourceFile.getClasses();
        List applClasses = new LinkedList();
        for (int x=0; x < classes.length; x++) {
           ClassModel clazz = new ClassModel();
           clazz.setName(classes[x].getName());
           clazz.setPkg(classes[x].getPackage());
           // Class metrics get only the class summary, paired with a new CoverageStats.
           clazz.setMetrics(new Metrics(classes[x]));
           applClasses.add(clazz);
        }
        fm.setClasses(applClasses);

        // add coverage info for this file
        List lines = new LinkedList();
        int count = sourceFile.getLineCount();
        // Each index can add up to three LineInfo entries with the same num, in method, statement,
        // conditional order; an index with no data adds nothing. For example, a line with a
        // statement and a branch adds a stmt entry, then a cond entry.
        for (int x = 0; x < count; x++) {
            FileCoverage.MethodInfo mi = sourceFile.getMethodInfo(x);
            if (mi != null) {
                LineInfo ln = new LineInfo();
                ln.setNum(x);
                ln.setCol(mi.getColumn());
                ln.setType("method");
                ln.setCount(mi.getHits());
                lines.add(ln);
            }
            FileCoverage.StmtInfo si = sourceFile.getStmtInfo(x);
            if (si != null) {
                LineInfo ln = new LineInfo();
                ln.setNum(x);
                ln.setCol(si.getColumn());
                ln.setType("stmt");
                ln.setCount(si.getHits());
                lines.add(ln);
            }
            FileCoverage.CondInfo ci = sourceFile.getCondInfo(x);
            if (ci != null) {
                LineInfo ln = new LineInfo();
                ln.setNum(x);
                ln.setCol(ci.getColumn());
                ln.setType("cond");
                // Conditionals record true and false branch counts in place of a single hit count.
                ln.setTrueCount(ci.getTrueCount());
                ln.setFalseCount(ci.getFalseCount());
                lines.add(ln);
            }
        }
        fm.setLines(lines);
    }

}
