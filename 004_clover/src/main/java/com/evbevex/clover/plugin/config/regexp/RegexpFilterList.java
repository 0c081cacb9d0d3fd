package com.evbevex.clover.plugin.config.regexp;

import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.plugin.config.CoverageConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * The filters of RegexpConfigPanel and which one is selected. Observers hear of every added or
 * removed filter and every change of selection.
 */
public class RegexpFilterList extends Observable {
    private final List filters = new ArrayList();
    private RegexpFilter selected = null;

    public Collection getFilters() {
        return Collections.unmodifiableList(filters);
    }

    public void add(RegexpFilter filter) {
        filters.add(filter);
        changed();
    }

    public void remove(RegexpFilter filter) {
        if (filters.remove(filter)) {
            if (filter == selected) {
                selected = null;
            }
            changed();
        }
    }

    public RegexpFilter getSelected() {
        return selected;
    }

    public void setSelected(RegexpFilter filter) {
        if (filter != selected) {
            selected = filter;
            changed();
        }
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }

    /**
     * Replaces the filters with the config's regexp contexts; nothing is selected afterwards.
     */
    public void loadFrom(CoverageConfig config) {
        filters.clear();
        selected = null;
        List contexts = config.getRegexpContexts();
        if (contexts != null) {
            for (Iterator it = contexts.iterator(); it.hasNext();) {
                filters.add(new RegexpFilter((ContextRule) it.next()));
            }
        }
        changed();
    }

    /**
     * Gives the config one regexp context per filter, in list order.
     */
    public void saveTo(CoverageConfig config) {
        List contexts = new ArrayList();
        for (Iterator it = filters.iterator(); it.hasNext();) {
            contexts.add(((RegexpFilter) it.next()).toContextRule());
        }
        config.setRegexpContexts(contexts);
    }
}
