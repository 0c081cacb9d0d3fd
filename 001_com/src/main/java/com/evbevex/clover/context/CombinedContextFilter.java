/*
 * Pairs a flag-based BlockContextFilter with a registry-based ContextSetFilter. A block or name is
 * excluded if either filter excludes it, exclusion changes go to both, and the names are the two
 * lists joined. The set filter may be null, and then every method treats it as excluding nothing
 * and as all enabled.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite context filter that performs tests against both a block-based fitler
 * and a set-based filter.  Only methods that are included and not excluded in both
 * are shown.
 */
public class CombinedContextFilter implements ContextFilter {
    private BlockContextFilter bf;
    private ContextSetFilter bsf;

    public CombinedContextFilter(BlockContextFilter bf, ContextSetFilter bsf) {
        this.bf = bf;
        this.bsf = bsf;
    }

    public CombinedContextFilter(String dbfileName) {
        // If loading the registry fails the exception is swallowed; bf is already built with ALL,
        // so the filter shows everything, with bsf left null.
        try {
            bf = new BlockContextFilter();
            bsf = new ContextSetFilter(dbfileName);
        } catch (CloverException e) {
            // the set-based filter stays unset
        }
    }

    public CombinedContextFilter(String dbfileName, String details) throws CloverException {
        // Both parts are built from the same details spec, and unlike the one-argument constructor
        // a load failure propagates to the caller.
        this(new BlockContextFilter(details),
                new ContextSetFilter(dbfileName, details));
    }

    public BlockContextFilter getBlockFilter() {
        return bf;
    }

    public void setBlockFilter(BlockContextFilter bf) {
        this.bf = bf;
    }

    public ContextSetFilter getBitSetFilter() {
        return bsf;
    }

    public void setBitSetFilter(ContextSetFilter bsf) {
        this.bsf = bsf;
    }

    public boolean excludes(IndexedBitSet block) {
        return bf.excludes(block) || (bsf != null && bsf.excludes(block));
    }

    public boolean excludes(String name) {
        return bf.excludes(name) || (bsf != null && bsf.excludes(name));
    }

    public void setExcluded(String name, boolean excluded) {
        bf.setExcluded(name, excluded);
        if (bsf != null)
            bsf.setExcluded(name, excluded);
    }

    public boolean isAllEnabled() {
        // Both filters must be all enabled, as in CompositeContextFilter.
        return bf.isAllEnabled() && (bsf == null || bsf.isAllEnabled());
    }

    public List getNames() {
        // Copied first because the block filter returns ContextFlags' unmodifiable keyword list,
        // which addAll could not extend.
        List lf = new ArrayList(bf.getNames());
        if (bsf != null)
            lf.addAll(bsf.getNames());
        return lf;
    }

    public boolean equals(Object o) {
        if (o == this) { return true; }
        if (!(o instanceof CombinedContextFilter)) { return false; }
        CombinedContextFilter f = (CombinedContextFilter) o;
        // A null set filter equals only another null, which matches hashCode adding 0 for it.
        return f.getBlockFilter().equals(getBlockFilter()) &&
                (f.getBitSetFilter() == null ? getBitSetFilter() == null :
                f.getBitSetFilter().equals(getBitSetFilter()));
    }

    public int hashCode() {
        return bf.hashCode() + (bsf == null ? 0 : bsf.hashCode());
    }
}
