/*
 * Pairs the block contexts of a configuration with its regexp context toggles, as one
 * ContextFilter for the coverage manager. A context is excluded when either part excludes it, a
 * toggle goes to both parts, and the whole is all enabled only when both parts are. A missing
 * toggle set is left out of every answer.
 */
package com.evbevex.clover.context;

import java.util.ArrayList;
import java.util.List;

public class ContextSetUpdate implements ContextFilter {
    private BlockContextFilter blockContexts;
    private ContextFilter contextSet;

    public ContextSetUpdate(BlockContextFilter blockContexts) {
        this.blockContexts = blockContexts;
    }

    /**
     * @param blockContextNames the block context names to exclude, separated by spaces or commas
     */
    public ContextSetUpdate(String blockContextNames) {
        this(new BlockContextFilter(blockContextNames));
    }

    public ContextSetUpdate withContextSet(ToggleableContextSet contextSet) {
        this.contextSet = contextSet;
        return this;
    }

    public boolean excludes(IndexedBitSet block) {
        return blockContexts.excludes(block) || (contextSet != null && contextSet.excludes(block));
    }

    public boolean excludes(String name) {
        return blockContexts.excludes(name) || (contextSet != null && contextSet.excludes(name));
    }

    public void setExcluded(String name, boolean excluded) {
        blockContexts.setExcluded(name, excluded);
        if (contextSet != null) {
            contextSet.setExcluded(name, excluded);
        }
    }

    public boolean isAllEnabled() {
        return blockContexts.isAllEnabled() && (contextSet == null || contextSet.isAllEnabled());
    }

    public List getNames() {
        List names = new ArrayList(blockContexts.getNames());
        if (contextSet != null) {
            names.addAll(contextSet.getNames());
        }
        return names;
    }

    /**
     * Equal when the block contexts are equal and the toggle sets are the same object (both may
     * be absent); the toggle set has no equals of its own.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ContextSetUpdate)) {
            return false;
        }
        ContextSetUpdate other = (ContextSetUpdate) o;
        return other.blockContexts.equals(blockContexts) && other.contextSet == contextSet;
    }

    public int hashCode() {
        return blockContexts.hashCode();
    }
}
