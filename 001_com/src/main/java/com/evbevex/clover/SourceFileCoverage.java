/*
 * Builds per-line coverage views of one source file from CoverageData.FileInfo. The constructor
 * fills four arrays indexed by line number minus one with method, statement, condition and class
 * entries, and each entry's highlighted flag marks missing coverage. The include flags act as a
 * browse filter: getCoverage, needsHilight, hasMsg and getMsg look only at the kinds switched on,
 * trying methods, then statements, then conditions. The file-level CoverageData2 starts with zero
 * counts and grows only through addClassCoverage, which also records each class coverage for
 * getClasses.
 */
package com.evbevex.clover;

import java.util.LinkedList;

public class SourceFileCoverage {

  private final Logger logger = Logger.getInstance();

  private CoverageData.FileInfo fileInfo;

  private CoverageData2 fileCoverage;

  /**
   * Holds CoverageData2 instances in the order addClassCoverage received them.
   */
  private LinkedList classCoverages = new LinkedList();

  /**
   * Sum of getEndLine over all classes, filled in by populate; CoverageData2 uses the same value
   * as its method total.
   */
  private int numMethods;

  /**
   * Each array is sized to the file's line count and indexed by line number minus one; a slot is
   * null where no entry of that kind starts on the line, and a later entry starting on the same
   * line replaces an earlier one.
   */
  public StmtInfo[] statementInfos;
  public MethodInfo[] methodInfos;
  public CondInfo[] conditionInfos;
  public ClassInfo[] classInfos;

  private boolean includeMethods = true;
  private boolean includeStmts = true;
  private boolean includeConds = true;

  public class ClassInfo {

    private String name;
    private int startLine;

    ClassInfo(String name, int startLine) {
      this.name = name;
      this.startLine = startLine;
    }

    public int getStartLine() {
      return startLine;
    }

    public String getName() {
      return name;
    }

  }

  /**
   * line is one-based, endPoint is -1 when there is none, and highlighted marks a line whose
   * coverage is missing.
   */
  public class LineInfo {

    protected final int line;
    protected final int endPoint;
    protected final int count;
    protected final boolean highlighted;

    public LineInfo(int line, int endPoint, int count, boolean highlighted) {
      this.line = line;
      this.endPoint = endPoint;
      this.count = count;
      this.highlighted = highlighted;
    }

    public int getLine() {
      return line;
    }

    public int getEndPoint() {
      return endPoint;
    }

    public int getCount() {
      return count;
    }

    public String getMessage() {
      return "";
    }

    public boolean isHighlighted() {
      return highlighted;
    }
  }

  public class StmtInfo
      extends LineInfo {

    StmtInfo(int line, int endPoint, int count) {
      // A statement is highlighted only when it was never executed.
      super(line, endPoint, count, count == 0);
    }

    public String getMessage() {
      String msg = "Line " + line + ": ";
      // A negative count matches neither branch, leaving only the "Line n: " prefix.
      if (count == 0) {
        msg += "statement not executed.";
      } else if (count > 0) {
        msg += "statement executed " + count + " time" +
            (count != 1 ? "s" : "") + ".";
      }
      return msg;
    }

  }

  public class MethodInfo
      extends LineInfo {

    MethodInfo(int line, int count) {
      super(line, -1, count, count == 0);
    }

    public String getMessage() {
      String msg = "Line " + line + ": ";
      if (count == 0) {
        msg += "method not entered.";
      } else if (count > 0) {
        msg += "method entered " + count + " time" +
            (count != 1 ? "s" : "") + ".";
      }
      return msg;
    }

  }

  public class CondInfo
      extends LineInfo {

    private int trueCount;
    private int falseCount;
    private boolean evaluated;

    CondInfo(int line, int endPoint, int trueCount, int falseCount,
        boolean evaluated) {
      // The shown count is the sum of both outcomes, and the line is highlighted when either
      // outcome never happened or nothing was gathered; true 4 and false 0 give count 4 and a
      // highlight.
      super(line, endPoint, trueCount + falseCount,
          (trueCount == 0 || falseCount == 0 || !evaluated));

      this.trueCount = trueCount;
      this.falseCount = falseCount;
      this.evaluated = evaluated;
    }

    public String getMessage() {

      String msg = "Line " + line + ": ";

      if (evaluated) {
        msg += "expression evaluated";
        msg += " to true " + trueCount + " time" +
            (trueCount != 1 ? "s" : "") + ",";
        msg += " false " + falseCount + " time" +
            (falseCount != 1 ? "s" : "") + ".";
      } else {
        msg += "no coverage info gathered for expression.";
      }

      return msg;
    }

    public int getTrueCount() {
      return trueCount;
    }

    public int getFalseCount() {
      return falseCount;
    }

    public boolean isEvaluated() {
      return evaluated;
    }

  }

  public SourceFileCoverage(CoverageData.FileInfo fi) {

    fileInfo = fi;
    numMethods = 0;

    // populate does not add to this total; it stays at zero counts until addClassCoverage is
    // called.
    fileCoverage = new CoverageData2(fileInfo.getPackageName());

    populate(fileInfo);
  }

  public boolean isUpToDate() {
    return fileInfo.isInstrumented();
  }

  public CoverageData2 getFileCoverage() {
    return fileCoverage;
  }

  public CoverageData2[] getClasses() {
    return (CoverageData2[]) classCoverages.toArray(new CoverageData2[0]);
  }

  /**
   * Adds into the file total before storing, so passing the same coverage twice counts it twice in
   * the total and lists it twice in getClasses.
   */
  public void addClassCoverage(CoverageData2 classCoverage) {
    fileCoverage.plus(classCoverage);

    classCoverages.add(classCoverage);
  }

  public int getLineCount() {
    return fileInfo.getLineCount();
  }

  // number of non-commented lines.
  public int getNCLineCount() {
    return fileInfo.getNCLineCount();
  }

  public int getNumClasses() {
    return fileInfo.getClassCount();
  }

  public int getNumMethods() {
    return numMethods;
  }

  public String getFilename() {
    return fileInfo.getPackageName();
  }

  public String getEncoding() {
    return fileInfo.getChecksum();
  }

  /**
   * These three lookups take a zero-based index, throw ArrayIndexOutOfBoundsException past the
   * line count and return null where no entry exists.
   */
  public MethodInfo getMethodInfo(int line) {
    return methodInfos[line];
  }

  public StmtInfo getStmtInfo(int line) {
    return statementInfos[line];
  }

  public CondInfo getCondInfo(int line) {
    return conditionInfos[line];
  }

  /**
   * The filter is read on every later getCoverage, needsHilight, hasMsg and getMsg call; the
   * stored entries are not changed.
   */
  public void setBrowseFilter(boolean bMeth, boolean bStmt, boolean bCond) {
    includeMethods = bMeth;
    includeStmts = bStmt;
    includeConds = bCond;
  }

  public void setIncludeMethods(boolean b) {
    includeMethods = b;
  }

  public void setIncludeStmts(boolean b) {
    includeStmts = b;
  }

  public void setIncludeConds(boolean b) {
    includeConds = b;
  }

  public boolean getIncludeMethods() {
    return includeMethods;
  }

  public boolean getIncludeStmts() {
    return includeStmts;
  }

  public boolean getIncludeConds() {
    return includeConds;
  }

  /**
   * Shows one count per line from the first included kind that has an entry, in the order methods,
   * statements, conditions; an unevaluated condition shows "?" and a line with no entry shows an
   * empty string. Unlike needsHilight, there is no bounds check.
   */
  public String getCoverage(int line) {
    String ret = "";

    if (includeMethods && methodInfos[line] != null) {
      ret += methodInfos[line].getCount();
    } else if (includeStmts && statementInfos[line] != null) {
      ret += statementInfos[line].getCount();
    } else if (includeConds && conditionInfos[line] != null) {
      ret += (conditionInfos[line].isEvaluated() ? "" + conditionInfos[line].getCount() : "?");
    }
    return ret + "";
  }

  /**
   * Each kind's array length is checked before indexing, so a line past the end returns false
   * instead of throwing; any one included and highlighted kind is enough.
   */
  public boolean needsHilight(int line) {
    return
        (includeMethods &&
            line < methodInfos.length &&
            methodInfos[line] != null &&
            methodInfos[line].isHighlighted()) ||
            (includeStmts &&
                line < statementInfos.length &&
                statementInfos[line] != null &&
                statementInfos[line].isHighlighted()) ||
            (includeConds &&
                line < conditionInfos.length &&
                conditionInfos[line] != null &&
                conditionInfos[line].isHighlighted());
  }

  /**
   * getLineCount is the same count that sized the arrays in populate, so the bounds check covers
   * all three arrays.
   */
  public boolean hasMsg(int line) {
    return line < getLineCount() &&
        ((includeMethods && methodInfos[line] != null) ||
            (includeStmts && statementInfos[line] != null) ||
            (includeConds && conditionInfos[line] != null));
  }

  /**
   * A method message is taken first; a statement message replaces it only when the method is not
   * highlighted and either no count was taken yet or the statement is highlighted, and conditions
   * follow the same rule. A method entered 3 times on the same line as an unexecuted statement
   * therefore yields the statement message. When nothing is included, the result is "Line n" with
   * a one-based n.
   */
  public String getMsg(int line) {
    int count = -1;
    boolean hilight = false;
    String msg = "Line " + (1 + line);

    if (includeMethods && methodInfos[line] != null) {
      msg = methodInfos[line].getMessage();
      count = methodInfos[line].getCount();
      hilight = methodInfos[line].isHighlighted();
    }

    if (!hilight && includeStmts && statementInfos[line] != null &&
        (count < 0 || statementInfos[line].isHighlighted())) {

      msg = statementInfos[line].getMessage();
      count = statementInfos[line].getCount();
      hilight = statementInfos[line].isHighlighted();
    }

    if (!hilight && includeConds && conditionInfos[line] != null &&
        (count < 0 || conditionInfos[line].isHighlighted())) {

      // hilight is not updated because no later kind reads it.
      msg = conditionInfos[line].getMessage();
      count = conditionInfos[line].getCount();
    }

    return msg;
  }

  /**
   * The start values read below are one-based line numbers stored at index start - 1, so a start
   * of 0 or one past the line count throws ArrayIndexOutOfBoundsException.
   */
  private void populate(CoverageData.FileInfo fi) {
    int lines = fi.getLineCount();

    statementInfos = new StmtInfo[lines];
    methodInfos = new MethodInfo[lines];
    conditionInfos = new CondInfo[lines];
    classInfos = new ClassInfo[lines];

    final int N = fi.getClassCount();
    logger.debug("Num classes = " + N);
    for (int i = 0; i < N; i++) {
      CoverageData.ClassInfo ci = fi.getClassInfo(i);
      logger.debug("Processing class " + i + ":" + ci);

      final int startline = ci.getStartLine();
      logger.debug("startline=" + startline);
      classInfos[startline - 1] = new ClassInfo(ci.getFullName(), startline);

      // statements
      {
        // Statement start comes from getConditionCount, end from getBranchCount and count from
        // getMethodIndex, the same count CoverageData2 checks for uncovered statements.
        final int M = ci.getMethodCount();
        for (int j = 0; j < M; j++) {
          int start = ci.getConditionCount(j);
          int end = ci.getBranchCount(j);
          int count = ci.getMethodIndex(j);

          statementInfos[start - 1] = new StmtInfo(start, end, count);
        }
      }

      // methods
      {
        final int M = ci.getEndLine();
        // Accumulates across all classes, so numMethods ends as the file total.
        numMethods += M;
        for (int j = 0; j < M; j++) {
          int start = ci.getHitCount(j);
          int count = ci.getLineStart(j);

          methodInfos[start - 1] = new MethodInfo(start, count);
        }
      }

      // conditions
      {
        // The true and false counts come from getRangeCount and getLimit, the same two values
        // CoverageData2 counts as the two condition gaps.
        final int M = ci.getStatementTotal();
        for (int j = 0; j < M; j++) {
          int start = ci.getComplexity(j);
          int end = ci.getFlagsCount(j);
          int tc = ci.getRangeCount(j);
          int fc = ci.getLimit(j);
          boolean eval = ci.isMethodSelected(j);

          conditionInfos[start - 1] = new CondInfo(start, end, tc, fc, eval);
        }
      }
    }
  }
}
