/*
 * Applies a context filter lazily to coverage run data by wrapping three levels: the run, each
 * file it returns, and each class those files return. Run and file values are forwarded unchanged.
 * Only the class wrapper does real work: on construction it builds index tables of the method,
 * statement and condition entries the filter keeps, then translates every indexed lookup from kept
 * position to source position. No results are cached, so each getFileInfo and getClassInfo call
 * makes a fresh wrapper.
 */
package com.evbevex.clover;

import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.context.IndexedBitSet;

import java.util.BitSet;

/**
 * Wraps a run so that each class it yields drops the methods, statements and conditions the
 * context filter excludes. File count, class count and timestamp pass through unchanged, so a file
 * may still report a class whose members were all filtered out.
 */
public class FilteredRunInfo implements CoverageData.RunInfo {
    /**
     * Source run; the version, total count and timestamp are read straight from it.
     */
    private final CoverageData.RunInfo runInfo;
    private ContextFilter contextFilter;

    /**
     * Forwards every file-level value from the source file, so line and statement counts stay
     * unfiltered; only getClassInfo wraps its result.
     */
    static class FilteredFileInfo implements CoverageData.FileInfo {
        private final CoverageData.FileInfo fileInfo;
        private final ContextFilter filter;

        public FilteredFileInfo(CoverageData.FileInfo fi, ContextFilter filter) {
            this.fileInfo = fi;
            this.filter = filter;
        }

        public String getPath() {
            return fileInfo.getPath();
        }

        public String getPackageName() {
            return fileInfo.getPackageName();
        }

        public String getFileName() {
            return fileInfo.getFileName();
        }

        public String getChecksum() {
            return fileInfo.getChecksum();
        }

        public int getLineCount() {
            return fileInfo.getLineCount();
        }

        public int getNCLineCount() {
            return fileInfo.getNCLineCount();
        }

        public int getStatementCount() {
            return fileInfo.getStatementCount();
        }

        public int getClassCount() {
            return fileInfo.getClassCount();
        }

        /**
         * Builds a new FilteredClassInfo on every call, which reruns the filtering pass, so
         * repeated calls for one index return distinct objects and repeat that work.
         */
        public CoverageData.ClassInfo getClassInfo(int i) {
            return new FilteredClassInfo(fileInfo.getClassInfo(i), filter);
        }

        public boolean isInstrumented() {
            return fileInfo.isInstrumented();
        }
    }

    /**
     * Holds the positions of the kept methods, statements and conditions of one class. Index i
     * here is the position among the kept entries, not in the source class: if source entries 0
     * and 2 are kept, source entry 2 becomes index 1.
     */
    static class FilteredClassInfo implements CoverageData.ClassInfo {
        private final CoverageData.ClassInfo classInfo;
        private int methodCount;
        /**
         * Each array maps kept position to source position, and each count says how many leading
         * slots are filled; the three pairs cover methods, statements and conditions.
         */
        private int[] methods;
        private int statementCount;
        private int[] statements;
        private int conditionCount;
        private int[] conditions;
        private final ContextFilter contextFilter;

        /**
         * Filtering happens eagerly here; the filter must be non-null whenever the class has any
         * entry, since populate calls excludes on it.
         */
        public FilteredClassInfo(CoverageData.ClassInfo ci, ContextFilter filter) {
            this.classInfo = ci;
            this.contextFilter = filter;
            populate();
        }

        // Keeps only the entries whose context is not excluded by the filter. The filter judges
        // each entry by its block context flags (the index) together with its user context bits.
        private void populate() {
            // The source getEndLine is read as the method total, and this wrapper's getEndLine
            // returns the kept method count, so callers see the same pairing after filtering.
            int len = classInfo.getEndLine();
            // Sized for the case where nothing is dropped; slots past methodCount keep their
            // default of zero and are not meant to be read.
            methods = new int[len];
            methodCount = 0;
            for (int i = 0; i < len; i++) {
                if (!contextFilter.excludes(new IndexedBitSet(classInfo.getMethodFlags(i), classInfo.getMethodBits(i)))) {
                    methods[methodCount++] = i;
                }
            }

            // The statement total comes from the source getMethodCount, mirrored by this wrapper's
            // getMethodCount below.
            len = classInfo.getMethodCount();
            statements = new int[len];
            statementCount = 0;
            for (int i = 0; i < len; i++) {
                if (!contextFilter.excludes(new IndexedBitSet(classInfo.getStatementFlags(i), classInfo.getStatementBits(i)))) {
                    statements[statementCount++] = i;
                }
            }

            // The condition total comes from getStatementTotal; each condition is judged by its
            // condition flags and predicate bits.
            len = classInfo.getStatementTotal();
            conditions = new int[len];
            conditionCount = 0;
            for (int i = 0; i < len; i++) {
                if (!contextFilter.excludes(new IndexedBitSet(classInfo.getConditionFlags(i), classInfo.getPredicateBits(i)))) {
                    conditions[conditionCount++] = i;
                }
            }
        }

        public String getName() {
            return classInfo.getName();
        }

        public String getFullName() {
            return classInfo.getFullName();
        }

        public boolean isInterface() {
            return classInfo.isInterface();
        }

        public int getStartLine() {
            return classInfo.getStartLine();
        }

        /**
         * Example: three source methods with method 1 excluded leave methods = [0, 2, 0] and
         * methodCount 2, so this returns 2 and getHitCount(1) reads the hit count of source method
         * 2.
         */
        public int getEndLine() {
            return methodCount;
        }

        public int getHitCount(int i) {
            return classInfo.getHitCount(method(i));
        }

        public int getLineStart(int i) {
            return classInfo.getLineStart(method(i));
        }

        public BitSet getMethodBits(int i) {
            return classInfo.getMethodBits(method(i));
        }

        public int getMethodFlags(int i) {
            return classInfo.getMethodFlags(method(i));
        }

        public int getMethodCount() {
            return statementCount;
        }

        /**
         * Statement-indexed lookups use the kept statement position; the count they range over is
         * getMethodCount.
         */
        public int getConditionCount(int i) {
            return classInfo.getConditionCount(statement(i));
        }

        public int getBranchCount(int i) {
            return classInfo.getBranchCount(statement(i));
        }

        public int getMethodIndex(int i) {
            return classInfo.getMethodIndex(statement(i));
        }

        public BitSet getStatementBits(int i) {
            return classInfo.getStatementBits(statement(i));
        }

        public int getStatementFlags(int i) {
            return classInfo.getStatementFlags(statement(i));
        }

        public int getStatementTotal() {
            return conditionCount;
        }

        /**
         * Condition-indexed lookups, isMethodSelected included, use the kept condition position
         * bounded by getStatementTotal.
         */
        public int getComplexity(int i) {
            return classInfo.getComplexity(condition(i));
        }

        public int getFlagsCount(int i) {
            return classInfo.getFlagsCount(condition(i));
        }

        public int getRangeCount(int i) {
            return classInfo.getRangeCount(condition(i));
        }

        public int getLimit(int i) {
            return classInfo.getLimit(condition(i));
        }

        public boolean isMethodSelected(int i) {
            return classInfo.isMethodSelected(condition(i));
        }

        public BitSet getPredicateBits(int i) {
            return classInfo.getPredicateBits(condition(i));
        }

        public int getConditionFlags(int i) {
            return classInfo.getConditionFlags(condition(i));
        }

        /**
         * Translates a kept position to its source position after the bounds check; the three
         * helpers differ only in which table and count they use.
         */
        private int method(int i) {
            checkIndex(i, methodCount);
            return methods[i];
        }

        private int statement(int i) {
            checkIndex(i, statementCount);
            return statements[i];
        }

        private int condition(int i) {
            checkIndex(i, conditionCount);
            return conditions[i];
        }

        /**
         * Reports through Assert. For example, i = 3 with max = 3 gives "Index out of bounds:
         * 3 >= 0 && 3 < 3".
         */
        private void checkIndex(int i, int max) {
            Assert.assertTrue(
                i >= 0 && i < max, "Index out of bounds: " + i + " >= 0 && " + i + " < " + max
            );
        }
    }

    /**
     * No filtering happens here; it is deferred until classes are requested through the file
     * wrappers.
     */
    public FilteredRunInfo(CoverageData.RunInfo runInfo, ContextFilter contextFilter) {
        this.runInfo = runInfo;
        this.contextFilter = contextFilter;
    }


    public int getVersion() {
        return runInfo.getVersion();
    }

    public int getTotalCount() {
        return runInfo.getTotalCount();
    }

    public long getTimestamp() {
        return runInfo.getTimestamp();
    }

    /**
     * Each call wraps the source file anew with this run's filter.
     */
    public CoverageData.FileInfo getFileInfo(int i) {
        return new FilteredFileInfo(runInfo.getFileInfo(i), contextFilter);
    }

}
