/*
 * Filters coverage by the user contexts stored in the context registry file beside a database,
 * holding a BitSet of excluded context indices. Loading starts with every registry index excluded.
 * The constructors that take names then clear the indices of the names the registry knows, so
 * those contexts become enabled. excludes and setExcluded all read or change that one
 * BitSet, using the registry only to turn names into indices.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Filters based on the definitions residing in the context registry of the
 * given database file.
 */
public class RegistryContextFilter implements ContextFilter {
    /**
     * indices of excluded contexts
     */
    private BitSet excludedIndices;

    /**
     * context registry of the database
     */
    private ContextRegistry registry;

    /**
     * The new filter shares the source's BitSet and registry rather than copying them, so
     * setExcluded on either filter changes both.
     */
    public RegistryContextFilter(RegistryContextFilter source) {
        this.excludedIndices = source.getExcludedIndices();
        this.registry = source.getRegistry();
    }

    /**
     * Names are split on spaces and commas, and names the registry lacks are skipped. A null
     * string leaves every context excluded.
     */
    public RegistryContextFilter(String registryPath, String contextFilters) throws CloverException {
        this(registryPath);
        this.excludedIndices = registry.getAvailableIndexes(contextFilters);
    }

    /**
     * Generates a new filter based on the <i>valid</i> context filter names in the given
     * registry described by 'contextFilterNames'.  Any unknown names are ignored
     * and left in the contextFilterNames List, known ones are removed from it.
     *
     * @param registryPath       context registry for the database we expect to be filtering
     * @param contextFilterNames registry contexts names to remove
     * @throws com.evbevex.clover.CloverException
     *          unable to load the context registry
     */
    public RegistryContextFilter(String registryPath, List contextFilterNames) throws CloverException {
        this(registryPath);
        this.excludedIndices = registry.extractIndices(contextFilterNames);
    }

    /**
     * ContextRegistry.load reads the file named registryPath plus ".ctx". If that file is missing,
     * the registry holds only the predefined property and private contexts. An IOException is
     * rethrown as a CloverException without its cause.
     */
    public RegistryContextFilter(String registryPath) throws CloverException {
        try {
            registry = ContextRegistry.load(new File(registryPath));
            excludedIndices = registry.getUsedIndexes();
        } catch (IOException e) {
            throw new CloverException("Unable to load contexts for database at " + registryPath);
        }
    }

    public static RegistryContextFilter create(String registryPath, List contextFilters) throws CloverException {
        return new RegistryContextFilter(registryPath, contextFilters);
    }

    /**
     * Returns true when the target has a context bit that is not in the excluded set. For example,
     * excluded {0,1} OR-ed with target {1,3} gives {0,1,3}, which differs.
     */
    public boolean excludes(IndexedBitSet target) {
        BitSet targetBits = (BitSet) target.getBits().clone();
        targetBits.or(excludedIndices);
        return !(excludedIndices.equals(targetBits));
    }

    public boolean excludes(String contextName) {
        int index = registry.getIndexOf(contextName);
        return index >= 0 && !excludedIndices.get(index);
    }

    public void setExcluded(String contextName, boolean enabled) {
        int index = registry.getIndexOf(contextName);
        if (index >= 0) {
            if (enabled) {
                excludedIndices.clear(index);
            } else {
                excludedIndices.set(index);
            }
        }
    }

    /**
     * The filter is at its default when every registry index is still excluded.
     */
    public boolean isAllEnabled() {
        return excludedIndices.equals(registry.getUsedIndexes());
    }

    public List getNames() {
        List names = new LinkedList(registry.getMethodContextNames());            
        names.addAll(registry.getSimpleContextNames());
        return names;
    }

    public BitSet getExcludedIndices() {
        return excludedIndices;
    }

    public void setExcludedIndices(BitSet excludedIndices) {
        this.excludedIndices = excludedIndices;
    }

    public ContextRegistry getRegistry() {
        return registry;
    }

    /**
     * Equality and hashCode look only at the excluded bits, not at which registry they come from.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RegistryContextFilter)) {
            return false;
        }
        final RegistryContextFilter registryContextFilter = (RegistryContextFilter) obj;
        return registryContextFilter.getExcludedIndices().equals(getExcludedIndices());
    }

    public int hashCode() {
        return excludedIndices.hashCode();
    }
}
