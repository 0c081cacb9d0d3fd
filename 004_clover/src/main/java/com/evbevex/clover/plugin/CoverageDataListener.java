/*
 * Callback that receives the coverage model after each load; the model may be null when nothing
 * could be loaded.
 */
package com.evbevex.clover.plugin;

import com.evbevex.clover.CoverageModel;

/**
 * Event delivery support.
 */
public interface CoverageDataListener {
    void onCoverageData(CoverageModel model);
}
