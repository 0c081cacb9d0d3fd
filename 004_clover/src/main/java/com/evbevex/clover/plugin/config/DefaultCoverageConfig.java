/*
 * Each setter stores the new value first and then calls fireChange with the old and new values, so
 * a listener that reads the getter during notification sees the new setting. fireChange drops
 * equal pairs, wraps the single event in a PropertyChangeSummary whose source is this config, and
 * calls the listeners synchronously on the caller's thread. Boolean settings are boxed so that
 * they compare through equals like the other values.
 */
package com.evbevex.clover.plugin.config;

import com.evbevex.clover.context.BlockContextFilter;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Coverage settings held in memory, with defaults: tool tips, gutter and inline on, language
 * level "1.3", span "0", recorder limits 0 and -1, no block context filtered and no regexp
 * contexts. Every change is reported to the listeners; save keeps nothing beyond memory.
 */
public class DefaultCoverageConfig implements CoverageConfig {
    /**
     * addChangeListener skips a listener already present (by equals), so each listener is told
     * once per change and one remove takes it out.
     */
    private final List listeners = new ArrayList();

    /**
     * Left null by the no-argument constructor until setCoveragePath is called.
     */
    private String coveragePath = null;
    private List regexpContexts = new ArrayList();
    private int minLimit = 0;
    private int maxLimit = -1;
    private String languageLevel = "1.3";
    private String span = "0";
    private boolean toolTipsEnabled = true;
    private boolean gutterEnabled = true;
    private boolean inlineEnabled = true;
    private BlockContextFilter blockContextSet = new BlockContextFilter();

    public DefaultCoverageConfig() {
    }

    public DefaultCoverageConfig(String coveragePath) {
        this.coveragePath = coveragePath;
    }

    public void addChangeListener(ConfigChangeListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeChangeListener(ConfigChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Tells every listener of one changed property; an unchanged value is not reported.
     */
    protected void fireChange(String property, Object oldValue, Object newValue) {
        // Null-safe equality: null to null is dropped, while null to a value (or back) is
        // reported. For example, setSpan("0") on the default "0" tells no one.
        if (oldValue == null ? newValue == null : oldValue.equals(newValue)) {
            return;
        }
        PropertyChangeSummary summary = new PropertyChangeSummary(this,
            Collections.singletonList(new PropertyChangeEvent(this, property, oldValue, newValue)));
        // Notifying from a copy lets a listener add or remove listeners while being told, without
        // skipping or repeating anyone in this round.
        List copy = new ArrayList(listeners);
        for (int i = 0; i < copy.size(); i++) {
            ((ConfigChangeListener) copy.get(i)).propertyChanged(summary);
        }
    }

    public String getCoveragePath() {
        return coveragePath;
    }

    public void setCoveragePath(String coveragePath) {
        String old = this.coveragePath;
        this.coveragePath = coveragePath;
        // Reported under "initString", the name the CoverageConfig contract gives the database
        // path.
        fireChange("initString", old, coveragePath);
    }

    /**
     * Returns the held list itself, so edits through it change the config without an event until
     * setRegexpContexts is called.
     */
    public List getRegexpContexts() {
        return regexpContexts;
    }

    /**
     * Always reported: the rules may have been changed inside the same list.
     */
    public void setRegexpContexts(List contexts) {
        this.regexpContexts = contexts;
        // Because the old value passed is null, fireChange skips the report only when contexts is
        // null.
        fireChange("regexpContexts", null, contexts);
    }

    public int getMinLimit() {
        return minLimit;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void setLimits(int minLimit, int maxLimit) {
        this.minLimit = minLimit;
        this.maxLimit = maxLimit;
    }

    public String getLanguageLevel() {
        return languageLevel;
    }

    public void setLanguageLevel(String level) {
        String old = this.languageLevel;
        this.languageLevel = level;
        fireChange("languageLevel", old, level);
    }

    public String getSpan() {
        return span;
    }

    public void setSpan(String span) {
        String old = this.span;
        this.span = span;
        fireChange("span", old, span);
    }

    public boolean isToolTipsEnabled() {
        return toolTipsEnabled;
    }

    public void setToolTipsEnabled(boolean enabled) {
        boolean old = toolTipsEnabled;
        toolTipsEnabled = enabled;
        // Boxed values compare by equals, so setting true when already true reports nothing.
        fireChange("toolTipsEnabled", Boolean.valueOf(old), Boolean.valueOf(enabled));
    }

    public boolean isGutterEnabled() {
        return gutterEnabled;
    }

    public void setGutterEnabled(boolean enabled) {
        boolean old = gutterEnabled;
        gutterEnabled = enabled;
        fireChange("gutterEnabled", Boolean.valueOf(old), Boolean.valueOf(enabled));
    }

    public boolean isInlineEnabled() {
        return inlineEnabled;
    }

    public void setInlineEnabled(boolean enabled) {
        boolean old = inlineEnabled;
        inlineEnabled = enabled;
        fireChange("inlineEnabled", Boolean.valueOf(old), Boolean.valueOf(enabled));
    }

    public BlockContextFilter getBlockContextSet() {
        return blockContextSet;
    }

    public void setBlockContextSet(BlockContextFilter contexts) {
        BlockContextFilter old = this.blockContextSet;
        this.blockContextSet = contexts;
        // Passing the same filter instance again reports nothing, since equals holds for an object
        // against itself.
        fireChange("context", old, contexts);
    }

    public void save() {
    }
}
