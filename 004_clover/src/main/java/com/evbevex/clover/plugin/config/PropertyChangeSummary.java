/*
 * Event that groups several PropertyChangeEvents from one source, indexed by property name.
 * Listeners can ask whether one property changed, get its event, or get all events at once.
 */
package com.evbevex.clover.plugin.config;

import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An immutable class describing the individual changes that have occurred.
 *
 */

public class PropertyChangeSummary extends EventObject {

    /**
     * One entry per property name, so a later event for the same name replaces the earlier one.
     */
    private final Map propertyChanges = new HashMap();

    public PropertyChangeSummary(Object object) {
        // A summary with no changes; hasChange is false for every name.
        this(object, Collections.EMPTY_LIST);
    }

    public PropertyChangeSummary(Object object, List changes) {
        super(object);
        for (Iterator iterator = changes.iterator(); iterator.hasNext();) {
            PropertyChangeEvent event = (PropertyChangeEvent) iterator.next();
            propertyChanges.put(event.getPropertyName(), event);
        }
    }

    public boolean hasChange(String property) {
        return propertyChanges.containsKey(property);
    }

    public PropertyChangeEvent getChange(String property) {
        return (PropertyChangeEvent) propertyChanges.get(property);
    }

    public PropertyChangeEvent[] getChanges() {
        Collection changes = propertyChanges.values();
        // Array order follows the HashMap, so no order is promised.
        return (PropertyChangeEvent[]) changes.toArray(new PropertyChangeEvent[changes.size()]);
    }
}
