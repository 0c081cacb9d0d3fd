/*
 * Pairs a flag mask with a BitSet of context indexes; the BitSet is stored and returned as given,
 * not copied.
 */
package com.evbevex.clover.context;

import java.util.BitSet;

public class ContextState {
    private int flags;
    private BitSet bits;

    public ContextState(int flags, BitSet bits) {
        this.flags = flags;
        this.bits = bits;
    }

    public int getFlags() {
        return flags;
    }

    public BitSet getBits() {
        return bits;
    }
}
