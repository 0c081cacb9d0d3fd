/*
 * Decides exclusion with one int mask of ContextFlags bits, where a set bit means that context is
 * shown. Blocks are tested by their index bits and names by the flag their keyword maps to. The
 * mask starts as ALL, an explicit value, or the result of ContextFlags.maskOf on a spec, and
 * setExcluded edits it one flag at a time.
 */
package com.evbevex.clover.context;

import java.util.List;

/**
 * A context filter that excludes blocks by their context flags.
 */
public class BlockContextFilter implements ContextFilter {
    private int flags;

    public BlockContextFilter() {
        flags = ContextFlags.ALL;
    }

    public BlockContextFilter(int flags) {
        this.flags = flags;
    }

    public BlockContextFilter(String details) {
        this.flags = ContextFlags.maskOf(details);
    }

    public BlockContextFilter(BlockContextFilter other) {
        this.flags = other.flags;
    }

    public boolean excludes(IndexedBitSet block) {
        // A block is excluded when its index has any bit outside flags; with flags 65535 - 256 =
        // 65279, an index of 264 (IF plus METHOD) ORs to 65535 and is excluded.
        return (block.getIndex() | flags) != flags;
    }

    public boolean excludes(String method) {
        return (ContextFlags.flagFor(method) | flags) != flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setExcluded(String name, boolean excluded) {
        // Plain subtraction and addition work only because this check runs first, so a bit is
        // removed only when present and added only when absent; an unknown name maps to 0 and
        // leaves flags unchanged.
        boolean alreadyExcluded = excludes(name);
        int contextFlag = ContextFlags.flagFor(name);

        if (excluded != alreadyExcluded) {
            if (excluded) {
                // turn off the flag for this context
                flags -= contextFlag;
            } else {
                // turn the flag for this context back on
                flags += contextFlag;
            }
        }
    }

    public boolean isAllEnabled() {
        return flags == ContextFlags.ALL;
    }

    public List getNames() {
        return ContextFlags.getKeywords();
    }

    public String toString() {
        return "BlockContextFilter[" + getFlags() + "]";
    }

    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof BlockContextFilter)) { return false; }
        BlockContextFilter f = (BlockContextFilter) o;
        return f.getFlags() == getFlags();
    }

    public int hashCode() {
        return getFlags();
    }
}
