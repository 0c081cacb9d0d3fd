package com.evbevex.clover.plugin;

import com.evbevex.clover.reporting.jfc.CoverageTree;

public interface ProjectListener {
    void onProjectChanged(CoverageTree projectNode);
}
