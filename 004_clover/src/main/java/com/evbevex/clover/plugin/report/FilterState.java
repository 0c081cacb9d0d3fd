/*
 * Holds a report's block contexts and regexp contexts in two plain fields, which the setters
 * replace one at a time. A FilterPanel can save its edits here and read them back through the
 * read-only FilterSettings view.
 */
package com.evbevex.clover.plugin.report;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ToggleableContextSet;

/**
 * FilterSettings that can be changed; FilterPanel saves to and loads from it.
 */
public class FilterState implements FilterSettings {
    private BlockContextFilter blockContext;
    private ToggleableContextSet regexpContext;

    /**
     * Both values are stored as the references given. Neither the constructor nor the setters
     * check them for null.
     */
    public FilterState(BlockContextFilter blockContext, ToggleableContextSet regexpContext) {
        this.blockContext = blockContext;
        this.regexpContext = regexpContext;
    }

    public BlockContextFilter getBlockContext() {
        return blockContext;
    }

    public void setBlockContext(BlockContextFilter blockContext) {
        this.blockContext = blockContext;
    }

    public ToggleableContextSet getRegexpContext() {
        return regexpContext;
    }

    public void setRegexpContext(ToggleableContextSet regexpContext) {
        this.regexpContext = regexpContext;
    }
}
