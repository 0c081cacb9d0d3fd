package com.evbevex.clover.filter;

import com.evbevex.clover.CoverageData;

/**
 * The filters handed to CoverageModel: apply wraps the loaded database in the run, file and class
 * filters (usually a FilteredReport or FilteredProjectInfo).
 */
public interface FilterChain {
    CoverageData apply(CoverageData data);

    /**
     * Applies no filter: the database itself is returned.
     */
    FilterChain EMPTY = new FilterChain() {
        public CoverageData apply(CoverageData data) {
            return data;
        }
    };
}
