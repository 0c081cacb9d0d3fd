/*
 * Persists per-project Clover settings as persistent properties of the IProject, one string per
 * key under a shared qualifier. Booleans are stored as "true" or "false", integers as decimal
 * text, and rule lists as indexed keys such as regexpFilters[0], regexpFilters[1]. Getters fall
 * back to a default when a value is missing, unparsable or unreadable, and setters log failures
 * instead of throwing. The enabled state combines a stored flag with the CloverProject's builder
 * state, and resetDefaults writes every setting except that flag.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.Logger;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.context.BlockContextFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public class ProjectSettings {
    private final static Logger logger = Logger.getInstance();
    private final IProject project;
    private final CloverProject cloverProject;

    /**
     * Every key shares the plugin qualifier; list settings append an index to the local name
     * rather than using the key directly.
     */
    private static QualifiedName
            enabledKey = new QualifiedName("com.evbevex.clover.eclipse", "enabled"),
            initStringAutoKey = new QualifiedName("com.evbevex.clover.eclipse", "initStringAuto"),
            initStringUserKey = new QualifiedName("com.evbevex.clover.eclipse", "initStringUser"),
            initStringUserRelKey = new QualifiedName("com.evbevex.clover.eclipse", "initStringUserRel"),
            flushDirectedKey = new QualifiedName("com.evbevex.clover.eclipse", "flushDirected"),
            flushIsIntervalKey = new QualifiedName("com.evbevex.clover.eclipse", "flushIsInterval"),
            flushIsThreadedKey = new QualifiedName("com.evbevex.clover.eclipse", "flushIsThreaded"),
            flushIntervalKey = new QualifiedName("com.evbevex.clover.eclipse", "flushInterval"),
            filteringIncKey = new QualifiedName("com.evbevex.clover.eclipse", "filteringInc"),
            filteringExcKey = new QualifiedName("com.evbevex.clover.eclipse", "filteringExc"),
            buildForkKey = new QualifiedName("com.evbevex.clover.eclipse", "buildFork"),
            buildHeapSizeKey = new QualifiedName("com.evbevex.clover.eclipse", "buildHeapSize"),
            jdkHomeKey = new QualifiedName("com.evbevex.clover.eclipse", "jdkHome"),
            regexpFiltersKey = new QualifiedName("com.evbevex.clover.eclipse", "regexpFilters"),
            blockFiltersKey = new QualifiedName("com.evbevex.clover.eclipse", "blockFilters");

    public ProjectSettings(CloverProject cloverProject) {
        this.project = cloverProject.getProject();
        this.cloverProject = cloverProject;
    }

    public CloverProject getCloverProject() {
        return cloverProject;
    }

    public boolean isEnabled() {
        // Any stored value counts as enabled, and so does an enabled builder even when the flag is
        // absent.
        return loadString(enabledKey, null) != null || cloverProject.isBuilderEnabled();
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            storeProperty(enabledKey, "yes");
        } else {
            storeProperty(enabledKey, null);
            // Clearing the flag also turns the builder off, while enabling only stores the flag
            // and leaves the builder unchanged.
            cloverProject.setBuilderEnabled(false);
        }
    }

    public String getFilteringExc() {
        return loadString(filteringExcKey, "");
    }

    public String getFilteringInc() {
        return loadString(filteringIncKey, "");
    }

    public boolean isFlushDirected() {
        // All three flush flags read true until setFlushMode has been called once.
        return loadBoolean(flushDirectedKey, true);
    }

    public boolean isFlushIsInterval() {
        return loadBoolean(flushIsIntervalKey, true);
    }

    public boolean isFlushIsThreaded() {
        return loadBoolean(flushIsThreadedKey, true);
    }

    public Integer getFlushInterval() {
        // Null when no interval is stored or the stored text is not an integer.
        return loadInteger(flushIntervalKey, null);
    }

    public boolean isInitStringAuto() {
        return loadBoolean(initStringAutoKey, true);
    }

    public String getInitStringUser() {
        return loadString(initStringUserKey, "");
    }

    public boolean isInitStringUserRel() {
        return loadBoolean(initStringUserRelKey, true);
    }

    public void setFilteringExc(String filteringExc) {
        storeProperty(filteringExcKey, filteringExc);
    }

    public void setFilteringInc(String filteringInc) {
        storeProperty(filteringIncKey, filteringInc);
    }

    /**
     * All three flags are cleared before one is set: 1 selects interval, 2 selects threaded and
     * any other value selects directed, so setFlushMode(2) leaves only flushIsThreaded true.
     */
    public void setFlushMode(int flushMode) {
        storeBoolean(flushDirectedKey, false);
        storeBoolean(flushIsIntervalKey, false);
        storeBoolean(flushIsThreadedKey, false);
        if (flushMode == 1) {
            storeBoolean(flushIsIntervalKey, true);
        } else if (flushMode == 2) {
            storeBoolean(flushIsThreadedKey, true);
        } else {
            storeBoolean(flushDirectedKey, true);
        }
    }

    public void setFlushInterval(Integer flushInterval) {
        storeInteger(flushIntervalKey, flushInterval);
    }

    public void setInitStringAuto(boolean initStringAuto) {
        storeBoolean(initStringAutoKey, initStringAuto);
    }

    public void setInitStringUser(String initStringUser) {
        storeProperty(initStringUserKey, initStringUser);
    }

    public void setInitStringUserRel(boolean initStringUserRel) {
        storeBoolean(initStringUserRelKey, initStringUserRel);
    }

    public boolean isBuildFork() {
        return loadBoolean(buildForkKey, false);
    }

    public void setBuildFork(boolean buildFork) {
        storeBoolean(buildForkKey, buildFork);
    }

    public Integer getBuildHeapSize() {
        return loadInteger(buildHeapSizeKey, null);
    }

    public void setBuildHeapSize(Integer buildHeapSize) {
        storeInteger(buildHeapSizeKey, buildHeapSize);
    }

    public String getJdkHome() {
        return loadString(jdkHomeKey, "");
    }

    public void setJdkHome(String jdkHome) {
        storeProperty(jdkHomeKey, jdkHome);
    }

    public void setRegexpFilters(List regexpFilters) {
        storeList(regexpFiltersKey, regexpFilters);
    }

    public List getRegexpFilters() {
        return loadList(regexpFiltersKey);
    }

    public void setBlockFilters(BlockContextFilter blockFilters) {
        // Only the filter's flag bits are stored, as a decimal integer.
        storeInteger(blockFiltersKey, new Integer(blockFilters.getFlags()));
    }

    public BlockContextFilter getBlockFilters() {
        // 65535 is the flag value used when nothing is stored; resetDefaults writes the same
        // value.
        Integer flags = loadInteger(blockFiltersKey, new Integer(65535));
        return new BlockContextFilter(flags.intValue());
    }

    private void storeProperty(QualifiedName key, String value) {
        try {
            // A null value removes the property, which is how the integer and enabled setters
            // clear a setting.
            project.setPersistentProperty(key, value);
        } catch (Exception e) {
            logger.error("problem setting property", e);
        }
    }

    private void storeBoolean(QualifiedName key, boolean value) {
        storeProperty(key, toBooleanString(value));
    }

    private String toBooleanString(boolean value) {
        return value ? "true" : "false";
    }

    private void storeInteger(QualifiedName key, Integer value) {
        if (value == null) {
            storeProperty(key, null);
        } else {
            storeProperty(key, value.toString());
        }
    }

    private String loadString(QualifiedName key, String defaultValue) {
        try {
            String result = project.getPersistentProperty(key);
            // A missing property and a read failure both yield the caller's default.
            return result == null ? defaultValue : result;
        } catch (Exception e) {
            logger.error("problem getting property", e);
            return defaultValue;
        }
    }

    private boolean loadBoolean(QualifiedName key, boolean defaultValue) {
        // Boolean.valueOf reads anything other than "true", ignoring case, as false, so a stored
        // "yes" becomes false.
        return Boolean.valueOf(loadString(key, toBooleanString(defaultValue))).booleanValue();
    }

    private Integer loadInteger(QualifiedName key, Integer defaultValue) {
        String result = loadString(key, null);
        if (result == null) {
            return defaultValue;
        }
        try {
            // Non-numeric text such as "abc" falls back to the default instead of throwing.
            return new Integer(result);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void storeList(QualifiedName key, List value) {
        try {
            int i = 0;
            while (true) {
                // First pass deletes the previous entries from index 0 up to the first missing
                // one, so a shorter new list leaves no stale tail: three old entries and one new
                // give deletions of [0], [1], [2], then a write of [0].
                QualifiedName indexedKey = new QualifiedName(key.getQualifier(), key.getLocalName() + "[" + i + "]");
                String propertyValue = project.getPersistentProperty(indexedKey);
                if (propertyValue == null) {
                    // no more previously stored entries
                    break;
                }

                // delete the current data
                project.setPersistentProperty(indexedKey, null);

                // increment index
                i++;
            }
            int j = 0;
            while (true) {
                QualifiedName indexedKey = new QualifiedName(key.getQualifier(), key.getLocalName() + "[" + j + "]");
                // Stops after writing value.size() entries; an empty list leaves no indexed keys
                // at all.
                if (j == value.size()) {
                    return;
                }
                // Each element must be a ContextRule; its toString form is what loadList parses
                // back with ContextRule.fromString.
                String data = ((ContextRule) value.get(j)).toString();
                CloverPlugin.logError("storing data:'" + data + "'", null);
                project.setPersistentProperty(indexedKey, data);
                j++;
            }
        } catch (CoreException e) {
            CloverPlugin.logError("Error persisting property " + key.getQualifier() + "." + key.getLocalName(), e);
        }
    }

    private List loadList(QualifiedName key) {
        try {
            List result = new ArrayList();
            int i = 0;
            while (true) {
                QualifiedName indexedKey = new QualifiedName(key.getQualifier(), key.getLocalName() + "[" + i + "]");
                String propertyValue = project.getPersistentProperty(indexedKey);
                // Reading stops at the first missing or empty entry, so a gap ends the list.
                if (propertyValue == null || propertyValue.equals("")) {
                    // reached the end of the stored list
                    break;
                }
                ContextRule rule = ContextRule.fromString(propertyValue);
                CloverPlugin.logError("converted '" + propertyValue + "' to " + rule, null);
                // Entries that do not parse are skipped, but reading continues with the next
                // index.
                if (rule != null) {
                    result.add(rule);
                }

                // increment index
                i++;
            }
            return result;
        } catch (CoreException e) {
            CloverPlugin.logError("Error loading property " + key.getQualifier() + "." + key.getLocalName(), e);
            // A read failure yields an empty list rather than a partial one.
            return new ArrayList();
        }
    }

    /**
     * Writes each default straight to the project properties; flush mode 1 selects interval
     * flushing, and the enabled flag is left untouched.
     */
    public void resetDefaults() {
        setInitStringAuto(true);
        setInitStringUser("");
        setInitStringUserRel(true);
        setFlushInterval(null);
        setFlushMode(1);
        setFilteringExc("");
        setFilteringInc("");
        setBuildFork(false);
        setBuildHeapSize(null);
        setRegexpFilters(Collections.EMPTY_LIST);
        setBlockFilters(new BlockContextFilter(65535));
    }
}
