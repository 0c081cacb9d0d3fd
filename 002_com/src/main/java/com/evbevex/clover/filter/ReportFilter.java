package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

/**
 * Transforms a {@link com.evbevex.clover.CoverageData} report.
 */
public interface ReportFilter {
    /** The transformation to apply. */
    CoverageData apply(CoverageData data);

    /**
     * Shared instance that returns its argument itself, not a copy.
     */
    ReportFilter IDENTITY = new IdentityWrapper();

    class IdentityWrapper implements ReportFilter {
        public CoverageData apply(CoverageData data) {
            return data;
        }
    }
}
