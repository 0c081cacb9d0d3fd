package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Note: this is NOT thread safe.
 */
public class RegistryFilter implements ContextFilter {
    private BitSet bits;
    private ContextRegistry registry;

    /**
     * Shares the same BitSet and registry with the source, so setExcluded on one changes the other.
     */
    public RegistryFilter(RegistryFilter filter) {
        this.bits = filter.getBits();
        this.registry = filter.getRegistry();
    }

    /**
     * @param path the absolute path to the (clover.db) database file. The .ctx registry will be found here.
     * @param dbctx only load supplied predefined contexts
     * @throws CloverException if the contexts fail to be loaded into a registry
     */
    public RegistryFilter(String path, String dbctx) throws CloverException {
        this(path);
        // Clears the bits of registered contexts named in dbctx; unknown names are ignored.
        bits = registry.getAvailableIndexes(dbctx);
    }

    /**
     * @param path the absolute path to the (clover.db) database file. The .ctx registry will be found here.
     * @throws CloverException if the contexts fail to be loaded into a registry
     */
    public RegistryFilter(String path) throws CloverException {
        try {
            registry = ContextRegistry.load(new File(path));
            // Starts with every registered index set, so every context is reported.
            bits = registry.getUsedIndexes();
        }
        catch (IOException ioe) {
            throw new CloverException("Unable to load contexts for database at "+path);
        }
    }


    /**
     * If any of the bits set in the state are not set in this RegistryFilter then those bits must be ignored!
     *
     * @return true if any bits are currently set that do not have a corresponding flag in this RegistryFilter
     */
    public boolean excludes(IndexedBitSet state) {
        // Cloned so the state's BitSet is not changed; true when the state has an index this
        // filter has cleared or never held.
        BitSet flipped = (BitSet) state.getBits().clone();
        flipped.or(bits);
        return !bits.equals(flipped);
    }

    public boolean excludes(String contextName) {
        int pos = registry.getIndexOf(contextName);
        // a set bit means the context is reported
        return pos >= 0 && !bits.get(pos);
    }

    /**
     * Here checked means filtered out, so it clears the bit; unchecked sets it again. Names
     * without a registered index are ignored.
     */
    public void setExcluded(String name, boolean checked) {
        int pos = registry.getIndexOf(name);
        if (pos >= 0) {
            if (checked) {
                bits.clear(pos);
            } else {
                bits.set(pos);
            }
        }
    }

    public boolean isAllEnabled() {
        // Everything is enabled only when the bits match the full set of registered indexes.
        return bits.equals(registry.getUsedIndexes());
    }

    public List getNames() {
        List names = new LinkedList(registry.getMethodContextNames());
        names.addAll(registry.getSimpleContextNames());
        return names;
    }

    public BitSet getBits() {
        return bits;
    }

    public void setBits(BitSet bits) {
        this.bits = bits;
    }

    public ContextRegistry getRegistry() {
        return registry;
    }

    /**
     * Equality looks only at the bits; the registry is not compared.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof RegistryFilter) {
            return ((RegistryFilter) o).getBits().equals(getBits());
        }
        else {
            return false;
        }
    }

    public int hashCode() {
        return bits.hashCode();
    }
}
