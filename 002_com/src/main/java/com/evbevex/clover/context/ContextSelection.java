package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;

/**
 * A ContextFilter combining predefined context flags with the index bits of
 * registered contexts.
 */
public class ContextSelection implements ContextFilter {
    private int flags;
    private BitSet bits;

    private ContextRegistry registry;

    /**
     * @param path the absolute path to the (clover.db) database file. The .ctx registry will be found here.
     * @param dbctx the contexts to filter out
     * @throws CloverException if the contexts fail to be loaded into a registry
     */
    public ContextSelection(String path, String dbctx) throws CloverException {
        try {
            registry = ContextRegistry.load(new File(path));
            // The same dbctx string drives both masks: predefined keywords clear flags, registered
            // context names clear index bits.
            flags = ContextFlags.maskOf(dbctx);
            bits = registry.getAvailableIndexes(dbctx);
        }
        catch (IOException ioe) {
            throw new CloverException("Unable to load contexts for database at "+path);
        }
    }

    public ContextSelection(int flags, BitSet bits) {
        this.flags = flags;
        this.bits = bits;
    }

    public ContextSelection(int flags) {
        this(flags, new BitSet());
    }


    /**
     * Matches when the state carries any flag or registry bit not already present in this
     * selection.
     */
    public boolean excludes(IndexedBitSet state) {
        return hasNewFlags(state) || hasNewBits(state);
    }

    public boolean excludes(String name) {
        return hasNewFlag(name) || (registry != null && registry.getIndexOf(name) >= 0 && !isBitSet(name));
    }

    public void setExcluded(String id, boolean enabled) {
    }

    public boolean isAllEnabled() {
        // All 16 predefined flags must be present as well as the registry bit condition.
        return flags == ContextFlags.ALL &&
                com.evbevex.clover.util.BitSetCodec.cardinality(bits) == bits.length();
    }

    public List getNames() {
        return null;
    }


    /**
     * @return true if the state adds some new filters that have not previously been applied
     */
    public boolean hasNewFlags(IndexedBitSet state) {
        // OR-ing differs from flags only when the state has a flag this mask lacks, e.g. flags
        // 0xfffe with state STATIC 0x0001 gives 0xffff, so true.
        int newFlags = state.getIndex() | flags;
        return newFlags != flags;
    }

    /**
     * @return true if this flagName has not been previously applied
     */
    public boolean hasNewFlag(String flagName) {
        int newFlags = ContextFlags.flagFor(flagName) | flags;
        return newFlags != flags;
    }

    public boolean hasNewBits(IndexedBitSet state) {
        // Cloned so the OR does not change the BitSet owned by the state.
        BitSet flipped = (BitSet)state.getBits().clone();
        flipped.or(bits);
        return !bits.equals(flipped);
    }

    public boolean isBitSet(String flagName) {
        // The registry is set only by the path constructor; the flag and BitSet constructors leave
        // it null.
        if (registry == null)
            return false;
        int pos = registry.getIndexOf(flagName);
        return pos >= 0 && bits.get(pos);
    }

    public int getFlags() {
        return flags;
    }

    public BitSet getBits() {
        return bits;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setBits(BitSet bits) {
        this.bits = bits;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ContextSelection))
            return false;
        ContextSelection r = (ContextSelection) o;
        return (r.getFlags() == getFlags() && r.getBits().equals(getBits()));
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal selections hash alike.
        return 37 * flags + bits.hashCode();
    }
}
