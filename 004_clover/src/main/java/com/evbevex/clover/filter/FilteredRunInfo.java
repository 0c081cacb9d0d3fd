/*
 * Wraps a RunInfo so each FileInfo it returns is wrapped in a FilteredFileInfo for class filtering
 * and then, if a FilterHolder is set, passed through it. Version, total count and timestamp come
 * straight from the delegate.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageInfo.FileInfo;
import com.evbevex.clover.CoverageInfo.RunInfo;

public class FilteredRunInfo implements RunInfo {
    private RunInfo delegate;

    private FilterHolder fileFilter = null;
    private FilterBase infoFilter = null;

    public FilteredRunInfo(RunInfo delegate,
                           FilterHolder fileFilter, FilterBase infoFilter) {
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
        return fileFilter.filter(fi);
    }
}
