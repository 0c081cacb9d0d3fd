/*
 * Combines a BlockContextSet with an optional RegistryContextFilter and answers every
 * ContextFilter query across both. A context counts as enabled when either part enables it, and
 * the whole filter differs from a target when either part does. It is at its default only when
 * both parts are, and a toggle is passed to both. A null registry part is simply left out of every
 * answer.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Just groups the BlockContextSet and a RegistryContextFilter together
 */
public class CompositeContextFilter implements ContextFilter {
    private BlockContextSet patternFilter;
    private RegistryContextFilter registryFilter;

    public CompositeContextFilter(BlockContextSet filters, RegistryContextFilter registryFilters) {
        this.patternFilter = filters;
        this.registryFilter = registryFilters;
    }
    
    /**
     * If the registry fails to load, registryFilter stays null and the exception is dropped, which
     * is why the other methods check it for null.
     */
    public CompositeContextFilter(String registryPath) {
        try {
            patternFilter = new BlockContextSet();
            registryFilter = new RegistryContextFilter(registryPath);
        } catch (CloverException e) {}
    }

    /**
     * The same name string goes to both parts; the registry part enables whichever names it finds
     * and skips the rest.
     */
    public CompositeContextFilter(String registryPath, String allContextFilterNames) throws CloverException {
        this(new BlockContextSet(allContextFilterNames), new RegistryContextFilter(registryPath, allContextFilterNames));
    }

    /**
     * Names are split on spaces and commas into one mutable list that both parts receive.
     * RegistryContextFilter.create removes each name found in the registry. Any names still left
     * in the list after both calls are logged as unknown and otherwise ignored.
     */
    public static CompositeContextFilter fromPatterns(Logger log, String registryPath, String allContextFilterNames) throws CloverException {
        List filterNames = new ArrayList();
        StringTokenizer st = new StringTokenizer(allContextFilterNames, " ,");
        while (st.hasMoreTokens()) {
            filterNames.add(st.nextToken());
        }

        BlockContextSet patternset = BlockContextSet.fromNames(filterNames);
        RegistryContextFilter filter = RegistryContextFilter.create(registryPath, filterNames);

        //all that's left are unknown contexts; warn the user.
        for (Iterator iterator = filterNames.iterator(); iterator.hasNext();) {
            String unknownContextName = (String) iterator.next();
            log.warn("Ignoring unknown filter '" + unknownContextName + "'.");
        }
        return new CompositeContextFilter(patternset, filter);
    }

    public BlockContextSet getPatternFilter() {
        return patternFilter;
    }

    public void setPatternFilter(BlockContextSet patternFilter) {
        this.patternFilter = patternFilter;
    }

    public RegistryContextFilter getRegistryFilter() {
        return registryFilter;
    }

    public void setRegistryFilter(RegistryContextFilter registryFilter) {
        this.registryFilter = registryFilter;
    }

    public boolean differsFrom(CoverageTarget target) {
        return patternFilter.differsFrom(target) || (registryFilter != null && registryFilter.differsFrom(target));
    }

    public boolean isEnabled(String contextName) {
        return patternFilter.isEnabled(contextName) || (registryFilter != null && registryFilter.isEnabled(contextName));
    }

    public void setEnabled(String name, boolean b) {
        patternFilter.setEnabled(name, b);
        if (registryFilter != null) {
            registryFilter.setEnabled(name, b);
        }
    }

    public boolean isDefault() {
        return patternFilter.isDefault() && (registryFilter == null || registryFilter.isDefault());
    }

    /**
     * Pattern names come first, then registry include names, then registry exclude names;
     * duplicates are not removed.
     */
    public List getNames() {
        List rowNames = new ArrayList(patternFilter.getNames());
        if (registryFilter != null) {
            rowNames.addAll(registryFilter.getNames());
        }
        return rowNames;
    }

    /**
     * Registry filters match when both are null, or when both are set and their excluded bits are
     * equal. hashCode adds zero for a null registry filter, which keeps it in line with equals.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CompositeContextFilter)) {
            return false;
        }
        CompositeContextFilter comp = ((CompositeContextFilter) obj);
        return comp.getPatternFilter().equals(getPatternFilter()) &&
                (((comp.getRegistryFilter() == null && getRegistryFilter() == null) ||
                 (comp.getRegistryFilter() != null && comp.getRegistryFilter().equals(getRegistryFilter()))));
    }

    public int hashCode() {
        return patternFilter.hashCode() + (registryFilter != null ? registryFilter.hashCode() : 0);
    }
}
