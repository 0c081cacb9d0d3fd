/*
 * Wraps a coverage report so that the run data it returns is filtered at three levels: run, file
 * and class. Each getRunInfo call builds a fresh FilteredRunInfo over the wrapped run, which in
 * turn wraps each file in a FilteredFileInfo. Only then is the run filter applied. Name,
 * staleness, change, accept and flush calls pass straight through to the wrapped report.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.util.PathList;

import java.io.IOException;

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

    public String getName() {
        return inner.getName();
    }

    public boolean isStale() {
        return inner.isStale();
    }

    public boolean hasChanges() {
        return inner.hasChanges();
    }

    public void accept(PathList filter) {
        inner.accept(filter);
    }

    public void accept(PathList filter, boolean skipEmpty) {
        inner.accept(filter, skipEmpty);
    }

    public void flush() throws IOException {
        inner.flush();
    }

    public RunInfo getRunInfo(ContextFilter contextFilter) {
        return wrapRunInfo(inner.getRunInfo(contextFilter));
    }


    /**
     * The file and class filters are bound inside the run wrapper first, so a run filter sees a
     * run whose files are already filtered. With a null run filter the wrapper is returned as it
     * is.
     */
    private RunInfo wrapRunInfo(RunInfo runInfo) {
        runInfo = new FilteredRunInfo(runInfo, fileFilter, classFilter);
        if (runFilter == null) return runInfo;
        return runFilter.apply(runInfo);
    }
}
