/*
 * Pairs an int index with a BitSet, storing and returning that same set reference.
 */
package com.evbevex.clover.context;

import java.util.BitSet;

public class IndexedBitSet {
    private int _index;
    private BitSet _set;

    public IndexedBitSet(int index, BitSet set) {
        _index = index;
        _set = set;
    }

    public int getIndex() {
        return _index;
    }

    public BitSet getBits() {
        return _set;
    }
}
