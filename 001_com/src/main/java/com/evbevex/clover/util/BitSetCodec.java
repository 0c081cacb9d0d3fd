/*
 * Converts a BitSet to and from a text form listing the indices of its set bits separated by
 * spaces; parse accepts what format produces, since the trailing space yields no token.
 */
package com.evbevex.clover.util;

import java.util.BitSet;
import java.util.StringTokenizer;

public class BitSetCodec {

    /**
     * Each space-separated token is parsed as an index and set; a non-numeric token raises
     * IllegalArgumentException, and an empty string gives an empty set.
     */
    public static BitSet parse(String encoded) throws IllegalArgumentException {
        BitSet bits = new BitSet();
        StringTokenizer st = new StringTokenizer(encoded, " ");
        while (st.hasMoreTokens()) {
            try {
                bits.set(Integer.parseInt(st.nextToken()));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid BitSet encoding.");
            }
        }
        return bits;
    }

    public static String format(BitSet bs) {
        StringBuffer sb = new StringBuffer();
        String sep = "";
        for (int i = 0; i < bs.length(); i++) {
            if (bs.get(i)) {
                sb.append(sep);
                sb.append(i);
                sep = " ";
            }
        }
        // A space always ends the output, so {1, 3} gives "1 3 " and an empty set gives " ".
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Returns the cardinality (number of true bits) within the given bitset
     * @return the cardinality (number of true bits) within the given bitset
     */
    public static int cardinality(BitSet bs) {
        int card = 0;
        for (int i=0;i<bs.length();i++) {
            if (bs.get(i)) card++;
        }
        return card;
    }

}
