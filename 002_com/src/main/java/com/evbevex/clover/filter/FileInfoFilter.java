/*
 * Transforms a file entry; FilteredRunInfo runs it on each file lookup.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

public interface FileInfoFilter {
    CoverageData.FileInfo apply(CoverageData.FileInfo fileInfo);
}
