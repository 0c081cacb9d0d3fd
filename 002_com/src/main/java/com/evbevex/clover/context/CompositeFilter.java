/*
 * Combines a flag filter with an optional registry filter into one filter. A state or name is
 * excluded when either part excludes it, and everything counts as enabled only when both parts
 * report it. setExcluded forwards the change to both parts, and getNames joins their names. A null
 * registry filter is treated as absent by every method, so the composite then acts as the flag
 * filter alone.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;

import java.util.ArrayList;
import java.util.List;

/**
 * Note: this is NOT thread safe
 */
public class CompositeFilter implements ContextFilter {
    private FlagFilter flagFilter;
    private RegistryFilter registryFilter;

    public CompositeFilter(FlagFilter flagFilter, RegistryFilter registryFilter) {
        this.flagFilter = flagFilter;
        this.registryFilter = registryFilter;
    }

    /**
     * If building the registry filter throws, the exception is dropped and registryFilter stays
     * null, so the other methods fall back to flag-only behaviour through their null checks.
     */
    public CompositeFilter(String dbFile) {
        try {
            flagFilter = new FlagFilter();
            registryFilter = new RegistryFilter(dbFile);
        } catch (CloverException e) {
        }
    }

    /**
     * Both parts parse the same filter string, and any CloverException from loading the registry
     * reaches the caller.
     */
    public CompositeFilter(String dbFile, String dbContextFilter) throws CloverException {
        this(new FlagFilter(dbContextFilter),
                new RegistryFilter(dbFile, dbContextFilter));
    }

    public FlagFilter getFlagFilter() {
        return flagFilter;
    }

    public void setFlagFilter(FlagFilter flagFilter) {
        this.flagFilter = flagFilter;
    }

    public RegistryFilter getRegistryFilter() {
        return registryFilter;
    }

    public void setRegistryFilter(RegistryFilter registryFilter) {
        this.registryFilter = registryFilter;
    }

    public boolean excludes(IndexedBitSet state) {
        // Short-circuits: the registry filter is consulted only when it exists and the flag filter
        // did not already exclude the state.
        return flagFilter.excludes(state) ||
                (registryFilter != null && registryFilter.excludes(state));
    }

    public boolean excludes(String name) {
        return flagFilter.excludes(name) ||
                (registryFilter != null && registryFilter.excludes(name));
    }

    /**
     * Each part gets the same name and checked value, so a name known to both is toggled in both.
     */
    public void setExcluded(String name, boolean checked) {
        flagFilter.setExcluded(name, checked);
        if (registryFilter != null) {
            registryFilter.setExcluded(name, checked);
        }
    }

    /**
     * A missing registry filter counts as fully enabled, so the result then depends only on the
     * flags.
     */
    public boolean isAllEnabled() {
        return flagFilter.isAllEnabled() &&
                (registryFilter == null || registryFilter.isAllEnabled());
    }

    public List getNames() {
        // Copies into a new list so the flag filter's list is not modified; flag names come first,
        // then registry names, with no duplicate removal.
        List names = new ArrayList(flagFilter.getNames());
        if (registryFilter != null) {
            names.addAll(registryFilter.getNames());
        }
        return names;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (!(o instanceof CompositeFilter)) {
            return false;
        }
        CompositeFilter t = (CompositeFilter) o;
        // Registry filters match when both are null or both are equal, mirroring the null handling
        // in hashCode.
        return t.getFlagFilter().equals(getFlagFilter()) &&
                ((t.getRegistryFilter() == null && getRegistryFilter() == null) ||
                (t.getRegistryFilter() != null && t.getRegistryFilter().equals(getRegistryFilter())));
    }

    public int hashCode() {
        // A null registry filter adds 0, so equal composites always get the same hash.
        return flagFilter.hashCode() + (registryFilter == null ? 0 : registryFilter.hashCode());
    }
}
