package com.evbevex.clover.plugin;

import com.evbevex.clover.reporting.jfc.CoverageSession;

public interface ProjectListener {
    void onProjectChanged(CoverageSession projectNode);
}
