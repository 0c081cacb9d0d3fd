package com.evbevex.clover.context;

import java.util.ArrayList;
import java.util.List;

/**
 * A Composite Context Filter that combines the results of 2 contained context filters.
 * <p/>
 * Combination is performed using a logical OR operator.  ie. if a particular context is excluded by
 * either of the contained filters, then it is excluded.
 */
public class CompositeContextFilter implements ContextFilter {

    /**
     * UNFILTERED marks an empty slot. chain tests it by identity, so chaining UNFILTERED itself
     * leaves a slot free.
     */
    private ContextFilter cf1 = ContextFilter.UNFILTERED;
    private ContextFilter cf2 = ContextFilter.UNFILTERED;

    /**
     * Creates an empty composite contect filter.
     */
    public CompositeContextFilter() {
    }

    /**
     * Creates a compostie context filter with a single, non-trivial, contained context
     * filter.
     *
     * @param cf the context filter to use as a base for the composite filter.
     */
    public CompositeContextFilter(ContextFilter cf) {
        this.cf1 = cf;
    }


    /**
     * Appends the given context filter to this object, or, when both slots are taken,
     * creates a new composite containing this and the given filter.  A logical OR
     * operation is then performed for each context test.  Note that
     * this is not filter addition commutative.
     *
     * @param cf the context filte rto append.
     *
     * @return this object, or a new CompositeContextFilter instance containing this and cf.
     */
    public CompositeContextFilter chain(ContextFilter cf) {
        // When both slots are full, a new composite wraps this one. Callers must keep the returned
        // object or cf is lost.
        if (cf1 == ContextFilter.UNFILTERED) {
            cf1 = cf;
            return this;
        } else if (cf2 == ContextFilter.UNFILTERED) {
            cf2 = cf;
            return this;
        } else {
            CompositeContextFilter composite = new CompositeContextFilter();
            composite.cf1 = this;
            composite.cf2 = cf;
            return composite;
        }
    }

    /**
     * Test if any of the contained context filters exclude the given IndexbedBitSet.
     *
     * @link ContextFilter#excludes
     */
    public boolean excludes(IndexedBitSet block) {
        // cf2 is consulted only when cf1 does not exclude.
        return (cf1.excludes(block) || cf2.excludes(block));
    }

    /**
     * Test if any of the contained context filters exclude the given method.
     *
     * @link ContextFilter#excludes
     */
    public boolean excludes(String method) {
        return (cf1.excludes(method) || cf2.excludes(method));
    }

    /**
     * Delegate the setting of the required enabled state to the context filter that owns "name".
     *
     * @link ContextFilter#setExcluded
     */
    public void setExcluded(String name, boolean excluded) {
        // The first filter listing the name wins, so a name present in both is set only in cf1.
        // Both getNames results must be non-null.
        if (cf1.getNames().contains(name)) {
            cf1.setExcluded(name, excluded);
        } else if (cf2.getNames().contains(name)) {
            cf2.setExcluded(name, excluded);
        }
    }

    /**
     * Returns true if all of the contained context filters are all enabled.  Note that an empty
     * contianed filter is always all enabled.
     *
     * @link ContextFilter#isAllEnabled
     */
    public boolean isAllEnabled() {
        // With only one filter given, cf2 stays UNFILTERED, which is always all enabled.
        return (cf1.isAllEnabled() && cf2.isAllEnabled());
    }

    /**
     * Retuns a set of all the names covered by this composite context filter.
     *
     * @link ContextFilter#getNames
     */
    public List getNames() {
        // Names held by both filters appear twice.
        List l = new ArrayList();
        l.addAll(cf1.getNames());
        l.addAll(cf2.getNames());
        return l;
    }
}
