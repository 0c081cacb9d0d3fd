/*
 * Filters contexts by a BitSet of enabled indexes taken from a ContextRegistry loaded from a
 * coverage database file; a block or named method is excluded when it uses an index missing from
 * that set. Construction loads the registry and starts from its used indexes, or from the indexes
 * available for a details spec, and setExcluded then clears or sets single bits.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A set-based context filter that uses the context registry at a
 * save coverage db
 */
public class ContextSetFilter implements ContextFilter {
    private BitSet enabledBits; // bits that are turned on
    private ContextRegistry database; // reference to database used for encoding bits

    public ContextSetFilter(ContextSetFilter filter) {
        // Both filters then hold the same BitSet and registry objects, since getBits returns the
        // field itself.
        enabledBits = filter.getBits();
        database = filter.getDatabase();
    }

    public ContextSetFilter(String dbfileName, String details) throws CloverException {
        this(dbfileName);
        // The delegated constructor has already loaded the registry, so its used-index set is
        // replaced here.
        enabledBits = database.getAvailableIndexes(details);
    }

    public ContextSetFilter(String dbfileName) throws CloverException {
        try {
            database = ContextRegistry.load(new File(dbfileName));
            enabledBits = database.getUsedIndexes();
        } catch (IOException e) {
            throw new CloverException("Unable to load contexts for database at " + dbfileName);
        }
    }

    public boolean excludes(IndexedBitSet block) {
        // Cloned so the OR leaves the block's own bits alone; if the union differs from
        // enabledBits the block has an index that is not enabled, e.g. enabled {1,3} and block
        // {3,5} give {1,3,5} and exclude it, while an empty block is never excluded.
        BitSet bits = (BitSet)block.getBits().clone();
        bits.or(enabledBits);
        return !enabledBits.equals(bits);
    }

    public boolean excludes(String method) {
        int index = database.getIndexOf(method);
        // Names the registry does not know (e.g. block keywords) are not excluded here.
        return index >= 0 && !enabledBits.get(index);
    }

    public void setExcluded(String name, boolean excluded) {
        int index = database.getIndexOf(name);
        // Names with a negative index are ignored.
        if (index >= 0) {
            if (excluded) {
                enabledBits.clear(index);
            } else {
                enabledBits.set(index);
            }
        }
    }

    public boolean isAllEnabled() {
        return enabledBits.equals(database.getUsedIndexes());
    }

    public List getNames() {
        List db = new LinkedList(database.getMethodContextNames());
        db.addAll(database.getSimpleContextNames());
        return db;
    }

    public BitSet getBits() {
        return enabledBits;
    }

    public void setBits(BitSet bits) {
        this.enabledBits = bits;
    }

    public ContextRegistry getDatabase() {
        return database;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ContextSetFilter)) {
            return false;
        }
        ContextSetFilter f = (ContextSetFilter) o;
        // Only the bit sets are compared, so filters over different registries with equal bits are
        // equal.
        return f.getBits().equals(getBits());
    }

    public int hashCode() {
        return enabledBits.hashCode();
    }


}
