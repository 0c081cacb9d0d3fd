package com.evbevex.clover.plugin.config.regexp;

import com.evbevex.clover.context.ContextRule;

import java.util.Collection;
import java.util.Iterator;
import java.util.Observable;

/**
 * One regexp filter as the config panels edit it: a name, a type (0 method, 1 statement), a
 * regular expression and an enabled flag, plus whether the user changed it. Setters mark the
 * filter changed for its observers; callers call notifyObservers when they are done.
 */
public class RegexpFilter extends Observable {
    public static final int TYPE_METHOD = ContextRule.TYPE_METHOD;
    public static final int TYPE_STATEMENT = ContextRule.TYPE_SIMPLE;

    private String name = "";
    private String regexp = "";
    private int type = TYPE_METHOD;
    private boolean enabled = true;
    private boolean modified = false;
    /** The index of the context this filter was read from; -1 for a new filter. */
    private int index = -1;

    public RegexpFilter() {
    }

    public RegexpFilter(RegexpFilter other) {
        copyFrom(other);
    }

    public RegexpFilter(ContextRule rule) {
        name = rule.getName();
        regexp = rule.getRegexp();
        type = rule.getType();
        enabled = rule.isEnabled();
        modified = rule.isChanged();
        index = rule.getIndex();
    }

    /**
     * The context the filter stands for. A modified filter gives a changed context with no
     * index, which the builder places afresh at the next full build.
     */
    public ContextRule toContextRule() {
        ContextRule rule = new ContextRule(type, modified ? -1 : index, name, regexp);
        rule.setEnabled(enabled);
        rule.setChanged(modified);
        return rule;
    }

    public void copyFrom(RegexpFilter other) {
        setName(other.name);
        setRegexp(other.regexp);
        setType(other.type);
        setEnabled(other.enabled);
        setModified(other.modified);
        index = other.index;
    }

    /**
     * A name of the form "filterN" that no filter in the collection has.
     */
    public static String uniqueName(Collection filters) {
        for (int i = 1; ; i++) {
            String name = "filter" + i;
            if (!hasName(filters, name)) {
                return name;
            }
        }
    }

    /**
     * "copy_of_NAME", with a number added when that name is taken.
     */
    public static String copyName(RegexpFilter filter, Collection filters) {
        String base = "copy_of_" + filter.getName();
        String name = base;
        for (int i = 2; hasName(filters, name); i++) {
            name = base + i;
        }
        return name;
    }

    private static boolean hasName(Collection filters, String name) {
        for (Iterator it = filters.iterator(); it.hasNext();) {
            if (name.equals(((RegexpFilter) it.next()).getName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isValid() {
        return getErrorMessage() == null;
    }

    /**
     * Null when the name and regexp are acceptable, otherwise what is wrong with them.
     */
    public String getErrorMessage() {
        return new ContextRule(type, name, regexp).isValid();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        setChanged();
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
        setChanged();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        setChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setChanged();
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        setChanged();
    }

    public String toString() {
        return name;
    }
}
