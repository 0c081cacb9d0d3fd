/*
 * Wraps a run so that each file it returns is first wrapped with the class filter and then passed
 * through the optional file filter. Counts and the timestamp come unchanged from the wrapped run.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

public class FilteredRunInfo implements CoverageData.RunInfo {

    private CoverageData.RunInfo inner;
    private FileInfoFilter fileFilter = null;
    private ClassInfoFilter classFilter = null;


    public FilteredRunInfo(CoverageData.RunInfo inner, FileInfoFilter fileFilter, ClassInfoFilter classFilter) {
        this.inner = inner;
        this.fileFilter = fileFilter;
        this.classFilter = classFilter;
    }

    public int getFileCount() {
        return inner.getFileCount();
    }

    public int getTestCount() {
        return inner.getTestCount();
    }

    public long getTimestamp() {
        return inner.getTimestamp();
    }

    public CoverageData.FileInfo getFileInfo(int i) {
        // Class filtering is attached before the file filter runs, so the file filter receives a
        // FilteredFileInfo rather than the raw entry.
        final FilteredFileInfo ffi = new FilteredFileInfo(this.inner.getFileInfo(i), classFilter);
        if (fileFilter == null) return ffi;
        return fileFilter.apply(ffi);
    }
}
