package com.evbevex.clover.plugin.report;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ToggleableContextSet;

/**
 * The context filters a report is made with: the block contexts and the regexp contexts.
 */
public interface FilterSettings {
    BlockContextFilter getBlockContext();

    ToggleableContextSet getRegexpContext();
}
