/*
 * Combines two tests: a ContextFlags mask for block kinds and keywords, and a BitSet of enabled
 * indexes from a ContextRegistry for blocks and method names, so anything either test rejects is
 * excluded. The file-based constructor loads the registry and derives both from one details spec,
 * while the other constructors take the mask and bits directly and load no registry.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.util.BitSetCodec;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;

/**
 * A block-based context filter that retrieves the contexts from a
 * save coverage db
 */
public class DatabaseContextFilter implements ContextFilter {
    private int mask;
    private BitSet contextBits;

    private ContextRegistry database;


    public DatabaseContextFilter(String dbfileName, String details) throws CloverException {
        try {
            database = ContextRegistry.load(new File(dbfileName));
            mask = ContextFlags.maskOf(details);
            contextBits = database.getAvailableIndexes(details);
        } catch (IOException e) {
            throw new CloverException("Unable to load contexts for database at " + dbfileName);
        }
    }

    public DatabaseContextFilter(int mask, BitSet contextBits) {
        this.mask = mask;
        this.contextBits = contextBits;
    }

    public DatabaseContextFilter(int mask) {
        this(mask, new BitSet());
    }

    public boolean excludes(IndexedBitSet block) {
        return excludesFlags(block) || excludesBits(block);
    }

    public boolean excludes(String method) {
        return excludesKeyword(method) || excludesName(method);
    }

    public void setExcluded(String name, boolean excluded) {
    }

    public boolean isAllEnabled() {
        // Needs the full mask and a contextBits whose codec cardinality equals length(), one past
        // its highest set bit; counting set bits, these match only when bits 0 to length()-1 are
        // all set, so {0,1,2} gives 3 and 3 but {0,2} gives 2 and 3.
        return mask == ContextFlags.ALL && BitSetCodec.cardinality(contextBits) == contextBits.length();
    }

    public List getNames() {
        return null;
    }

    public boolean excludesFlags(IndexedBitSet block) {
        // A block is excluded when its index has any bit outside mask, the same test
        // BlockContextFilter uses.
        return (block.getIndex() | mask) != mask;
    }

    public boolean excludesKeyword(String method) {
        return (ContextFlags.flagFor(method) | mask) != mask;
    }

    public boolean excludesBits(IndexedBitSet block) {
        BitSet bits = (BitSet)block.getBits().clone();
        bits.or(contextBits);
        // Cloned so the block's bits stay unchanged; the block is excluded by any index missing
        // from contextBits, while an empty block never is.
        return !contextBits.equals(bits);
    }

    public boolean excludesName(String method) {
        int index = database.getIndexOf(method);
        return !contextBits.get(index);
    }

    public int getMask() {
        return mask;
    }

    public BitSet getBits() {
        return contextBits;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public void setBits(BitSet contextBits) {
        this.contextBits = contextBits;
    }
    
    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof DatabaseContextFilter)) { return false; }
        DatabaseContextFilter f = (DatabaseContextFilter) o;
        return f.getMask() == getMask() && f.getBits().equals(getBits());
    }

    public int hashCode() {
        // Built from the same two fields that equals compares, so equal filters hash equally.
        return 37 * mask + contextBits.hashCode();
    }


}
