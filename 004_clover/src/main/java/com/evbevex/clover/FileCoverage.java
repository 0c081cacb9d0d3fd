/*
 * Turns one CoverageData.FileInfo into per-line tables of method, statement and condition data and
 * holds the file's summary. The constructor sizes every table by the file's line count and fills
 * it from each class, storing source line n at index n-1; the file summary itself starts empty and
 * grows only as CoverageModel calls addClassCoverage. The include flags, set through
 * setBrowseFilter or the single setters, decide which tables the per-line queries consult and in
 * what priority, so a view can hide one kind of coverage without rebuilding anything.
 */
package com.evbevex.clover;

import java.util.LinkedList;

/**
 * Coverage summary report for source file. contains cvg for one or more classes.
 */
public class FileCoverage {

    private final Logger logger = Logger.getDefaultLogger();
    private CoverageData.FileInfo fileInfo;

    /* total coverage report */
    private CoverageSummary fileCoverage;

    /* class coverage summaries in this file */
    private LinkedList classes = new LinkedList();

    // information indexed by line number
    private int methodCount; // total number of methods
    /**
     * These tables are indexed by zero-based line and hold at most one entry per line and kind;
     * when two entries share a line, the one loaded later replaces the earlier.
     */
    public StmtInfo[] statements;
    public MethodInfo[] methods;
    public CondInfo[] conditions;
    /**
     * Marks the line where each class starts; every other slot stays null.
     */
    public ClassInfo[] classInfos;

    /**
     * All three kinds are included by default.
     */
    private boolean includeMethods = true;
    private boolean includeStmts = true;
    private boolean includeConds = true;


    public class ClassInfo {
        private String name;
        private int line;

        ClassInfo(String name, int line) {
            this.name = name;
            this.line = line;
        }

        public int getLine() {
            return line;
        }

        public String getName() {
            return name;
        }
    }

    public class LineInfo {

        protected final int line;
        protected final int column;
        protected final int hits;
        /**
         * Fixed at construction, so the include flags never change it; they only choose which
         * tables are asked.
         */
        protected final boolean highlight;

        public LineInfo(int line, int column, int hits, boolean highlight) {
            this.line = line;
            this.column = column;
            this.hits = hits;
            this.highlight = highlight;
        }

        public int getLine() {
            return line;
        }

        public int getColumn() {
            return column;
        }

        public int getHits() {
            return hits;
        }

        /**
         * The base message is empty; the subclasses build the line-specific text.
         */
        public String getMessage() {
            return "";
        }

        public boolean isHighlight() {
            return highlight;
        }
    }

    public class StmtInfo extends LineInfo {
        StmtInfo(int line, int column, int hits) {
            // A statement is highlighted exactly when it never ran.
            super(line, column, hits, hits == 0);
        }

        public String getMessage() {
            String s;
            s = "Line " + line + ": ";
            if (hits == 0) {
                s += "statement not executed.";
            } else {
                // Negative hits get no text after the "Line n: " prefix.
                if (hits > 0) {
                    s += "statement executed " + hits + " time" + (hits != 1 ? "s" : "") + ".";
                }
            }
            return s;
        }
    }

    public class MethodInfo extends LineInfo {
        MethodInfo(int line, int hits) {
            // Methods have no column, stored as -1.
            super(line, -1, hits, hits == 0);
        }

        public String getMessage() {
            String s;
            s = "Line " + line + ": ";
            if (hits == 0) {
                s += "method not entered.";
            } else {
                // As with statements, negative hits leave only the "Line n: " prefix.
                if (hits > 0) {
                    s += "method entered " + hits + " time" + (hits != 1 ? "s" : "") + ".";
                }
            }
            return s;
        }
    }

    public class CondInfo extends LineInfo {
        private int trueCount;
        private int falseCount;
        private boolean evaluated;

        CondInfo(int line, int column, int trueCount, int falseCount, boolean evaluated) {
            // Hits is the sum of both branch counts; the line is highlighted unless both branches
            // were taken and the expression was evaluated, e.g. true 3 and false 0 give hits 3 and
            // a highlight.
            super(line, column, trueCount + falseCount, trueCount == 0 || falseCount == 0 || !evaluated);
            this.trueCount = trueCount;
            this.falseCount = falseCount;
            this.evaluated = evaluated;
        }

        public String getMessage() {
            String s;
            s = "Line " + line + ": ";
            if (evaluated) {
                s += "expression evaluated to true " + trueCount + " time" + (trueCount != 1 ? "s" : "") +
                        ", false " + falseCount + " time" + (falseCount != 1 ? "s" : "") + ".";
            } else {
                // An unevaluated expression reports no counts, whatever values were stored.
                s += "no coverage info gathered for expression.";
            }
            return s;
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


    public FileCoverage(CoverageData.FileInfo fileInfo) {
        this.fileInfo = fileInfo;

        methodCount = 0;

        // The file summary is named by the file path and starts with zero counts; CoverageModel
        // adds each class later through addClassCoverage.
        this.fileCoverage = new CoverageSummary(this.fileInfo.getPackageName());
        this.fileCoverage.setConcrete(true);
        // The tables are filled independently of the summary, so per-line queries work even before
        // any class is added.
        loadClasses(fileInfo);
    }

    /**
     * checks if file coverage is up to date
     */
    public boolean isUpToDate() {
        // Up to date here means only that the FileInfo reports itself as instrumented.
        return fileInfo.isInstrumented();
    }

    /**
     * return file coverage info of this file
     *
     * @return file coverage info of this file
     */
    public CoverageSummary getFileCoverage() {
        return fileCoverage;
    }

    /**
     * return individual class coverage info of this file
     *
     * @return class coverage info of this file
     */
    public CoverageSummary[] getClasses() {
        return (CoverageSummary[]) classes.toArray(CoverageModel.NO_PACKAGES);
    }

    /**
     * add a new class coverage summary to this file coverage. Also updates the file summary.
     */
    public void addClassCoverage(CoverageSummary classCoverage) {
        // Summary and class list are updated together; adding the same class twice counts it
        // twice.
        fileCoverage.plus(classCoverage);
        classes.add(classCoverage);
    }

    /**
     * get number of lines in file
     */
    public int getLineCount() {
        return fileInfo.getLineCount();
    }

    /**
     * get NC line count of file
     */
    public int getNCLineCount() {
        return fileInfo.getNCLineCount();
    }

    /**
     * get number of class/interface declarations in file
     */
    public int getNumClasses() {
       return fileInfo.getClassCount();
    }

    /**
     * get number of methods in file
     */
    public int getNumMethods()
    {
        // Sum of the getEndLine() counts over all classes, gathered in loadClasses.
        return methodCount;
    }

    /**
     * get filename of this file
     */
    public String getFilename() {
        // Returns the FileInfo's getPackageName() value, which CoverageModel uses as the
        // filesByPath key.
        return fileInfo.getPackageName();
    }

    /**
     * get encoding of this file
     */
    public String getEncoding() {
        return fileInfo.getChecksum();
    }

    public MethodInfo getMethodInfo(int lineno) {
        // Zero-based: the entry for source line n sits at n-1, and is null where no method starts
        // on that line.
        return methods[lineno];
    }

    public StmtInfo getStmtInfo(int lineno) {
        return statements[lineno];
    }

    public CondInfo getCondInfo(int lineno) {
        return conditions[lineno];
    }

    // -----

    public void setBrowseFilter(boolean includeMethods, boolean includeStmts, boolean includeConds) {
        this.includeMethods = includeMethods;
        this.includeStmts = includeStmts;
        this.includeConds = includeConds;
    }

    public void setIncludeMethods(boolean includeMethods) {
        this.includeMethods = includeMethods;
    }

    public void setIncludeStmts(boolean includeStmts) {
        this.includeStmts = includeStmts;
    }

    public void setIncludeConds(boolean includeConds) {
        this.includeConds = includeConds;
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
     * answer coverage count string for specified line
     */
    public String getCoverage(int line) {
        // Priority is methods, then statements, then conditions, and only the first included kind
        // with an entry on the line is shown; unevaluated conditions show "?" and lines with
        // nothing give an empty string. No bounds check, so line must be below getLineCount().
        String s = "";
        if (includeMethods && methods[line] != null) {
            s += methods[line].getHits();
        } else if (includeStmts && statements[line] != null) {
            s += statements[line].getHits();
        } else if (includeConds && conditions[line] != null) {
            s += conditions[line].isEvaluated() ? conditions[line].getHits() + "" : "?";
        }
        return s;
    }

    /**
     * answer whether specified line needs highlighting
     */
    public boolean needsHilight(int line) {

        // Unlike getCoverage, every access is guarded by that array's length, so any non-negative
        // line is accepted.
        return (includeMethods && line < methods.length && methods[line] != null && methods[line].isHighlight())
                || (includeStmts && line < statements.length && statements[line] != null && statements[line].isHighlight())
                || (includeConds && line < conditions.length && conditions[line] != null && conditions[line].isHighlight());
    }

    /**
     * answer whether specified line has coverage message
     */
    public boolean hasMsg(int line) {
        // Bounded by getLineCount(), the size all four tables were created with.
        return line < getLineCount() && ((includeMethods && methods[line] != null)
                || (includeStmts && statements[line] != null)
                || (includeConds && conditions[line] != null));
    }

    /**
     * answer an array containing the indices of the (highlighted) source lines
     */
    public int[] getHilightIndices() {
        // Worst-case buffer with one slot per line, trimmed below; e.g. 5 lines highlighted at 1
        // and 3 give [1, 3].
        int[] tmp = new int[getLineCount()];
        int nindices = 0;
        for (int i = 0; i < getLineCount(); i++) {
            if (needsHilight(i)) {
                tmp[nindices++] = i;
            }
        }
        int[] result = new int[nindices];
        System.arraycopy(tmp, 0, result, 0, nindices); // trim and copy
        return result;
    }

    /**
     * answer an array containing the indices of the source lines that have a message but are not highlighted
     */
    public int[] getNonHilightMsgIndices() {
        // Lines that hasMsg accepts but needsHilight rejects, so with getHilightIndices every
        // message line appears in exactly one of the two arrays.
        int[] tmp = new int[getLineCount()];
        int nindices = 0;
        for (int i = 0; i < getLineCount(); i++) {
            if (hasMsg(i) && !needsHilight(i)) {
                tmp[nindices++] = i;
            }
        }
        int[] result = new int[nindices];
        System.arraycopy(tmp, 0, result, 0, nindices); // trim and copy
        return result;
    }

    /**
     * answer coverage message for specified line
     */
    public String getMsg(int line) {
        boolean hilight = false;
        int hits = -1;
        // The default text uses the one-based line number because line is a zero-based index.
        String coverageMessage = "Line " + (line+1);

        // A method entry sets the first message; hits stays -1 when there is none, which tells the
        // next steps that nothing has been chosen yet.
        if (includeMethods && methods[line] != null) {
            coverageMessage = methods[line].getMessage();
            hits = methods[line].getHits();
            hilight = methods[line].isHighlight();
        }

        // A statement replaces the text only while nothing highlighted is chosen, and only when no
        // method entry exists or the statement itself is highlighted; e.g. a method entered 2
        // times with a statement at 0 hits shows the statement message, while a statement run 5
        // times leaves the method message.
        if (!hilight && includeStmts && statements[line] != null && ((hits < 0) || statements[line].isHighlight())) {
            coverageMessage = statements[line].getMessage();
            hits = statements[line].getHits();
            hilight = statements[line].isHighlight();
        }

        // Conditions follow the same rule last, so a highlighted expression can still take over
        // from an unhighlighted method or statement.
        if (!hilight && includeConds && conditions[line] != null && ((hits < 0) || conditions[line].isHighlight())) {
            coverageMessage = conditions[line].getMessage();
            hits = conditions[line].getHits();
        }

        return coverageMessage;
    }




    // private methods
    // -------------------------------------------------------------------------------
    /**
     * init FileCoverage, load coverage statistics for classes in this file
     *
     * @param fileInfo file coverage info
     */
    private void loadClasses( CoverageData.FileInfo fileInfo) {
        // All four tables get one slot per source line, so every stored line number must lie in
        // 1..getLineCount().
        int size = fileInfo.getLineCount();
        statements = new StmtInfo[size];
        methods = new MethodInfo[size];
        conditions = new CondInfo[size];
        classInfos = new ClassInfo[size];
        int gccount = fileInfo.getClassCount();
        for (int j = 0; j < gccount; j++) {
            CoverageData.ClassInfo classCoverage = fileInfo.getClassInfo(j);
            logger.verbose("Processing class "+ j+":"+classCoverage.toString());

            int classLineno = classCoverage.getStartLine();
            // Start lines are one-based, so they are stored at index line-1.
            classInfos[classLineno - 1] = new ClassInfo(classCoverage.getFullName(), classLineno);
            int count = classCoverage.getMethodCount();
            for (int i = 0; i < count; i++) {
                // Each statement entry's line, column and hits come from getConditionCount(i),
                // getBranchCount(i) and getMethodIndex(i).
                int line = classCoverage.getConditionCount(i);
                int column = classCoverage.getBranchCount(i);
                int hits = classCoverage.getMethodIndex(i);
                statements[line - 1] = new StmtInfo(line, column, hits);
            }

            count = classCoverage.getEndLine();
            // Added before the loop, so methodCount includes every method entry even where two
            // share a line.
            methodCount += count; //used for stats
            for (int i = 0; i < count; i++) {
                int line = classCoverage.getHitCount(i);
                int hits = classCoverage.getLineStart(i);
                // Method hits come from getLineStart(i), the same value CoverageSummary counts as
                // uncovered when it is 0.
                methods[line - 1] = new MethodInfo(line, hits);
            }

            count = classCoverage.getStatementTotal();
            for (int i = 0; i < count; i++) {
                int line = classCoverage.getComplexity(i);
                int column = classCoverage.getFlagsCount(i);
                int trueHits = classCoverage.getRangeCount(i);
                int falseHits = classCoverage.getLimit(i);
                // The true and false counts come from getRangeCount(i) and getLimit(i), the pair
                // CoverageSummary counts as two branches; isMethodSelected(i) decides whether the
                // expression counts as evaluated.
                conditions[line - 1] = new CondInfo(line, column, trueHits, falseHits, classCoverage.isMethodSelected(i));
            }
        }

    }

}
