/*
 * A Comparator that also carries a name and a description string.
 */
package com.evbevex.clover;

import java.util.Comparator;

public interface NamedComparator
    extends Comparator {

  public String getName();

  public String getDescription();

}
