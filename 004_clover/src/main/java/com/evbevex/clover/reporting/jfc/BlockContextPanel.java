/*
 * Specializes the checkbox panel for block contexts. Each constructor builds a BlockContextFilter
 * from a level (the level-less one leaves every context counted), and the level is read back
 * from the ticked boxes.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.context.BlockContextFilter;

public class BlockContextPanel extends ContextSelectionPanel {

    /**
     * Create a new panel for the given block level
     *
     * @param level Block level
     */
    public BlockContextPanel(int level) {
        super(new BlockContextFilter(level), true, true);
    }

    public BlockContextPanel(int level, boolean enabled) {
        super(new BlockContextFilter(level), enabled, true);
    }

    public BlockContextPanel(boolean enabled, boolean showTitle) {
        super(new BlockContextFilter(), enabled, showTitle);
    }

    public BlockContextPanel(BlockContextFilter ctx) {
        super(ctx, true, true);
    }

    public void setBlockLevel(int blockLevel) {
        // The new set must have the same names as the set the boxes were built from, or
        // setContext's assertion fails.
        setContext(new BlockContextFilter(blockLevel));
    }

    public int getBlockLevel() {
        // getContext writes the current ticks into the set first, so the level reflects what the
        // user has selected.
        return ((BlockContextFilter) getContext()).getFlags();
    }

    public String getTitle() {
        return "Select the block contexts to ignore in coverage calculations";
    }
}
