package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;
import com.evbevex.clover.context.ContextFilter;

import java.io.IOException;

/**
 * Report view that applies the run, file and class filters each time run info is requested. Path,
 * loading and flushing go straight to the wrapped report.
 */
public class FilteredReport implements CoverageData {
    private CoverageData inner;
    private RunInfoFilter runFilter = null;
    private FileInfoFilter fileFilter = null;
    private ClassInfoFilter classFilter = null;

    public FilteredReport(CoverageData inner, RunInfoFilter runFilter, FileInfoFilter fileFilter, ClassInfoFilter filter) {
        this.inner = inner;
        this.runFilter = runFilter;
        this.fileFilter = fileFilter;
        this.classFilter = filter;
    }

    public RunInfo getRunInfo() {
        return wrapRunInfo(inner.getRunInfo());
    }

    public String getDataPath() {
        return inner.getDataPath();
    }

    public boolean isLoaded() {
        return inner.isLoaded();
    }

    public void flush() throws IOException {
        inner.flush();
    }

    public RunInfo getFilteredRunInfo(ContextFilter contextFilter) {
        return wrapRunInfo(inner.getFilteredRunInfo(contextFilter));
    }


    /**
     * File and class filters are applied inside FilteredRunInfo, so the run filter sees already
     * filtered files. A new wrapper is built on every call, even when all filters are null.
     */
    private RunInfo wrapRunInfo(RunInfo runInfo) {
        runInfo = new FilteredRunInfo(runInfo, fileFilter, classFilter);
        if (runFilter == null) return runInfo;
        return runFilter.apply(runInfo);
    }
}
