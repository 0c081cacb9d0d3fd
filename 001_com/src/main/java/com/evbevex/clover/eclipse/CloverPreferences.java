/*
 * Gives typed access to the plug-in's settings in an Eclipse preference store, each stored under a
 * key made from one shared prefix plus a name. Each setting has a getter for the current value and
 * a setter, and most also have a getter for the registered default. initDefaults registers those
 * defaults, so it should run before the getters are relied on. The browser span is stored as text
 * and turned into an Interval on each read, with an empty string meaning no span.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.cfg.Interval;

import org.eclipse.jface.preference.IPreferenceStore;

public class CloverPreferences {

    private static final String KEY_PREFIX = "com.evbevex.clover.eclipse.";
    public static final String DELETE_ON_BUILD_KEY = KEY_PREFIX + "DELETE_ON_BUILD";
    public static final String PROMPT_ON_BUILD_KEY = KEY_PREFIX + "PROMPT_ON_BUILD";
    public static final String BROWSER_SPAN_KEY = KEY_PREFIX + "BROWSER_SPAN";
    public static final String SHOW_COVERAGE_DATA_KEY = KEY_PREFIX + "SHOW_COVERAGE_DATA";
    public static final String PREF_AUTO_REFRESH_KEY = KEY_PREFIX + "PREF_AUTO_REFRESH";
    public static final String PREF_AUTO_REFRESH_FREQ_KEY = KEY_PREFIX + "PREF_AUTO_REFRESH_FREQ";
    public static final String PREF_WORKINGSET_MODE_KEY = KEY_PREFIX + "PREF_WORKINGSET_MODE";
    public static final String PREF_DEBUG_KEY = KEY_PREFIX + "PREF_DEBUG";

    /**
     * Registered as the refresh-frequency default by initDefaults, so getDefaultAutoRefreshFreq
     * returns 5 once that has run.
     */
    private static int defaultRefreshFreq = 5;

    private final IPreferenceStore preferenceStore;


    public CloverPreferences(IPreferenceStore preferenceStore) {
        this.preferenceStore = preferenceStore;
    }

    /**
     * getBoolean returns the stored value if one is set, otherwise the default from initDefaults
     * (true), otherwise the store's own fallback for booleans.
     */
    public boolean getDeleteOnBuild() {
        return preferenceStore.getBoolean(DELETE_ON_BUILD_KEY);
    }

    public boolean getDefaultDeleteOnBuild() {
        return preferenceStore.getDefaultBoolean(DELETE_ON_BUILD_KEY);
    }

    public void setDeleteOnBuild(boolean deleteOnBuild) {
        preferenceStore.setValue(DELETE_ON_BUILD_KEY, deleteOnBuild);
    }

    public boolean getPromptOnBuild() {
        return preferenceStore.getBoolean(PROMPT_ON_BUILD_KEY);
    }

    public boolean getDefaultPromptOnBuild() {
        return preferenceStore.getDefaultBoolean(PROMPT_ON_BUILD_KEY);
    }

    public void setPromptOnBuild(boolean promptOnBuild) {
        preferenceStore.setValue(PROMPT_ON_BUILD_KEY, promptOnBuild);
    }

    /**
     * Two settings register an empty string as their default: BROWSER_SPAN_KEY and PREF_DEBUG_KEY.
     * An empty span reads back as a null Interval, which getBrowserSpanMillis reports as 0.
     * SHOW_COVERAGE_DATA_KEY gets no default here.
     */
    public void initDefaults() {
        preferenceStore.setDefault(DELETE_ON_BUILD_KEY, true);

        preferenceStore.setDefault(PROMPT_ON_BUILD_KEY, true);

        preferenceStore.setDefault(BROWSER_SPAN_KEY, "");

        preferenceStore.setDefault(PREF_AUTO_REFRESH_KEY, true);

        preferenceStore.setDefault(PREF_AUTO_REFRESH_FREQ_KEY, defaultRefreshFreq);

        preferenceStore.setDefault(PREF_WORKINGSET_MODE_KEY, false);

        preferenceStore.setDefault(PREF_DEBUG_KEY, "");
    }

    /**
     * Both an unset span and a blank span count as 0 milliseconds, so callers never have to handle
     * null.
     */
    public long getBrowserSpanMillis() {
        Interval browserSpan = getBrowserSpan();
        return browserSpan == null ? 0 : browserSpan.getValueInMillis();
    }

    public Interval getDefaultBrowserSpan() {
        final String defaultSpan = preferenceStore.getDefaultString(BROWSER_SPAN_KEY);
        return parseInterval(defaultSpan);
    }

    public Interval getBrowserSpan() {
        return parseInterval(preferenceStore.getString(BROWSER_SPAN_KEY));
    }

    /**
     * Null, empty and whitespace-only text give null (for example "  " trims to length 0). Any
     * other text goes to the Interval constructor, and a format it rejects fails there.
     */
    private static Interval parseInterval(String str) {
        if (str == null) {
            return null;
        }
        if (str.trim().length() == 0) {
            return null;
        }
        return new Interval(str);
    }

    /**
     * Null is written as "" rather than removed, so parseInterval reads it back as null. Otherwise
     * the text from Interval.toString is stored and later parsed again by getBrowserSpan.
     */
    public void setBrowserSpan(Interval interval) {
        if (interval == null) {
            preferenceStore.setValue(BROWSER_SPAN_KEY, "");
        } else {
            preferenceStore.setValue(BROWSER_SPAN_KEY, interval.toString());
        }
    }

    /**
     * With no default registered in initDefaults, an unset value gives the store's fallback
     * boolean.
     */
    public boolean getShowCoverageData() {
        return preferenceStore.getBoolean(SHOW_COVERAGE_DATA_KEY);
    }

    public void setShowCoverageData(boolean showCoverageData) {
        preferenceStore.setValue(SHOW_COVERAGE_DATA_KEY, showCoverageData);
    }

    /**
     * Only when the store does not contain the key does this fall back to the registered default.
     * Otherwise the stored boolean is used.
     */
    public boolean getAutoRefresh() {
        if(preferenceStore.contains(PREF_AUTO_REFRESH_KEY))
            return preferenceStore.getBoolean(PREF_AUTO_REFRESH_KEY);
        else
            return getDefaultAutoRefresh();
    }

    public boolean getDefaultAutoRefresh() {
        return preferenceStore.getDefaultBoolean(PREF_AUTO_REFRESH_KEY);
    }

    public void setAutoRefresh(boolean autoRefresh) {
        preferenceStore.setValue(PREF_AUTO_REFRESH_KEY, autoRefresh);
    }

    /**
     * Reads the stored int, falling back to the default of 5 after initDefaults. The unit is
     * decided by whatever reads this value.
     */
    public int getAutoRefreshFreq() {
        return preferenceStore.getInt(PREF_AUTO_REFRESH_FREQ_KEY);
    }

    public int getDefaultAutoRefreshFreq() {
        return preferenceStore.getDefaultInt(PREF_AUTO_REFRESH_FREQ_KEY);
    }

    public void setAutoRefreshFreq(int autoRefreshFreq) {
        preferenceStore.setValue(PREF_AUTO_REFRESH_FREQ_KEY, autoRefreshFreq);
    }

    public boolean getWorkingSetMode() {
        return preferenceStore.getBoolean(PREF_WORKINGSET_MODE_KEY);
    }

    public boolean getDefaultWorkingSetMode() {
        return preferenceStore.getDefaultBoolean(PREF_WORKINGSET_MODE_KEY);
    }

    public void setWorkingSetMode(boolean workingSetMode) {
        preferenceStore.setValue(PREF_WORKINGSET_MODE_KEY, workingSetMode);
    }

    public String getDefaultDebug() {
        return preferenceStore.getDefaultString(PREF_DEBUG_KEY);
    }

    public String getDebug() {
        return preferenceStore.getString(PREF_DEBUG_KEY);
    }

    /**
     * Stores the string unchanged. Passing "" restores the same value that initDefaults registers
     * as the default.
     */
    public void setDebug(String debugOptions) {
        preferenceStore.setValue(PREF_DEBUG_KEY, debugOptions);
    }
}
