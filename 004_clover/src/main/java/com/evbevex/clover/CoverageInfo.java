/*
 * Read-only view of recorded coverage, organized as a model, its files and their classes. A
 * RunInfo gives per-file data for one run, optionally narrowed by a ContextFilter, and a FileInfo
 * gives per-file counts and its classes by index. Most ClassInfo queries take a version argument,
 * so one class can answer for several recorded versions. accept relocates the source files through a PathList over the
 * data, and flush with hasChanges cover writing out pending changes.
 */
package com.evbevex.clover;

import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.util.PathList;

import java.io.IOException;
import java.util.BitSet;

public interface CoverageInfo {
    public static interface RunInfo {
        public int getVersion();
        public int getTotalCount();
        public long getTimestamp();
        public FileInfo getFileInfo(int id);
    }

    public RunInfo getRunInfo();
    public RunInfo getRunInfo(ContextFilter f);

    public String getName();

    public static interface FileInfo {
        public String getPath();
        public String getPackageName();
        public String getFileName();
        public int getClassCount();
        public int getLineCount();
        public int getStatementCount();
        public String getChecksum();
        /**
         * Classes are addressed by an integer index within their file.
         */
        public ClassInfo getClassInfo(int cid);
        public boolean isInstrumented();
    }

    public static interface ClassInfo {
        public String getName();
        public String getFullName();
        public boolean isInterface();
        public int getStartLine();
        public int getEndLine();
        public int getFirstHitIndex(int version);

        public BitSet getPredicateBits(int version);
        public int getHitCount(int version);
        public int getLineStart(int version);
        public int getLineEnd(int version);
        public int getMethodCount();
        public BitSet getStatementBits(int version);
        public int getStatementTotal();
        public int getConditionCount(int version);
        public int getBranchCount(int version);
        public int getMethodIndex(int version);
        public int getSubtotal(int version);
        public BitSet getMethodBits(int version);
        public int getComplexity(int version);
        public int getFlagsCount(int version);
        public int getSpanCount(int version);
        public int getRangeCount(int version);
        public int getLimit(int version);
        public boolean isMethodSelected(int version);
    }

    public void accept(PathList filter);
    public void accept(PathList filter, boolean skipEmpty);
    public void flush() throws IOException;

    public boolean hasChanges();
}
