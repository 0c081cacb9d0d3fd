/*
 * Holds per-context flags built from a list of ContextRule objects: fromAttributes records every
 * indexed rule in defaults, sets a state bit for each rule that is changed or not enabled, and
 * keeps a ContextValue by name for each unchanged rule. setExcluded and reset then edit state and
 * the stored flags together, isAllEnabled compares state with defaults, and applyTo writes the
 * stored flags back onto rules with matching names. The constructors copy bit sets and values, so
 * edits on one instance do not reach another.
 */
package com.evbevex.clover.context;

import com.evbevex.clover.Logger;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link ContextFilter} that is initialised from a set
 * of {@link ContextRule rules}.
 */
public class ContextState implements ContextFilter {
    private final Logger logger = Logger.getLogger(ContextState.class.getName());

    private BitSet state = null;
    // bits representing the 'default' values for all contexts known at the time
    // the state was fixed
    private BitSet defaults = null;

    private Map values = null;

    public ContextState(ContextState source) {
        // Clones both bit sets and each ContextValue so the new state can be edited independently
        // of the source.
        state = (BitSet)(source.state != null ? source.state.clone() : null);
        defaults = (BitSet)(source.defaults != null ? source.defaults.clone() : null);
        values = new HashMap();
        for (Iterator it = source.values.keySet().iterator(); it.hasNext();) {
            String s = (String)it.next();
            values.put(s, new ContextValue((ContextValue)source.values.get(s)));
        }
    }

    private ContextState(Map vals, BitSet possible, BitSet used) {
        // apply real initialisation
        defaults = (BitSet)(possible != null ? possible.clone() : null);
        state = (BitSet)(used != null ? used.clone() : null);

        // copy known values
        values = new HashMap(vals);

        // deep copy
        values = new HashMap();
        for (Iterator it = vals.keySet().iterator(); it.hasNext();) {
            String s = (String)it.next();
            values.put(s, new ContextValue((ContextValue)vals.get(s)));
        }
    }

    public boolean excludes(IndexedBitSet bitSet) {
        BitSet bits = (BitSet)bitSet.getBits().clone();
        bits.or(state);
        // Returns false whenever state equals defaults; otherwise a block is excluded if it has
        // any bit that is not in state.
        return !isAllEnabled() && (!state.equals(bits));
    }

    public boolean excludes(String name) {
        if (values.containsKey(name)) {
            return ((ContextValue)values.get(name)).enabled;
        }
        return false;
    }

    public void setExcluded(String name, boolean excluded) {
        if (values.containsKey(name)) {
            ContextValue val = (ContextValue)values.get(name);
            // The flag stores the excluded argument; state loses the bit when it is true and gains
            // it when false, and names without a stored value are ignored.
            val.enabled = excluded;
            if (val.enabled) {
                state.clear(val.index);
            } else {
                state.set(val.index);
            }
        }
    }

    public void reset() {
        // leave 'unknown' contexts unchanged.
        state = (BitSet)defaults.clone();
        
        // but force known contexts to false
        for (Iterator iterator = values.keySet().iterator(); iterator.hasNext();) {
            String key = (String)iterator.next();
            ContextValue value = (ContextValue)values.get(key);
            value.enabled = false;
        }
    }

    public boolean isAllEnabled() {
        return state.equals(defaults);
    }

    public List getNames() {
        return new ArrayList(values.keySet());
    }

    public static ContextState fromAttributes(final List attributes) {
        final Map values = new HashMap();
        final BitSet state = new BitSet();
        final BitSet defaults = new BitSet();

        for (int i = 0; i < attributes.size(); i++) {
            ContextRule rule = (ContextRule)attributes.get(i);
            // Rules with index -1 are skipped entirely, so they take no part in state, defaults or
            // names.
            if (rule.getIndex() != -1) {
                defaults.set(rule.getIndex());
                if (!rule.isChanged()) {
                    values.put(rule.getName(), new ContextValue(rule));
                    if (!rule.isEnabled()) {
                        state.set(rule.getIndex());
                    }
                } else {
                    // Changed rules get a state bit but no ContextValue, so setExcluded, getNames
                    // and applyTo pass over them; for example A (index 0, enabled), B (index 2,
                    // not enabled) and changed C (index 4) give defaults {0,2,4}, state {2,4} and
                    // stored values for A and B only.
                    state.set(rule.getIndex());
                }
            }
        }

        return new ContextState(values, defaults, state);
    }

    public void applyTo(List attributes) {
        for (int i = 0; i < attributes.size(); i++) {
            ContextRule rule = (ContextRule)attributes.get(i);
            if (values.containsKey(rule.getName())) {
                // attr was initialised from this state
                rule.setEnabled(((ContextValue)values.get(rule.getName())).enabled);
            }
        }
    }

    private static class ContextValue {
        String name;
        int index;
        boolean enabled;

        public ContextValue(ContextRule value) {
            this.name = value.getName();
            index = value.getIndex();
            enabled = value.isEnabled();
        }

        public ContextValue(ContextValue source) {
            this.name = source.name;
            this.index = source.index;
            this.enabled = source.enabled;
        }
    }
}
