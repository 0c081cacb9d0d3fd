/*
 * Wraps a CoverageData so the RunInfo objects it returns are filtered, while the name, change
 * state, flushing and visitors go straight to the wrapped object. Every getRunInfo call builds
 * fresh wrappers: a FilteredRunInfo carrying the run and info filters, optionally passed through
 * the file filter on top.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.util.PathList;

import java.io.IOException;

public class FilteredProjectInfo implements CoverageData {
    private CoverageData delegate;

    /**
     * runFilter is handed to FilteredRunInfo, where it filters each FileInfo; fileFilter filters
     * the whole RunInfo here; infoFilter filters classes inside each file. Any of them may be
     * null.
     */
    private RunInfoFilter fileFilter = null;
    private FileInfoFilter runFilter = null;
    private ClassInfoFilter infoFilter = null;

    public FilteredProjectInfo(CoverageData delegate,
                               RunInfoFilter fileFilter,
                               FileInfoFilter runFilter,
                               ClassInfoFilter infoFilter) {
        this.delegate = delegate;

        this.fileFilter = fileFilter;
        this.runFilter = runFilter;
        this.infoFilter = infoFilter;
    }

    public RunInfo getRunInfo() {
        return wrapRunInfo(delegate.getRunInfo());
    }

    public RunInfo getRunInfo(ContextFilter filter) {
        return wrapRunInfo(delegate.getRunInfo(filter));
    }

    public String getName() {
        return delegate.getName();
    }

    public boolean hasChanges() {
        return delegate.hasChanges();
    }

    public boolean isStale() {
        return delegate.isStale();
    }

    public void flush() throws IOException {
        delegate.flush();
    }

    /**
     * Visitors walk the unfiltered delegate, not the filtered run data.
     */
    public void accept(PathList visitor) {
        this.delegate.accept(visitor);
    }
    public void accept(PathList visitor, boolean proceedIfInitialReject) {
        this.delegate.accept(visitor, proceedIfInitialReject);
    }

    /**
     * Layers from inside out: infoFilter on classes, runFilter on each file, then fileFilter, when
     * not null, on the run as a whole.
     */
    private RunInfo wrapRunInfo(RunInfo ri) {
        FilteredRunInfo filteredRunInfo = new FilteredRunInfo(ri, this.runFilter, this.infoFilter);
        if (fileFilter == null) {
            return filteredRunInfo;
        }
        return this.fileFilter.apply(filteredRunInfo);
    }
}
