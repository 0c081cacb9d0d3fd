/*
 * Contract between coverage monitors and the component that owns the coverage database. Callers
 * set the URL, timeout, context filter and coverage filter, and load then reads the data and
 * notifies CoverageDataListeners and ProjectListeners. Polling monitors call hasCoverage to decide
 * whether calling load is worthwhile.
 */
package com.evbevex.clover.plugin;

import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.reporting.jfc.CoverageSession;
import com.evbevex.clover.util.PathList;

import java.net.URL;

/**
 * Loads coverage data and notifies registered listeners
 * when it has been (re)loaded.
 */
public interface CoverageManager {
    /**
     * Returns current coverage data. May be null.
     * @return current coverage data. May be null.
     */
    CoverageModel getCoverageData();

   /**
     * Returns the actual coverage data view
     * @return the coverage data view. May be null.
     */
    CoverageSession getProject();

    /**
     * Recovers from the backup db file.
     * @return true if the backup db was valid and the recover worked.
     */
    boolean recoverFromBackup();

    /**
     * Attempts to recover from the original db file.
     * @return true if the original db file was valid and recover works.
     */
    boolean recoverFromOriginal();

    /**
     * Reads or rereads the data, then notifies both kinds of listeners.
     */
    void load();

    /**
     * Tells a polling monitor whether calling load is worth doing.
     */
    boolean hasCoverage();

    void addListener(CoverageDataListener l);

    void removeListener(CoverageDataListener l);

    void addProjectListener(ProjectListener l);

    void removeProjectListener(ProjectListener l);

    /**
     * In a caching implementation, changing the timeout, context set or URL can discard data that
     * was already loaded.
     */
    void setTimeout(long timeout);

    long getTimeout();

    void setContextSet(ContextFilter filter);

    ContextFilter getContextSet();

    void setUrl(URL url);

    URL getUrl();

    void setFilter(PathList filter);

    /**
     * Convenience method to access coverage percentage for coverage
     * data. Equivalent to:
     * <code>getCoverageData().getProjectSummary().getPcElementsCovered()</code>
     * Includes appropriate error checking.
     * @return percentage elements covered, or
     * -1f if no coverage data is found.
     */
    float getPercentCovered();
}
