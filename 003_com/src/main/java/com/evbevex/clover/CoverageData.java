package com.evbevex.clover;

import com.evbevex.clover.context.ContextFilter;

import java.io.IOException;
import java.util.BitSet;

public interface CoverageData {
    RunInfo getRunInfo();

    RunInfo getRunInfoFor(ContextFilter in);

    String getDataPath();

    boolean isDataAvailable();

    void load() throws IOException;

    //========================================================================
    //============ Coverage Data Interface     ===============================
    //========================================================================

    interface RunInfo {
        /**
         * @return the session id
         */
        public int getSessionId();

        /**
         * @return the number of FileInfo entries contained in this session
         */
        public int getFileCount();

        /**
         * @return the start time of this run
         */
        public long getStartTime();

        /**
         * @param index the index of the fileinfo requested
         * @return  FileInfo accessor for scanning listings
         */
        public FileInfo getFileInfo(int index);

    }

    interface FileInfo {
        /**
         * get the absolute path of the original file
         */
        public String getAbsolutePath();

        /**
         * get the relative path of the original file
         */
        public String getRelativePath();

        /**
         * @return the number of classes
         */
        public int getClassCount();

        /**
         * @return the number of methods
         */
        public int getMethodCount();

        /**
         * @return the number of statements
         */
        public int getStatementCount();

        /**
         * get the name of the package the classes in this file are in.
         */
        public String getPackageName();

        /**
         * Access to a ClassInfo instance. Allows for listing of class coverage info.
         *
         * @param index the index of the classinfo requested
         */
        public ClassInfo getClassInfo(int index);

        public boolean isIncluded();
    }

    interface ClassInfo {
        public String getClassName();

        public String getFullName();

        public boolean isInterface();

        public int getMethodTotal();

        public int getStatementTotal();


        public int getBranchIndex(int index);

        public BitSet getBranchHits(int index);

        public int getBranchCount(int index);

        public int getCoverageCount(int index);


        public int getMethodCount();

        public int getMethodStartLine(int index);

        public BitSet getMethodHits(int index);

        public int getMethodEndLine(int index);

        public int getMethodComplexity(int index);

        public int getMethodStatementCount(int index);


        public int getTotalStatements();

        public int getStatementStartLine(int index);

        public BitSet getStatementHits(int index);

        public int getStatementEndLine(int index);

        public int getStatementFlags(int index);

        public int getHitCount(int index);

        public int getStatementIndex(int index);

        public int getStatementComplexity(int index);

        public boolean isSkipped(int index);
    }
}
