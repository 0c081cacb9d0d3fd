package com.evbevex.clover;

import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.util.PathList;

import java.io.IOException;
import java.util.BitSet;

/**
 * Read-only view of recorded coverage: a run, its files and their classes. Several getter names
 * do not say what they return; the meaning each caller relies on is given beside it.
 */
public interface CoverageData {
    RunInfo getRunInfo();

    RunInfo getRunInfo(ContextFilter in);

    /**
     * @return the database path
     */
    String getName();

    /**
     * Relocates the source paths of the files through the given search path.
     */
    void accept(PathList filter);

    void accept(PathList filter, boolean skipEmpty);

    /**
     * Reloads the registry and its recordings.
     */
    void flush() throws IOException;

    boolean hasChanges();

    /**
     * @return true when newer data (registry or recordings) is there to be reloaded
     */
    boolean isStale();

    //========================================================================
    //============ Coverage Data Interface     ===============================
    //========================================================================

    interface RunInfo {
        /**
         * @return the number of FileInfo entries (loop bound of getFileInfo)
         */
        public int getVersion();

        /**
         * @return the number of recordings loaded
         */
        public int getTotalCount();

        /**
         * @return the time of the newest recording
         */
        public long getTimestamp();

        public FileInfo getFileInfo(int index);
    }

    interface FileInfo {
        /**
         * @return the package path of the file, e.g. "com/foo/Bar.java"
         */
        public String getPath();

        /**
         * @return the canonical path of the source file
         */
        public String getPackageName();

        public String getFileName();

        public int getClassCount();

        public int getLineCount();

        public int getNCLineCount();

        public int getStatementCount();

        /**
         * @return the source encoding
         */
        public String getChecksum();

        public ClassInfo getClassInfo(int index);

        /**
         * @return true if the source is unchanged since it was registered
         */
        public boolean isInstrumented();
    }

    interface ClassInfo {
        /** @return the package name */
        public String getName();

        /** @return the class name */
        public String getFullName();

        public boolean isInterface();

        public int getStartLine();

        // methods: getEndLine() = count; i: getHitCount = line, getLineStart = hits,
        // getMethodBits = user contexts, getMethodFlags = block contexts
        public int getEndLine();

        public int getHitCount(int index);

        public int getLineStart(int index);

        public BitSet getMethodBits(int index);

        public int getMethodFlags(int index);

        // statements: getMethodCount() = count; i: getConditionCount = line, getBranchCount =
        // column, getMethodIndex = hits
        public int getMethodCount();

        public int getConditionCount(int index);

        public int getBranchCount(int index);

        public int getMethodIndex(int index);

        public BitSet getStatementBits(int index);

        public int getStatementFlags(int index);

        // conditions: getStatementTotal() = count; i: getComplexity = line, getFlagsCount =
        // column, getRangeCount/getLimit = true/false hits, isMethodSelected = evaluated
        public int getStatementTotal();

        public int getComplexity(int index);

        public int getFlagsCount(int index);

        public int getRangeCount(int index);

        public int getLimit(int index);

        public boolean isMethodSelected(int index);

        public BitSet getPredicateBits(int index);

        public int getConditionFlags(int index);
    }
}
