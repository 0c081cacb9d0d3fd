/*
 * Specializes the checkbox panel for block contexts. Each constructor builds a BlockContextSet
 * from a level, the level-less one using 0, and the level is read back from the ticked boxes.
 */
package com.evbevex.clover.reporting.jfc;

import com.evbevex.clover.context.BlockContextSet;

public class BlockContextPanel extends ContextSelectionPanel {

    /**
     * Create a new panel for the given block level
     *
     * @param level Block level
     */
    public BlockContextPanel(int level) {
        super(new BlockContextSet(level), true, true);
    }

    public BlockContextPanel(int level, boolean enabled) {
        super(new BlockContextSet(level), enabled, true);
    }

    public BlockContextPanel(boolean enabled, boolean showTitle) {
        super(new BlockContextSet(0), enabled, showTitle);
    }

    public BlockContextPanel(BlockContextSet ctx) {
        super(ctx, true, true);
    }

    public void setBlockLevel(int blockLevel) {
        // The new set must have the same names as the set the boxes were built from, or
        // setContext's assertion fails.
        setContext(new BlockContextSet(blockLevel));
    }

    public int getBlockLevel() {
        // getContext writes the current ticks into the set first, so the level reflects what the
        // user has selected.
        return ((BlockContextSet) getContext()).getLevel();
    }

    public String getTitle() {
        return "Select the block contexts to ignore in coverage calculations";
    }
}
