/*
 * Wraps a RunInfo so each FileInfo it returns is wrapped in a FilteredFileInfo for class filtering
 * and then, if a FileInfoFilter is set, passed through it. Version, total count and timestamp come
 * straight from the delegate.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData.FileInfo;
import com.evbevex.clover.CoverageData.RunInfo;

public class FilteredRunInfo implements RunInfo {
    private RunInfo delegate;

    private FileInfoFilter fileFilter = null;
    private ClassInfoFilter infoFilter = null;

    public FilteredRunInfo(RunInfo delegate,
                           FileInfoFilter fileFilter, ClassInfoFilter infoFilter) {
        this.delegate = delegate;

        this.fileFilter = fileFilter;
        this.infoFilter = infoFilter;
    }

    public int getVersion() {
        return delegate.getVersion();
    }

    public int getTotalCount() {
        return delegate.getTotalCount();
    }

    public long getTimestamp() {
        return delegate.getTimestamp();
    }

    /**
     * A new wrapper is built on every call, so two calls with the same index return different
     * objects.
     */
    public FileInfo getFileInfo(int idx) {
        FilteredFileInfo fi = new FilteredFileInfo(delegate.getFileInfo(idx), infoFilter);
        if (fileFilter == null) {
            return fi;
        }
        return fileFilter.apply(fi);
    }
}
