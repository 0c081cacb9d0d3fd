/*
 * Holds method, statement and condition totals and uncovered counts for one class, file, package
 * or the whole project, plus the fractions derived from them. A class summary is filled once from
 * a CoverageData.ClassInfo; package, file and project summaries start empty or from one class and
 * grow through plus, which adds raw counts and recomputes every fraction. Fractions are stored,
 * not computed on read: the class constructor and plus refresh them, while the count setters leave
 * them as they were. A fraction of -1 marks a category with no elements.
 */
package com.evbevex.clover;

import java.io.File;

/**
 * Coverage summary report (for packages, files, and classes). Includes an optional name, which may be a package name, a file name, or a class name.
 */
public class CoverageSummary {

    // counts of elements in source
    private int totalMethods = 0;
    private int totalStmts = 0;
    private int totalConds = 0;

    // number of elements not covered
    private int methodsUncovered = 0;
    private int stmtsUncovered = 0;
    private int condsUncovered = 0;

    // percentage coverage of elements, computed
    private float pcMethodsCovered = -1;
    private float pcStmtsCovered = -1;
    private float pcCondsCovered = -1;
    /**
     * Fraction over all three categories together, not an average of the three fractions; -1 until
     * some element exists.
     */
    private float pcElementsCovered = -1;

    /**
     * Set only by the class constructor; stays -1 for package, file and project summaries.
     */
    private int startLine = -1;

    /**
     * For class summaries this starts as ClassInfo.getName(), which CoverageModel may replace with
     * its default package key.
     */
    private String packageName;
    /**
     * Left null for package summaries, which is why alphabetical sorting falls back to the package
     * name.
     */
    private String name;
    private File containingFile;
    /**
     * Only the class constructor sets this; getPkgPath and getCanonicalPath read it and so need a
     * class summary.
     */
    private CoverageData.FileInfo fileInfo;

    private boolean isClassFlag;
    private boolean isInterfaceFlag;

    // if true, then this Coverage element is a concrete element in its own right, and not merely an aggregate summary.
    private boolean concrete = false;

    /**
     * CoverageSummary constructor
     */
    public CoverageSummary() {

    }

    /**
     * CoverageSummary constructor
     *
     * @param name element name
     */
    public CoverageSummary(String name) {
        // Counts start at zero and fractions at -1; the project and file summaries built this way
        // grow only through plus.
        this.name = name;
        this.isClassFlag = false;
        this.isInterfaceFlag = false;
    }

    /**
     * CoverageSummary constructor
     */
    public CoverageSummary(String packageName, CoverageSummary initialData) {
        this.packageName = packageName;
        this.isClassFlag = false;
        this.isInterfaceFlag = false;

        // Going through plus both copies the counts and computes the fractions, so the new package
        // summary does not keep the -1 defaults when initialData has elements.
        plus(initialData);
    }

    /**
     * CoverageSummary constructor
     */
    public CoverageSummary(CoverageData.FileInfo fileInfo, CoverageData.ClassInfo classCVG) {
        // The path string from getPackageName() is also what FileCoverage uses as the file name.
        this.containingFile = new File(fileInfo.getPackageName());
        this.fileInfo = fileInfo;

        this.packageName = classCVG.getName();
        this.name = classCVG.getFullName();

        // The three totals come from the ClassInfo counts getEndLine(), getMethodCount() and
        // getStatementTotal(), the same bounds the count methods below loop over.
        this.totalMethods = classCVG.getEndLine();
        this.totalStmts = classCVG.getMethodCount();
        // Each of the getStatementTotal() entries counts as two branches, matching
        // countUncoveredConds, which can count each entry up to twice; e.g. 3 entries give 6.
        this.totalConds = classCVG.getStatementTotal() * 2;

        this.methodsUncovered = countUncoveredMethods(classCVG);
        this.stmtsUncovered = countUncoveredStmts(classCVG);
        this.condsUncovered = countUncoveredConds(classCVG);

        this.isClassFlag = true;
        this.isInterfaceFlag = classCVG.isInterface();
        this.startLine = classCVG.getStartLine();
        this.concrete = true;

        // Must run after all six counts are set, since every fraction is derived from them.
        recalculatePercentages();
    }

    /**
     * Example: 10 elements with 5 uncovered plus 30 with none gives 40 with 35 covered, 0.875, not
     * the 0.75 average of 0.5 and 1.0. Name, package, flags and concrete stay unchanged.
     */
    public void plus(CoverageSummary other) {
        this.totalMethods += other.getTotalMethods();
        this.totalStmts += other.getTotalStmts();
        this.totalConds += other.getTotalConds();

        this.methodsUncovered += other.getMethodsUncovered();
        this.stmtsUncovered += other.getStmtsUncovered();
        this.condsUncovered += other.getCondsUncovered();

        recalculatePercentages();
    }

    /**
     * if true, then this Coverage element is a concrete element in its own right, and not merely an aggregate summary.
     *
     * @return true iff this element is concrete
     */
    public boolean isConcrete() {
        return concrete;
    }

    /**
     * set to true if this Coverage element is a concrete element in its own right, and not merely an aggregate summary.
     *
     * @param concrete flag, set to true iff this element is concrete
     */
    public void setConcrete(boolean concrete) {
        this.concrete = concrete;
    }

    /**
     * get percentage of methods covered
     *
     * @return a percentage in the range 0.0 to 1.0, or -1 for no percentage
     */
    public float getPcMethodsCovered() {
        return pcMethodsCovered;
    }

    /**
     * get percentage of statement coverage
     *
     * @return a percentage in the range 0.0 to 1.0, or -1 for no percentage
     */
    public float getPcStmtsCovered() {
        return pcStmtsCovered;
    }

    /**
     * get percentage of conditional expressions
     *
     * @return a percentage in the range 0.0 to 1.0, or -1 for no percentage
     */
    public float getPcCondsCovered() {
        return pcCondsCovered;
    }

    /**
     * get percentage of aggregate coverage
     *
     * @return a percentage in the range 0.0 to 1.0, or -1 for no percentage
     */
    public float getPcElementsCovered() {
        return pcElementsCovered;
    }


    /**
     * @return package name for which this coverage report is valid.
     */
    public String getPackage() {
        return packageName;
    }

    /**
     * set the package name
     *
     * @param packageName package name
     */
    public void setPackage(String packageName) {
        this.packageName = packageName;
    }


    /**
     * @return package path of the containing file
     */
    public String getPkgPath() {
        return fileInfo.getPath();
    }

    /**
     * @return canonical path for the containing file
     */
    public String getCanonicalPath() {
        return fileInfo.getPackageName();
    }

    /**
     * @return get containing file
     */
    public File getContainingFile() {
        return containingFile;
    }

    /**
     * @return get name of this element
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if this coverage summary represents a concrete class
     */
    public boolean isClass() {
        return isClassFlag;
    }

    /**
     * @return true if this coverage summary represents a concrete interface
     */
    public boolean isInterface() {
        return isInterfaceFlag;
    }


    /**
     * Return a string representation of the coverage info
     *
     * @return string reperesentation of coverage data
     */
    public String toString() {
        // Class summaries show the class name, all others the package name; a summary with no
        // package prints "null" there.
        return (isClass() ? name : packageName) + " (" + getPcElementsCovered() + " )";
    }

    /**
     * @return true if there is nothing - ie. no conditions, statements, or methods
     */
    public boolean isEmpty() {
        // For summaries built only through constructors and plus, this matches pcElementsCovered
        // being -1.
        return 0 == getTotalElements();
    }

    /**
     * @return total number of methods that could have had coverage gathered
     */
    public int getTotalMethods() {
        return totalMethods;
    }

    /**
     * set total number of methods that could have had coverage gathered.
     *
     * @param count the new "total methods" value
     */
    public void setTotalMethods(int count) {
        // Like the other count setters this does not recompute the stored fractions; they change
        // only on the next plus.
        totalMethods = count;
    }

    /**
     * @return total number of statements that could have had coverage gathered
     */
    public int getTotalStmts() {
        return totalStmts;
    }

    /**
     * set total number of statements that could have had coverage gathered
     *
     * @param count the new "total statements" value
     */
    public void setTotalStmts(int count) {
        totalStmts = count;
    }

    /**
     * @return total number of conditionals that could have had coverage gathered
     */
    public int getTotalConds() {
        return totalConds;
    }

    /**
     * set total number of conditionals that could have had coverage gathered
     *
     * @param count the new "total conditionals" value
     */
    public void setTotalConds(int count) {
        totalConds = count;
    }


    /**
     * @return total number of countable elements
     */
    public int getTotalElements() {
        return getTotalMethods() + getTotalStmts() + getTotalConds();
    }

    /**
     * @return total number of coverage elements that have not been hit
     */
    public int getElementsUncovered() {
        return getMethodsUncovered() + getStmtsUncovered() + getCondsUncovered();
    }
    /**
     * @return number of methods that have not received coverage
     */
    public int getMethodsUncovered() {
        return methodsUncovered;
    }

    /**
     * set the number of methods that have not received coverage
     *
     * @param count the new value
     */
    public void setMethodsUncovered(int count) {
        methodsUncovered = count;
    }


    /**
     * @return number of statements that have not received coverage
     */
    public int getStmtsUncovered() {
        return stmtsUncovered;
    }

    /**
     * set the number of statements that have not received coverage
     *
     * @param count the new value
     */
    public void setStmtsUncovered(int count) {
        stmtsUncovered = count;
    }

    /**
     * @return number of conditional branches that have not been hit
     */
    public int getCondsUncovered() {
        return condsUncovered;
    }

    /**
     * set the number of conditionals that have not received coverage
     *
     * @param count the new value
     */
    public void setCondsUncovered(int count) {
        condsUncovered = count;
    }


    /**
     * @return number of countable elements that have been covered at least once
     */
    public int getElementsCovered() {
        return getMethodsCovered() + getStmtsCovered() + getCondsCovered();
    }

    /**
     * @return number of methods that have received coverage
     */
    public int getMethodsCovered() {
        // Covered counts are derived on each call, so they always agree with the current totals,
        // unlike the stored fractions.
        return totalMethods - methodsUncovered;
    }

    /**
     * @return number of statements that have received coverage
     */
    public int getStmtsCovered() {
        return totalStmts - stmtsUncovered;
    }

    /**
     * @return number of conditionals that have received coverage
     */
    public int getCondsCovered() {
        return totalConds - condsUncovered;
    }

    /**
     * @return Return the line on which the class is declared in its containing file
     */
    public int getStartLine() {
        return startLine;
    }

    /**
     * @return the absolute path of the file that contains this class coverage
     */
    public String getContainingFilename() {
        // containingFile is set only by the class constructor, so other summaries have none.
        return containingFile.getAbsolutePath();
    }


    // private methods
    // -------------------------------------------------------------------------------------------


    private void recalculatePercentages() {
        // Each category uses its own total, so a category with no elements reports -1 whatever the
        // others hold.
        pcMethodsCovered = percent(totalMethods - methodsUncovered, totalMethods);
        pcStmtsCovered = percent(totalStmts - stmtsUncovered, totalStmts);
        pcCondsCovered = percent(totalConds - condsUncovered, totalConds);
        pcElementsCovered = percent((totalMethods + totalStmts + totalConds) - (methodsUncovered + stmtsUncovered + condsUncovered), totalMethods + totalStmts + totalConds);
    }

    private float percent(int obtained, int total) {
        // Gives a fraction in 0.0..1.0, not a percentage: 3 of 4 gives 0.75, and a zero total
        // gives -1 instead of dividing by zero.
        return total == 0 ? -1 : ((float) obtained) / total;
    }

    /**
     * answer the number of methods that were never entered
     *
     * @param classCVG class coverage
     * @return the number of uncovered methods
     */
    private int countUncoveredMethods(CoverageData.ClassInfo classCVG) {
        int total = 0;
        int count = classCVG.getEndLine();
        for (int i = 0; i < count; i++) {
            // getLineStart(i) is the same value FileCoverage shows as method hits, so zero marks a
            // method never entered.
            if (classCVG.getLineStart(i) == 0) {
                total++;
            }
        }
        return total;
    }

    /**
     * answer the number of uncovered conditional branches
     *
     * @param classCVG class coverage
     * @return the number of uncovered conditional branches
     */
    private int countUncoveredConds(CoverageData.ClassInfo classCVG) {
        int total = 0;
        int count = classCVG.getStatementTotal();
        for (int i = 0; i < count; i++) {
            // Each entry is checked twice, on getRangeCount and getLimit, which FileCoverage
            // treats as the true and false counts; e.g. counts 4 and 0 add one uncovered branch.
            if (classCVG.getRangeCount(i) == 0) {
                total++;
            }
            if (classCVG.getLimit(i) == 0) {
                total++;
            }
        }
        return total;
    }

    /**
     * answer the number of uncovered statements
     *
     * @param classCVG class coverage
     * @return the number of uncovered statements
     */
    private int countUncoveredStmts(CoverageData.ClassInfo classCVG) {
        int total = 0;
        int count = classCVG.getMethodCount();
        for (int i = 0; i < count; i++) {
            // getMethodIndex(i) is the value FileCoverage shows as statement hits, so zero marks a
            // statement never executed.
            if (classCVG.getMethodIndex(i) == 0) {
                total++;
            }
        }
        return total;
    }

}
