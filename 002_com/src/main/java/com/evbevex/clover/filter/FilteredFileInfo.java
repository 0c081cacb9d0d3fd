/*
 * Wraps a file entry so that each class it hands out passes through an optional class filter.
 * Every other query goes straight to the wrapped entry. The filter runs again on each getClassInfo
 * call, and nothing is cached between calls.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

public class FilteredFileInfo implements CoverageData.FileInfo {

    private CoverageData.FileInfo inner;
    private ClassInfoFilter filter = null;

    public FilteredFileInfo(CoverageData.FileInfo inner, ClassInfoFilter filter) {
        this.inner = inner;
        this.filter = filter;
    }

    public String getSourcePath() {
        return inner.getSourcePath();
    }

    public String getPackageName() {
        return inner.getPackageName();
    }

    /**
     * The count comes from the wrapped entry, so it does not change with whatever the filter
     * returns for a class.
     */
    public int getClassCount() {
        return inner.getClassCount();
    }

    public int getLineCount() {
        return inner.getLineCount();
    }

    public int getMethodCount() {
        return inner.getMethodCount();
    }

    public String getChecksum() {
        return inner.getChecksum();
    }

    public CoverageData.ClassInfo getClassInfo(int i) {
        final CoverageData.ClassInfo ci = inner.getClassInfo(i);
        // A null filter means pass-through: the wrapped class entry is returned unchanged.
        if (filter == null) {
            return ci;
        } else {
            return filter.apply(ci);
        }
    }

    public boolean isInstrumented() {
        return inner.isInstrumented();
    }
}
