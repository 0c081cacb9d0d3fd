/*
 * Declares the contract for filtering contexts: testing a state or a name, switching a flag on or
 * off by id, asking whether everything is enabled, and listing context names. NONE matches no
 * state or name, ignores setFlag, always reports all enabled and lists no names.
 */
package com.evbevex.clover.context;

import java.util.Collections;
import java.util.List;

public interface ContextFilter {

    public boolean matchesState(ContextState state);
    
    public boolean matchesName(String name);

    public void setFlag(String id, boolean enabled);

    public boolean isAllEnabled();

    public List getContextNames();


    public static final ContextFilter NONE = new ContextFilter() {

        public boolean matchesState(ContextState state) {
            return false;
        }

        public boolean matchesName(String name) {
            return false;
        }

        public void setFlag(String id, boolean enabled) {
        }

        public boolean isAllEnabled() {
            return true;
        }

        public List getContextNames() {
            return Collections.EMPTY_LIST;
        }
    };

 }
