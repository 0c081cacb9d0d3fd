/*
 * Filters by flag mask: a state or name is excluded when it carries a bit that this filter's mask
 * lacks. setExcluded toggles one name's bit, and equality and hashing depend only on the mask.
 */
package com.evbevex.clover.context;

import java.util.List;

public class FlagFilter implements ContextFilter {
    private int flags;

    /**
     * FlagFilter will default to showing everything
     */
    public FlagFilter() {
        flags = ContextFlags.ALL;
    }
    

    public FlagFilter(int flags) {
        this.flags = flags;
    }

    public FlagFilter(String flagStr) {
        this.flags = ContextFlags.maskOf(flagStr);
    }


    public FlagFilter(FlagFilter filter) {
        flags = filter.flags;
    }

    public boolean excludes(IndexedBitSet state) {
        // Example: with flags 0xfefe and a state index of 0x0100, OR gives 0xffff, which differs
        // from 0xfefe, so the state is excluded.
        return (state.getIndex() | flags) != flags;
    }

    public boolean excludes(String name) {
        return (ContextFlags.flagFor(name) | flags) != flags;
    }


    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }


    /**
     * Passing true clears the name's bit, making it excluded, and false sets it. The guard acts
     * only when the requested state differs from the current one, so the plus and minus never run
     * twice and behave like setting and clearing a bit.
     */
    public void setExcluded(String id, boolean enabled) {
        boolean isMatch = excludes(id);
        int flagValue = ContextFlags.flagFor(id);

        if (enabled != isMatch) {
            if (enabled) {
                flags -= flagValue;
            } else {
                flags += flagValue;
            }
        }
    }

    public boolean isAllEnabled() {
        return flags == ContextFlags.ALL;
    }

    public List getNames() {
        return ContextFlags.getKeywords();
    }


    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (!(o instanceof FlagFilter)) {
            return false;
        }
        FlagFilter t = (FlagFilter) o;
        return t.getFlags() == getFlags();
    }

    /**
     * The mask itself is the hash, consistent with equals comparing masks.
     */
    public int hashCode() {
        return getFlags();
    }
}
