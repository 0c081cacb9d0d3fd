/*
 * Tracks which named contexts a user has switched on or off, keeping an enabled flag for each name
 * alongside a BitSet of the indices currently excluded. fromRegistryContexts seeds a set from
 * registry contexts, and the copy constructor clones one. setExcluded and resetToDefaults change
 * the flags and the bits together, and applyTo writes the flags back onto a list of ContextRule
 * objects. excludes and isAllEnabled compare the excluded bits with a coverage target's context
 * bits and with the default bits.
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
 * A set of named contexts, each of which can be toggled on or off, backed by
 * bit sets of context indices.
 */
public class ToggleableContextSet implements ContextFilter {
    private final Logger log = Logger.getLogger(ToggleableContextSet.class.getName());

    /**
     * a bitset with each 'excluded' context as on
     */
    private BitSet currentIndices = null;
    /**
     * the bitset that currentIndices is reset to
     */
    private BitSet defaultIndices = null;

    /**
     * context name -> ContextValue
     */
    private Map contextValues = null;

    /**
     * The copy is deep: both BitSets are cloned and each ContextValue is copied, so toggling the
     * copy leaves the source unchanged. The source's contextValues must be non-null.
     */
    public ToggleableContextSet(ToggleableContextSet source) {
        this.currentIndices = (BitSet) (source.currentIndices != null ? source.currentIndices.clone() : null);
        this.defaultIndices = (BitSet) (source.defaultIndices != null ? source.defaultIndices.clone() : null);
        this.contextValues = new HashMap();
        for (Iterator iterator = source.contextValues.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            contextValues.put(key, new ContextValue((ContextValue) source.contextValues.get(key)));
        }
    }

    /**
     * Creates a deep copy of allContexts with the specified "ignored" contexts.
     * 'ignored' contexts are represented by a one bit in the provided
     * 'disabledBits' BitSet while 'enabled' contexts are zero bits.
     *
     * @param allContexts  name -> ContextValue
     * @param masterBits   true =&gt; part of the master context set
     * @param disabledBits false =&gt; not part of the seeded set.
     */
    private ToggleableContextSet(Map allContexts, BitSet masterBits, BitSet disabledBits) {
        this.defaultIndices = (BitSet) (masterBits != null ? masterBits.clone() : null);
        this.currentIndices = (BitSet) (disabledBits != null ? disabledBits.clone() : null);
        this.contextValues = new HashMap(allContexts);

        // deep copy of each ContextValue
        contextValues = new HashMap();
        for (Iterator iterator = allContexts.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            contextValues.put(key, new ContextValue((ContextValue) allContexts.get(key)));
        }
    }

    /**
     * A set bit in currentIndices means excluded. OR-ing the target's bits in leaves
     * currentIndices unchanged only when every target bit is already excluded. For example,
     * current {0,2} with target {2} gives {0,2}, which is equal, so there is no difference, while
     * target {1} gives {0,1,2}, which differs. A set still at its defaults never differs.
     */
    public boolean excludes(IndexedBitSet target) {
        //get the target's contexts
        BitSet targetBits = (BitSet) target.getBits().clone();
        //add our 'excluded' contexts
        targetBits.or(currentIndices);
        //differs unless the target's contexts are all within our current set
        return !isAllEnabled() && !(currentIndices.equals(targetBits));
    }

    /**
     * Names that were never seeded report false rather than failing.
     */
    public boolean excludes(String contextName) {
        if (contextValues.containsKey(contextName)) {
            return ((ContextValue) contextValues.get(contextName)).enabled;
        } else {
            return false;
        }
    }

    /**
     * Names that were never seeded are ignored. Otherwise the flag and the bit are kept in step:
     * enabling clears the index from the excluded bits, and disabling sets it.
     */
    public void setExcluded(String contextName, boolean enabled) {
        if (contextValues.containsKey(contextName)) {
            ContextValue contextValue = (ContextValue) contextValues.get(contextName);
            contextValue.enabled = enabled;
            if (contextValue.enabled) {
                currentIndices.clear(contextValue.index);
            } else {
                currentIndices.set(contextValue.index);
            }
        }
    }

    /**
     * The excluded bits go back to the master bits, which hold every seeded index, so every flag
     * is set false to match.
     */
    public void resetToDefaults() {
        currentIndices = (BitSet) defaultIndices.clone();
        for (Iterator iterator = contextValues.keySet().iterator(); iterator.hasNext();) {
            String contextName = (String) iterator.next();
            ((ContextValue) contextValues.get(contextName)).enabled = false;
        }
    }

    /**
     * Both BitSets must be non-null. The result is true when the excluded bits equal the master
     * set.
     */
    public boolean isAllEnabled() {
        return currentIndices.equals(defaultIndices);
    }

    public List getNames() {
        return new ArrayList(contextValues.keySet());
    }

    /**
     * Creates a new deep copy of the given contexts with the specified "ignored" contexts.
     * The 'ignored' contexts are represented by a one bit in the disabled
     * BitSet while 'enabled' contexts are zero bits.
     *
     * @param masterContexts List<ContextRule> of registry contexts
     * @return a deep copy of allContexts with the specified "ignored" contexts.
     */
    public static ToggleableContextSet fromRegistryContexts(List masterContexts) {
        Map valueMap = new HashMap();
        BitSet masterBits = new BitSet();
        BitSet disabledBits = new BitSet();

        // Contexts with index -1 are skipped entirely. Every other index goes into the master
        // bits, but only unchanged contexts get a toggleable entry. A changed context is always
        // excluded and gets no entry, so setExcluded can never turn it back on.
        for (int i = 0; i < masterContexts.size(); i++) {
            ContextRule regExpContext = (ContextRule) masterContexts.get(i);
            if (regExpContext.getIndex() != -1) {
                masterBits.set(regExpContext.getIndex());
                if (!regExpContext.isChanged()) {
                    valueMap.put(regExpContext.getName(), new ContextValue(regExpContext));
                    if (!regExpContext.isEnabled())
                        disabledBits.set(regExpContext.getIndex());
                } else {
                    //changed contexts cannot be re-enabled
                    disabledBits.set(regExpContext.getIndex());
                }
            }
        }
        return new ToggleableContextSet(valueMap, masterBits, disabledBits);
    }

    /**
     * Updates enabled flag for each context in masterList based on this test context set.
     *
     * @param masterList List<ContextRule> of contexts to update
     */
    public void applyTo(List masterList) {
        // Only contexts whose name has an entry here are touched, and the match is by name, not by
        // index.
        for (int i = 0; i < masterList.size(); i++) {
            ContextRule regExpContext = (ContextRule) masterList.get(i);
            if (contextValues.containsKey(regExpContext.getName())) {
                ContextValue contextValue = (ContextValue) contextValues.get(regExpContext.getName());
                regExpContext.setEnabled(contextValue.enabled);
            }
        }
    }

    /**
     * Holds one context's name, index and enabled flag for this set alone, so toggling never
     * alters the ContextRule the values came from.
     */
    private static class ContextValue {
        String name;
        int index;
        boolean enabled;

        public ContextValue(ContextRule mutableContext) {
            this.name = mutableContext.getName();
            this.index = mutableContext.getIndex();
            this.enabled = mutableContext.isEnabled();
        }

        public ContextValue(ContextValue source) {
            this.name = source.name;
            this.index = source.index;
            this.enabled = source.enabled;
        }
    }
}
