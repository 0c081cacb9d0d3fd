package com.evbevex.clover.context;

import java.util.Collections;
import java.util.List;

/**
 * Filters context information.
 */
public interface ContextFilter {

    /**
     * Test if the IndexedBitSet, representing a context in the source code,
     * is excluded by this filter.
     *
     * @param block The IndexedBitSet representing the context.
     *
     * @return true if the context is excluded.
     */
    boolean excludes(IndexedBitSet block);

    /**
     * Test if the given named context (usually a method) is excluded by this filter.
     * @param name the named context (usually a method name)
     * @return true if the context is excluded.
     */
    boolean excludes(String name);


    /**
     * Set whether a context (i.e. a method) is enabled or not.
     *
     * @param name     the context name.
     * @param excluded true if to be disabled, false if to be enabled.
     */
    void setExcluded(String name, boolean excluded);

    /**
     * Determine if all the conetxts are enabled.
     *
     * @return true if all conetxts are enabled.
     */
    boolean isAllEnabled();

    /**
     * Get the names of the contexts in scope.
     *
     * @return a list of Strings containg the names of the contexts.
     */
    List getNames();


    /**
     * A ContextFilter instance with all contexts turned on.
     */
    public static final ContextFilter UNFILTERED = new ContextFilter() {
        // UNFILTERED excludes nothing, ignores setExcluded and always reports all enabled.
        public boolean excludes(IndexedBitSet block) {
            return false;
        }

        public boolean excludes(String name) {
            return false;
        }

        public void setExcluded(String name, boolean excluded) {
        }

        public boolean isAllEnabled() {
            return true;
        }

        public List getNames() {
            // This is the shared immutable empty list, so callers must copy it before adding
            // names.
            return Collections.EMPTY_LIST;
        }
    };



}
