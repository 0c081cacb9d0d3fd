/*
 * Maps a whole coverage report to another report.
 */
package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

public interface ReportTransformer {

    CoverageData apply(CoverageData data);
}
