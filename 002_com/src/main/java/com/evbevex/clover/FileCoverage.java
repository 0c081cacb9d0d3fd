/*
 * Builds a per-line view of one source file's coverage from a CoverageModel.FileInfo. The
 * constructor calls loadInfo, which places method, statement, condition and class entries into
 * arrays indexed by line. The display methods read those arrays under three include flags.
 * getCoverage, needsHilight, hasMsg and getMsg give, for one line, a hit text, a highlight flag
 * and a message. Class CoverageRecords added later are summed into a file total.
 */
package com.evbevex.clover;

import java.util.LinkedList;

public class FileCoverage {
    private static final Log    log = Log.getInstance();

    private CoverageModel.FileInfo fileInfo;
    private CoverageRecord      fileCoverage;
    /**
     * Raw list of CoverageRecord in the order they were added; getClasses returns them as an
     * array.
     */
    private LinkedList          classCoverages = new LinkedList();
    private int                 methodCount;
    /**
     * Each of these four arrays is indexed by source line minus one. A slot holds the entry that
     * starts on that line, or null. If two entries start on one line, the later one in loadInfo
     * replaces the earlier.
     */
    public  StmtInfo[]          stmtInfos;
    public  MethodInfo[]        methodInfos;
    public  CondInfo[]          condInfos;
    public  ClassInfo[]         classInfos;
    private boolean             includeMethods = true;
    private boolean             includeStmts = true;
    private boolean             includeConds = true;

    /**
     * methodCount is reset before loadInfo adds each class's method count, so getNumMethods is
     * valid as soon as the constructor returns.
     */
    public FileCoverage(CoverageModel.FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        methodCount = 0;
        this.fileCoverage = new CoverageRecord(this.fileInfo.getSourcePath());
        loadInfo(fileInfo);
    }

    public boolean isUpToDate() {
        return fileInfo.isInstrumented();
    }
    
    public CoverageRecord getFileCoverage() {
        return fileCoverage;
    }
    
    public CoverageRecord[] getClasses() {
        // Passing the empty typed array makes toArray return a CoverageRecord[] rather than an
        // Object[].
        return (CoverageRecord[]) classCoverages.toArray(CoverageArrays.EMPTY_RECORDS);
    }
    
    /**
     * Adding the same record twice adds it to the file total twice and lists it twice.
     */
    public void addClassCoverage(CoverageRecord coverage) {
        fileCoverage.plus(coverage);
        classCoverages.add(coverage);
    }
    
    public int getLineCount() {
        return fileInfo.getLineCount();
    }
    /**
     * Returns the plain line count, the same as getLineCount.
     */
    public int getNCLineCount() {
        return fileInfo.getLineCount();
    }
    public int getNumClasses() {
    	return fileInfo.getClassCount();
    }
    public int getNumMethods() {
    	return methodCount;
    }
    
    public String getFilename() {
        return fileInfo.getSourcePath();
    }
    public String getEncoding() {
        // Returns the file's checksum.
        return fileInfo.getChecksum();
    }
    
    /**
     * Zero-based index; the result is null for a line with no method entry.
     */
    public MethodInfo getMethodInfo(int i) {
        return methodInfos[i];
    }
    public StmtInfo getStmtInfo(int i) {
        return stmtInfos[i];
    }
    public CondInfo getCondInfo(int i) {
        return condInfos[i];
    }
    /**
     * Sets all three include flags at once. The flags change only what the display methods report,
     * not the arrays.
     */
    public void setBrowseFilter(boolean methods, boolean stmts, boolean conds) {
        includeMethods = methods;
        includeStmts = stmts;
        includeConds = conds;
    }
    public void setIncludeMethods(boolean include) {
        includeMethods = include;
    }
    public void setIncludeStmts(boolean include) {
        includeStmts = include;
    }
    public void setIncludeConds(boolean include) {
        includeConds = include;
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
     * A method entry wins, then a statement, then a condition; an unevaluated condition shows "?",
     * and a line with no included entry gives "". For example, with all flags on, a line holding
     * both a method and a statement entry shows the method's hits. lineno is zero-based and is not
     * bounds-checked.
     */
    public String getCoverage(int lineno) {
        StringBuffer buf = new StringBuffer();
        buf.append(includeMethods && (methodInfos[lineno] != null) ? ""+methodInfos[lineno].getHits() : includeStmts && (stmtInfos[lineno] != null) ? ""+stmtInfos[lineno].getHits() : includeConds && (condInfos[lineno] != null) ? (condInfos[lineno].isEvaluated() ? ""+condInfos[lineno].getHits() : "?") : "");
        return buf.toString();
    }

    /**
     * Unlike getCoverage, each array is bounds-checked, so a line past the end returns false
     * rather than throwing.
     */
    public boolean needsHilight(int lineno) {
        return (includeMethods && lineno < methodInfos.length && methodInfos[lineno] != null && methodInfos[lineno].isHighlighted()) ||
               (includeStmts && lineno < stmtInfos.length && stmtInfos[lineno] != null && stmtInfos[lineno].isHighlighted()) ||
               (includeConds && lineno < condInfos.length && condInfos[lineno] != null && condInfos[lineno].isHighlighted());
    }
    /**
     * The getLineCount bound matches the array length set in loadInfo.
     */
    public boolean hasMsg(int lineno) {
        return (lineno < getLineCount()) && ((includeMethods && methodInfos[lineno] != null) || (includeStmts && stmtInfos[lineno] != null) || (includeConds && condInfos[lineno] != null));
    }
    /**
     * Starts from a one-based "Line n" default. A statement replaces the current choice only when
     * nothing highlighted has been chosen yet, and only if no method was chosen (hits still -1) or
     * the statement is itself highlighted. A condition follows the same rule. For example, a
     * non-highlighted method entry followed by a highlighted statement on one line yields the
     * statement's message.
     */
    public String getMsg(int lineno) {
        String msg    = "Line " + (lineno+1);
        int    hits   = -1;
        boolean ishighlighted = false;
        if (includeMethods && methodInfos[lineno] != null) {
            msg          = methodInfos[lineno].getMessage();
            hits         = methodInfos[lineno].getHits();
            ishighlighted = methodInfos[lineno].isHighlighted();
        }
        if (!ishighlighted && includeStmts && stmtInfos[lineno] != null && (hits < 0 || stmtInfos[lineno].isHighlighted())) {
            msg          = stmtInfos[lineno].getMessage();
            hits         = stmtInfos[lineno].getHits();
            ishighlighted = stmtInfos[lineno].isHighlighted();
        }
        if (!ishighlighted && includeConds && condInfos[lineno] != null && (hits < 0 || condInfos[lineno].isHighlighted())) {
            msg          = condInfos[lineno].getMessage();
            // Condition is the last step, so ishighlighted is not updated here.
            hits         = condInfos[lineno].getHits();
        }
        return msg;
    }
    
    /**
     * Start lines from the model are one-based and stored at start-1. A start of 0, or one beyond
     * the file's line count, throws ArrayIndexOutOfBoundsException.
     */
    private void loadInfo(CoverageModel.FileInfo info) {
        int areaCount = info.getLineCount();
        this.stmtInfos  = new StmtInfo[areaCount];
        this.methodInfos = new MethodInfo[areaCount];
        this.condInfos  = new CondInfo[areaCount];
        this.classInfos = new ClassInfo[areaCount];
        int classCount = info.getClassCount();
        log.debug("Num classes = " + classCount);
        for (int i=0;i<classCount;i++) {
            CoverageModel.ClassInfo classInfo = info.getClassInfo(i);
            log.debug("Processing class " + i + ":"+ classInfo);
            // The class's start line is read from getFlags.
            int startline = classInfo.getFlags();
            log.debug("startline=" + startline);
            classInfos[startline-1] = new ClassInfo(classInfo.getSourceName(), startline);
            // get statement info
	        int n = classInfo.getBranchCount();
	        for (int j=0;j<n;j++) {
	            int start = classInfo.getBranchStart(j);
	            int end   = classInfo.getBranchEnd(j);
	            int hits  = classInfo.getBranchHits(j);
	            stmtInfos[start-1] = new StmtInfo(start, end, hits);
	        }
	        // get method info
	        n = classInfo.getMethodCount();
	        // Adds up across all classes and gives getNumMethods for the whole file.
	        methodCount += n;
	        for (int j=0;j<n;j++) {
	            int n1 = classInfo.getMethodLine(j);
	            int n2 = classInfo.getMethodEndLine(j);
	            methodInfos[n1-1] = new MethodInfo(n1, n2);
	        }
	        // get condition info
	        n = classInfo.getPointCount();
	        for (int j=0;j<n;j++) {
	            int start   = classInfo.getPointStart(j);
	            int end     = classInfo.getPointEnd(j);
	            // The true count comes from getPointFlags and the false count from getPointCounts.
	            // A skipped point is stored as not evaluated, which also makes it highlighted.
	            int trueCt  = classInfo.getPointFlags(j);
	            int falseCt = classInfo.getPointCounts(j);
	            condInfos[start-1] = new CondInfo(start, end, trueCt, falseCt, !classInfo.isPointSkipped(j));
	        }
	    }
    }
    
    /**
     * These inner classes are non-static, so each instance belongs to a FileCoverage. The base
     * message is empty, and subclasses supply the text.
     */
    public class LineInfo {
        protected final int line;
        protected final int column;
        protected final int hits;
        protected final boolean highlighted;
    	
    	public LineInfo(int line, int column, int hits, boolean highlight) {
    	    this.line  = line;
    	    this.column = column;
    	    this.hits  = hits;
    	    this.highlighted = highlight;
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
    	public String getMessage() {
    	    return "";
    	}
    	public boolean isHighlighted() {
    	    return highlighted;
    	}
    }
    
    /**
     * Highlighted when hits is zero. A negative hits value gets only the "Line n: " prefix.
     */
    public class MethodInfo extends LineInfo {
        MethodInfo(int line, int hits) {
            super(line, -1, hits, hits == 0);
        }
        public String getMessage() {
    	    String msg = "Line " + line + ": ";
    	    if (hits == 0) {
    	        msg += "method not entered.";
    	    } else if (hits > 0) {
    	        // For example, hits 1 gives "method entered 1 time." and hits 3 gives "method
    	        // entered 3 times.".
    	        msg += "method entered " + hits + " time" + (hits != 1 ? "s" : "") + ".";
    	    } 
    	    return msg;
    	}
    }
    
    /**
     * The second constructor argument is stored as the column. Highlighted when hits is zero.
     */
    public class StmtInfo extends LineInfo {
        StmtInfo(int line, int column, int hits) {
            super(line, column, hits, hits == 0);
        }
        public String getMessage() {
    	    String msg = "Line " + line + ": ";
    	    if (hits == 0) {
    	        msg += "statement not executed.";
    	    } else if (hits > 0) {
    	        msg += "statement executed " + hits + " time" + (hits != 1 ? "s" : "") + ".";
    	    } 
    	    return msg;
    	}
    }
    
    /**
     * hits is the sum of both branch counts. The entry is highlighted if either branch was never
     * taken or the condition was not evaluated. For example, true 3 and false 0 give hits 3,
     * highlighted, with the message "expression evaluated to true 3 times, false 0 times."
     */
    public class CondInfo extends LineInfo {
        private int trueCount;
        private int falseCount;
        private boolean evaluated;

        CondInfo(int line, int column, int trueHits, int falseHits, boolean eval) {
            super(line, column, trueHits + falseHits, trueHits == 0 || falseHits == 0 || !eval);
            this.trueCount  = trueHits;
            this.falseCount = falseHits;
            this.evaluated  = eval;
        }
        public String getMessage() {
    	    String msg = "Line " + line + ": ";
    	    if (evaluated) {
    	        msg += "expression evaluated to true " + trueCount + " time" + (trueCount != 1 ? "s" : "") + ", false " + falseCount + " time" + (falseCount != 1 ? "s" : "") + ".";
    	    } else {
    	        msg += "no coverage info gathered for expression.";
    	    }
    	    return msg;
    	}

    	/**
    	 * Gets the trueCount attribute of the CondInfo object
    	 * 
  	 *
	 * @return   The trueCount value
  	 */
    	public int getTrueCount() {
    	    return trueCount;
    	}
    	/**
    	 * Gets the falseCount attribute of the CondInfo object
    	 * 
  	 *
	 * @return   The falseCount value
  	 */
    	public int getFalseCount() {
    	    return falseCount;
    	}
    	/**
    	 * Gets the evaluated attribute of the CondInfo object
    	 * 
  	 *
	 * @return   The evaluated value
  	 */
    	public boolean isEvaluated() {
    	    return evaluated;
    	}
    }
    
    /**
     * Stored in classInfos at start line minus one, which the public array exposes.
     */
    public class ClassInfo {
        private String name;
        private int startLine;

    	ClassInfo(String name, int startline) {
    	    this.name = name;
    	    this.startLine = startline;
    	}

    	/**
    	 * Gets the startLine attribute of the ClassInfo object
    	 * 
  	 *
	 * @return   The startLine value
  	 */
    	public int getStartLine() {
    	    return startLine;
    	}
    	
    	/**
    	 * Gets the name attribute of the ClassInfo object
    	 * 
  	 *
	 * @return   The name value
  	 */
    	public String getName() {
    	    return name;
    	}
    }
}
