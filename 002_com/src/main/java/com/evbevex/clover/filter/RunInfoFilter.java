/*
 * Transforms a run; FilteredReport applies it after the file and class wrapping.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

public interface RunInfoFilter {
    CoverageData.RunInfo apply(CoverageData.RunInfo rip);

}
