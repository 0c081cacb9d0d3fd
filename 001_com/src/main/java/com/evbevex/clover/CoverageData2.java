/*
 * Accumulates method, statement and condition totals and uncovered counts for a class, a file or a
 * package, and keeps four coverage ratios derived from them. The constructors that take class info
 * read the counts from CoverageData.ClassInfo and count an entry as uncovered when its hit value
 * is zero. Each condition entry counts as two elements, one for each of its two counters. plus()
 * adds another instance's counts, so file and package totals are built up from classes. Every
 * constructor that sets counts recomputes the ratios, and so does plus, but the setters do not.
 */
package com.evbevex.clover;

import java.io.File;

/**
 * Holds coverage information.
 */
public class CoverageData2 {

  //< The number of methods in this element.
  private int totalMethods = 0;

  //< the number of statements in this element.
  private int totalStmts = 0;

  //< The number of clauses in this element.
  private int totalConds = 0;

  //< the number of uncovered methods in this element
  private int methodsUncovered = 0;

  //< the number of uncovered statements in this element
  private int stmtsUncovered =  0;

  //< the number of uncovered clauses in this element
  private int condsUncovered = 0;

  /**
   * Coverage ratios for methods, statements, conditions and all elements, held as fractions from 0
   * to 1. Each stays -1 until recalculatePercentages runs, and is -1 whenever its total is zero.
   */
  private float pcMethodsCovered = -1.0f;

  private float pcStmtsCovered = -1.0f;

  private float pcCondsCovered = -1.0f;

  private float pcElementsCovered = -1.0f;

  /**
   * Set only from a class info; filename and package aggregates keep -1.
   */
  private int startLine = -1;

  private String packageName;

  private String name;

  private File containingFile;

  /**
   * True for instances built from FileInfo or ClassInfo and false for filename and package
   * aggregates; toString uses it to choose between name and package.
   */
  private boolean isClassFlag;
  private boolean isInterfaceFlag;

  public CoverageData2() {
  }

  public CoverageData2(String containingFilename) {
    this.name = containingFilename;
    this.isClassFlag = false;
    this.isInterfaceFlag = false;

  }

  /**
   * Seeds the package total with the first class through plus, so the ratios are computed at once;
   * name stays null, and toString shows the package because the class flag is false.
   */
  public CoverageData2(String packageName, CoverageData2 firstClass) {
    this.packageName = packageName;
    this.isClassFlag = false;
    this.isInterfaceFlag = false;

    this.plus(firstClass);
  }

  /**
   * Sums the coverage of all classes in fi; name, package and start line
   * are taken from its first class.
   */
  public CoverageData2(CoverageData.FileInfo fi) {
    // Uses the same FileInfo value that SourceFileCoverage.getFilename returns.
    this.containingFile = new File(fi.getPackageName());
    this.isClassFlag = true;
    // A file with no classes keeps zero counts and -1 ratios, because recalculatePercentages runs
    // only inside this branch.
    if (fi.getClassCount() > 0) {
      CoverageData.ClassInfo first = fi.getClassInfo(0);
      // Package and name come from the first class only; later classes add counts but change
      // neither.
      this.packageName = first.getName();
      this.name = first.getFullName();

      totalMethods = first.getEndLine();
      totalStmts = first.getMethodCount();
      // Each condition entry contributes two elements, so 3 entries give totalConds 6, and
      // countCondsUncovered can add up to 2 gaps per entry.
      totalConds = first.getStatementTotal() * 2;

      methodsUncovered = countMethodsUncovered(first);
      stmtsUncovered = countStmtsUncovered(first);
      condsUncovered = countCondsUncovered(first);

      isInterfaceFlag = first.isInterface();

      startLine = first.getStartLine();
      // Starts at 1 because the first class has already seeded the totals.
      for (int i = 1; i < fi.getClassCount(); i++) {
        CoverageData.ClassInfo ci = fi.getClassInfo(i);

        totalMethods += ci.getEndLine();
        totalStmts += ci.getMethodCount();
        totalConds += ci.getStatementTotal() * 2;

        methodsUncovered += countMethodsUncovered(ci);
        stmtsUncovered += countStmtsUncovered(ci);
        condsUncovered += countCondsUncovered(ci);
      }

      recalculatePercentages();
    }
  }

  /**
   * Reads a single class the same way the FileInfo constructor reads each of its classes, and
   * takes the containing file from the given filename.
   */
  public CoverageData2(String containingFilename, CoverageData.ClassInfo classInfo) {

    this.containingFile = new File(containingFilename);
    this.packageName = classInfo.getName();
    this.name = classInfo.getFullName();


    totalMethods = classInfo.getEndLine();
    totalStmts = classInfo.getMethodCount();
    totalConds = classInfo.getStatementTotal() * 2;

    methodsUncovered = countMethodsUncovered(classInfo);
    stmtsUncovered = countStmtsUncovered(classInfo);
    condsUncovered = countCondsUncovered(classInfo);

    this.isClassFlag = true;
    this.isInterfaceFlag = classInfo.isInterface();

    this.startLine = classInfo.getStartLine();

    recalculatePercentages();
  }

  /**
   * Adds the other instance's totals and uncovered counts field by field, then recomputes the
   * ratios; the other instance is not changed. Adding the same instance twice counts it twice, and
   * name, package, flags and start line are not merged.
   */
  public void plus(CoverageData2 other) {
    totalMethods += other.getTotalMethods();
    totalStmts += other.getTotalStmts();
    totalConds += other.getTotalConds();

    methodsUncovered += other.getMethodsUncovered();
    stmtsUncovered += other.getStmtsUncovered();
    condsUncovered += other.getCondsUncovered();

    recalculatePercentages();
  }

  public float getPcMethodsCovered() {
    return pcMethodsCovered;
  }

  public float getPcStmtsCovered() {
    return pcStmtsCovered;
  }

  public float getPcCondsCovered() {
    return pcCondsCovered;
  }

  public float getPcElementsCovered() {
    return pcElementsCovered;
  }



  public String getName() {
    return name;
  }

  public void setPackage(String name) {
    packageName = name;
  }

  public File getContainingFile() {
    return containingFile;
  }

  public String getPackage() {
    return packageName;
  }

  public boolean isClass() {
    return isClassFlag;
  }

  public boolean isInterface() {
    return isInterfaceFlag;
  }

  /**
   * For an aggregate with no elements the ratio part prints as -1.0.
   */
  public String toString() {
    return (isClass() ? name : packageName) + " (" +
        (getPcElementsCovered() + " )");
  }

  /**
   * Empty exactly when all three totals sum to zero, which is also the case where
   * pcElementsCovered is -1.
   */
  public boolean isEmpty() {
    return 0 == getTotalElements();
  }

  public int getTotalMethods() {
    return totalMethods;
  }

  /**
   * The setters change counts without calling recalculatePercentages, so the getPc values keep
   * their old result until plus runs again.
   */
  public void setTotalMethods(int i) {
    totalMethods = i;
  }

  public int getTotalStmts() {
    return totalStmts;
  }

  public void setTotalStmts(int i) {
    totalStmts = i;
  }

  public int getTotalConds() {
    return totalConds;
  }

  public void setTotalConds(int i) {
    totalConds = i;
  }

  public int getTotalElements() {
    return (getTotalMethods() + getTotalStmts() + getTotalConds());
  }

  public int getElementsUncovered() {
    return getMethodsUncovered() + getStmtsUncovered() + getCondsUncovered();
  }


  public int getMethodsUncovered() {
    return methodsUncovered;
  }

  public void setMethodsUncovered(int i) {
    methodsUncovered = i;
  }

  public int getStmtsUncovered() {
    return stmtsUncovered;
  }

  public void setStmtsUncovered(int i) {
    stmtsUncovered = i;
  }

  public int getCondsUncovered() {
    return condsUncovered;
  }

  public void setCondsUncovered(int i) {
    condsUncovered = i;
  }


  public int getElementsCovered() {
    return getMethodsCovered() + getStmtsCovered() + getCondsCovered();
  }

  /**
   * Covered counts are derived as total minus uncovered rather than stored.
   */
  public int getMethodsCovered() {
    return totalMethods - methodsUncovered;
  }

  public int getStmtsCovered() {
    return totalStmts - stmtsUncovered;
  }

  public int getCondsCovered() {
    return totalConds - condsUncovered;
  }


  public int getStartLine() {
    return startLine;
  }

  /**
   * The element ratio pools all three measures instead of averaging the three ratios: 10 methods
   * with 2 uncovered and 30 statements with 15 uncovered give 23/40 = 0.575, while the method
   * ratio alone is 0.8.
   */
  private void recalculatePercentages() {
    pcMethodsCovered = percentage(totalMethods - methodsUncovered,
        totalMethods);
    pcStmtsCovered = percentage(totalStmts - stmtsUncovered, totalStmts);
    pcCondsCovered = percentage(totalConds - condsUncovered,
        totalConds);

    pcElementsCovered =
        percentage(
        (totalMethods + totalStmts + totalConds) -
        (methodsUncovered + stmtsUncovered + condsUncovered),
        (totalMethods + totalStmts + totalConds)
    );
  }

  /**
   * Returns a fraction, not a value scaled to 100; a zero total returns -1 as the no-data marker
   * instead of dividing by zero.
   */
  private float percentage(int portion, int total) {
    return total == 0 ? -1f : ((float) portion / (float) total);
  }

  /**
   * Counts the indices from 0 to getEndLine() - 1 whose getLineStart value is zero;
   * SourceFileCoverage shows that same value as a method's entry count.
   */
  private int countMethodsUncovered(CoverageData.ClassInfo ci) {
    int N = ci.getEndLine();
    int gaps = 0;
    for (int i = 0; i < N; i++) {
      if (ci.getLineStart(i) == 0) {
        gaps++;
      }
    }
    return gaps;
  }

  /**
   * Each index can add two gaps, one when getRangeCount is zero and one when getLimit is zero,
   * matching the two elements per entry in totalConds; for example counters 5 and 0 add one gap.
   */
  private int countCondsUncovered(CoverageData.ClassInfo ci) {
    int N = ci.getStatementTotal();
    int gaps = 0;
    for (int i = 0; i < N; i++) {
      if (ci.getRangeCount(i) == 0) {
        gaps++;
      }
      if (ci.getLimit(i) == 0) {
        gaps++;
      }
    }
    return gaps;
  }

  /**
   * Counts the indices whose getMethodIndex value is zero; SourceFileCoverage shows that same
   * value as a statement's execution count.
   */
  private int countStmtsUncovered(CoverageData.ClassInfo ci) {
    int N = ci.getMethodCount();
    int gaps = 0;
    for (int i = 0; i < N; i++) {
      if (ci.getMethodIndex(i) == 0) {
        gaps++;
      }
    }
    return gaps;
  }

  /**
   * containingFile is null for instances built by the no-argument, filename or package
   * constructors, and this call then throws NullPointerException.
   */
  public String getContainingFilename() {
    return containingFile.getAbsolutePath();
  }
}
