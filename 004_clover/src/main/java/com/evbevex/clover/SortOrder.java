/*
 * Comparator that also carries a short key and a readable description.
 */
package com.evbevex.clover;

import java.util.Comparator;

/**
 * interface to a comparator which provides a unique key/description.
 */
public interface SortOrder extends Comparator {

    String getKey();
    String getDescription();
}
