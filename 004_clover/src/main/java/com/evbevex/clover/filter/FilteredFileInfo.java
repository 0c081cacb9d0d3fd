/*
 * Wraps a FileInfo so every ClassInfo it hands out passes through a ClassInfoFilter, while all other
 * file data comes straight from the wrapped object. FilteredRunInfo creates one of these for each
 * file index it is asked for.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData.ClassInfo;
import com.evbevex.clover.CoverageData.FileInfo;

public class FilteredFileInfo implements FileInfo
{
    private FileInfo delegate;
    private ClassInfoFilter filter = null;

    public FilteredFileInfo(FileInfo delegate,
                            ClassInfoFilter filter) {
        this.delegate = delegate;
        this.filter = filter;
    }

    public String getPath() {
        return delegate.getPath();
    }

    public String getPackageName() {
        return delegate.getPackageName();
    }

    public String getFileName() {
        return delegate.getFileName();
    }

    public int getClassCount() {
        return delegate.getClassCount();
    }

    public int getLineCount() {
        return delegate.getLineCount();
    }

    public int getNCLineCount() {
        return delegate.getNCLineCount();
    }

    public int getStatementCount() {
        return delegate.getStatementCount();
    }

    public String getChecksum() {
        return delegate.getChecksum();
    }

    /**
     * A null filter passes classes through unchanged. Counts such as getClassCount still come from
     * the delegate, not from the filtered results.
     */
    public ClassInfo getClassInfo(int idx) {
        ClassInfo c = delegate.getClassInfo(idx);
        if (filter == null) {
            return c;
        }
        return filter.apply(c);
    }

    public boolean isInstrumented() {
        return delegate.isInstrumented();
    }
}
