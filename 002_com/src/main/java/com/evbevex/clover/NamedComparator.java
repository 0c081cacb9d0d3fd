/*
 * A Comparator that also reports a name and a path.
 */
package com.evbevex.clover;

import java.util.Comparator;

public interface NamedComparator extends Comparator {
    public String getName();
    public String getPath();
}
