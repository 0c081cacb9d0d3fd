package com.evbevex.clover;

import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.context.IndexedBitSet;

import java.util.BitSet;

/**
 * Wraps a run so that each class it yields drops the methods, blocks and sections the context
 * filter excludes. File count, class count and timestamp pass through unchanged, so a file may
 * still report a class whose members were all filtered out.
 */
public class FilteredRunInfo implements CoverageData.RunInfo {
    private final CoverageData.RunInfo runInfo;
    private ContextFilter contextFilter;

    /**
     * Passes file data through unchanged and applies the filter only when a class is requested.
     */
    static class FilteredFileInfo implements CoverageData.FileInfo {
        private final CoverageData.FileInfo fileInfo;
        private final ContextFilter filter;

        public FilteredFileInfo(CoverageData.FileInfo fi, ContextFilter filter) {
            this.fileInfo = fi;
            this.filter = filter;
        }

        public String getFilename() {
            return fileInfo.getFilename();
        }

        public String getEncoding() {
            return fileInfo.getEncoding();
        }

        public int getLineCount() {
            return fileInfo.getLineCount();
        }

        public int getNcLineCount() {
            return fileInfo.getNcLineCount();
        }

        public int getClassCount() {
            return fileInfo.getClassCount();
        }

        public String getPackageName() {
            return fileInfo.getPackageName();
        }

        /**
         * Each call builds a new FilteredClassInfo and reruns the filtering, so callers that read
         * a class more than once should keep the result.
         */
        public CoverageData.ClassInfo getClassInfo(int i) {
            return new FilteredClassInfo(fileInfo.getClassInfo(i), filter);
        }

        public boolean isModified() {
            return fileInfo.isModified();
        }
    }

    /**
     * Holds a compacted copy of one class's methods, blocks and sections. Index i here is the
     * position among the kept entries, not in the source class: if source entries 0 and 2 are
     * kept, source entry 2 becomes index 1.
     */
    static class FilteredClassInfo implements CoverageData.ClassInfo {
        private final CoverageData.ClassInfo classInfo;
        private int methodCount;
        private int[] methodIds;
        private BitSet[] methodBits;
        private int[] methodFlags;
        private int[] methodCounts;
        private int blockCount;
        private int[] blockIds;
        private BitSet[] blockBits;
        private int[] blockStarts;
        private int[] blockEnds;
        private int[] blockHits;
        private int sectionCount;
        private int[] sectionIds;
        private BitSet[] sectionBits;
        private int[] sectionStarts;
        private int[] sectionEnds;
        private int[] sectionHits;
        private int[] sectionFlags;
        private int[] sectionCounts;
        private boolean[] sectionEnabled;
        private BitSet scratchBits;
        private final ContextFilter contextFilter;

        public FilteredClassInfo(CoverageData.ClassInfo ci, ContextFilter filter) {
            this.classInfo = ci;
            this.contextFilter = filter;
            populate();
        }

        // Copies only the entries whose context is not excluded by the filter.
        private void populate() {
            // Each array is sized to the unfiltered count, and only the first methodCount,
            // blockCount or sectionCount entries are filled. The accessors check against those
            // counts, so the unused tail is never read. Source order is kept.
            int len;

            len = classInfo.getMethodCount();
            methodIds = new int[len];
            methodBits = new BitSet[len];
            methodFlags = new int[len];
            methodCounts = new int[len];
            methodCount = 0;
            for (int i = 0; i < len; i++) {
                // The filter judges each entry by its id together with its context bits.
                IndexedBitSet ibs = new IndexedBitSet(classInfo.getMethodId(i), classInfo.getMethodBits(i));
                if (!contextFilter.excludes(ibs)) {                    
                    methodIds[methodCount] = classInfo.getMethodId(i);
                    // Stores the BitSet reference returned by the source; no copy is made here.
                    methodBits[methodCount] = classInfo.getMethodBits(i);
                    methodFlags[methodCount] = classInfo.getMethodFlags(i);
                    methodCounts[methodCount] = classInfo.getMethodCounter(i);
                    methodCount++;
                }
            }

            len = classInfo.getBlockCount();
            blockIds = new int[len];
            blockBits = new BitSet[len];
            blockStarts = new int[len];
            blockEnds = new int[len];
            blockHits = new int[len];
            blockCount = 0;
            for (int i = 0; i < len; i++) {
                IndexedBitSet ibs = new IndexedBitSet(classInfo.getBlockId(i), classInfo.getBlockBits(i));
                if (!contextFilter.excludes(ibs)) {
                    blockIds[blockCount] = classInfo.getBlockId(i);
                    blockBits[blockCount] = classInfo.getBlockBits(i);
                    blockStarts[blockCount] = classInfo.getBlockStart(i);
                    blockEnds[blockCount] = classInfo.getBlockEnd(i);
                    blockHits[blockCount] = classInfo.getBlockHits(i);
                    blockCount++;
                }
            }

            len = classInfo.getSectionCount();
            sectionIds = new int[len];
            sectionBits = new BitSet[len];
            sectionStarts = new int[len];
            sectionEnds = new int[len];
            sectionHits = new int[len];
            sectionFlags = new int[len];
            sectionCounts = new int[len];
            sectionEnabled = new boolean[len];
            sectionCount = 0;
            for (int i = 0; i < len; i++) {
                IndexedBitSet ibs = new IndexedBitSet(classInfo.getSectionId(i), classInfo.getSectionBits(i));
                if (!contextFilter.excludes(ibs)) {
                    sectionIds[sectionCount] = classInfo.getSectionId(i);
                    sectionBits[sectionCount] = classInfo.getSectionBits(i);
                    sectionStarts[sectionCount] = classInfo.getSectionStart(i);
                    sectionEnds[sectionCount] = classInfo.getSectionEnd(i);
                    sectionHits[sectionCount] = classInfo.getSectionHits(i);
                    sectionFlags[sectionCount] = classInfo.getSectionFlags(i);
                    sectionCounts[sectionCount] = classInfo.getSectionCounter(i);
                    sectionEnabled[sectionCount] = classInfo.isSectionEnabled(i);
                    sectionCount++;
                }
            }
        }

        public String getPackageName() {
            return classInfo.getPackageName();
        }

        public String getClassName() {
            return classInfo.getClassName();
        }

        public boolean isInterface() {
            return classInfo.isInterface();
        }

        public int getStartLine() {
            return classInfo.getStartLine();
        }

        /**
         * The counts cover only the entries the filter kept, and are zero when all were excluded.
         */
        public int getMethodCount() {
            return methodCount;
        }

        public int getMethodId(int i) {
            checkIndex(i, methodCount);
            return methodIds[i];
        }

        public BitSet getMethodBits(int i) {
            checkIndex(i, methodCount);
            return methodBits[i];
        }

        public int getMethodFlags(int i) {
            checkIndex(i, methodCount);
            return methodFlags[i];
        }

        public int getMethodCounter(int i) {
            checkIndex(i, methodCount);
            return methodCounts[i];
        }

        public int getBlockCount() {
            return blockCount;
        }

        public int getBlockId(int i) {
            checkIndex(i, blockCount);
            return blockIds[i];
        }

        public BitSet getBlockBits(int i) {
            checkIndex(i, blockCount);
            return blockBits[i];
        }

        public int getBlockStart(int i) {
            checkIndex(i, blockCount);
            return blockStarts[i];
        }

        public int getBlockEnd(int i) {
            checkIndex(i, blockCount);
            return blockEnds[i];
        }

        public int getBlockHits(int i) {
            checkIndex(i, blockCount);
            return blockHits[i];
        }

        public int getSectionCount() {
            return sectionCount;
        }

        public int getSectionId(int i) {
            checkIndex(i, sectionCount);
            return sectionIds[i];
        }

        public BitSet getSectionBits(int i) {
            checkIndex(i, sectionCount);
            return sectionBits[i];
        }

        public int getSectionStart(int i) {
            checkIndex(i, sectionCount);
            return sectionStarts[i];
        }

        public int getSectionEnd(int i) {
            checkIndex(i, sectionCount);
            return sectionEnds[i];
        }

        public int getSectionHits(int i) {
            checkIndex(i, sectionCount);
            return sectionHits[i];
        }

        public int getSectionFlags(int i) {
            checkIndex(i, sectionCount);
            return sectionFlags[i];
        }

        public int getSectionCounter(int i) {
            checkIndex(i, sectionCount);
            return sectionCounts[i];
        }

        public boolean isSectionEnabled(int i) {
            return sectionEnabled[i];
        }

        /**
         * Reports through Assertions. For example, i = 3 with max = 3 gives "Index out of bounds:
         * 3 >= 0 && 3 < 3".
         */
        private void checkIndex(int i, int max) {
            Assert.assertTrue(
                i >= 0 && i < max, "Index out of bounds: " + i + " >= 0 && " + i + " < " + max
            );
        }
    }

    public FilteredRunInfo(CoverageData.RunInfo runInfo, ContextFilter contextFilter) {
        this.runInfo = runInfo;
        this.contextFilter = contextFilter;
    }


    public int getFileCount() {
        return runInfo.getFileCount();
    }

    public int getClassCount() {
        return runInfo.getClassCount();
    }

    public long getTimestamp() {
        return runInfo.getTimestamp();
    }

    /**
     * Returns a fresh wrapper on each call. The filter is applied only when that file's classes
     * are read.
     */
    public CoverageData.FileInfo getFileInfo(int i) {
        return new FilteredFileInfo(runInfo.getFileInfo(i), contextFilter);
    }

}
