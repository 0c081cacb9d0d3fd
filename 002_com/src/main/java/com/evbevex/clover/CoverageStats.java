/*
 * Totals lines, non-comment lines, packages, files, classes and methods for one coverage level. A
 * per-file object is built from a FileCoverage, and totals are built by adding files or smaller
 * totals into an object through the plus overloads.
 */
package com.evbevex.clover;

public class CoverageStats {
    private String type;
    private int loc = 0;
    private int ncloc = 0;
    private int numPackages = 0;
    private int numFiles = 0;
    private int numClasses = 0;
    private int numMethods = 0;

    public CoverageStats() {
    }

    /**
     * Copies every field, including type and the counters.
     */
    public CoverageStats(CoverageStats es) {
        type = es.type;
        loc = es.loc;
        ncloc = es.ncloc;
        numPackages = es.numPackages;
        numFiles = es.numFiles;
        numClasses = es.numClasses;
        numMethods = es.numMethods;
    }

    public CoverageStats(String type) {
        this.type = type;
    }

    /**
     * Leaves numFiles and numPackages at zero; only plus(FileCoverage) counts a file.
     */
    public CoverageStats(FileCoverage coverage) {
        this.type = "file";
        
        this.loc = coverage.getLineCount();
        // FileCoverage.getNCLineCount returns the same value as getLineCount, so ncloc equals loc
        // here.
        this.ncloc = coverage.getNCLineCount();

        this.numClasses = coverage.getNumClasses();
        this.numMethods = coverage.getNumMethods();
    }
    
    
    /**
     * Each call counts one file and adds its counts. For example, files of 100 and 50 lines give
     * numFiles 2 and loc 150.
     */
    public void plus(FileCoverage coverage) {
        this.numFiles++;
        
        this.loc += coverage.getLineCount();
        this.ncloc += coverage.getNCLineCount();

        this.numClasses += coverage.getNumClasses();
        this.numMethods += coverage.getNumMethods();
    }
    
    /**
     * Each call counts one package but does not add the argument's numPackages. Adding a total
     * with numFiles 2 and loc 150 raises numPackages by 1, numFiles by 2 and loc by 150.
     */
    public void plus(CoverageStats pkgStats) {
        this.numPackages++;

        this.loc += pkgStats.getLOC();
        this.ncloc += pkgStats.getNCLOC();

        this.numFiles += pkgStats.getNumFiles();
        this.numClasses += pkgStats.getNumClasses();
        this.numMethods += pkgStats.getNumMethods();
    }
    
    public String getType() {
        return type;
    }

    public int getLOC() {
        return loc;
    }

    public void setLOC(int LOC) {
        loc = LOC;
    }

    public int getNCLOC() {
        return ncloc;
    }

    public void setNCLOC(int NCLOC) {
        ncloc = NCLOC;
    }

    public int getNumPackages() {
        return numPackages;
    }

    public void setNumPackages(int numPackages) {
        this.numPackages = numPackages;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public void setNumFiles(int numFiles) {
        this.numFiles = numFiles;
    }

    public int getNumClasses() {
        return numClasses;
    }

    public void setNumClasses(int numClasses) {
        this.numClasses = numClasses;
    }

    public int getNumMethods() {
        return numMethods;
    }

    public void setNumMethods(int numMethods) {
        this.numMethods = numMethods;
    }

    /**
     * The label reads "ExtraStats", not this class's name.
     */
    public String toString() {
        return "ExtraStats{" +
                "type=" + getType() +
                ",pkgs=" + getNumPackages() +
                ",files=" + getNumFiles() +
                ",classes=" + getNumClasses() +
                ",meths=" + getNumMethods() +
                ",LOC=" + getLOC() +
                ",NCLOC=" + getNCLOC() + "}";
    }
}
