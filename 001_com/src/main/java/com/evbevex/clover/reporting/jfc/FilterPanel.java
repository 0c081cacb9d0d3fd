/*
 * Specialises the context checkbox panel to block contexts, translating between an int of flags
 * and a BlockContextFilter.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.context.BlockContextFilter;

/**
 * A panel for selecting block contexts to ignore in coverage calculations
 *
 */
public class FilterPanel extends ContextPanel {
    public FilterPanel(int blockContext) {
        super(new BlockContextFilter(blockContext), true, true);
    }

    public FilterPanel(int blockContext, boolean enabled) {
        super(new BlockContextFilter(blockContext), enabled, true);
    }

    public FilterPanel(boolean enabled, boolean showTitle) {
        // Starts from a filter built on flags 0.
        super(new BlockContextFilter(0), enabled, showTitle);
    }

    public FilterPanel(BlockContextFilter context) {
        super(context, true, true);
    }

    public String getTitle() {
        return "Select the block contexts to ignore in coverage calculations";
    }

    /**
     * Replaces the shown filter with a new one, and its names must match the checkboxes built at
     * construction.
     */
    public void setBlockContext(int blockType) {
        setContext(new BlockContextFilter(blockType));
    }

    /**
     * The flags come from the checkboxes, since getContext first writes their state into the
     * filter.
     */
    public int getBlockContext() {
        BlockContextFilter c = (BlockContextFilter) getContext();
        return c.getFlags();
    }
}
