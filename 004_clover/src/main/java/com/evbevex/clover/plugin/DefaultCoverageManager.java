/*
 * Loads a coverage database from a file path, caches the resulting CoverageSession and hands the tree
 * and its CoverageModel to registered listeners. getProject builds the tree lazily, and only when
 * the path names an existing file. Changing the URL, timeout, context filter or coverage filter drops the tree
 * through reset, so the next access rebuilds it with the new settings. load reloads the tree, or
 * clears it when no database is found, and then always notifies the listeners: data listeners
 * first, project listeners second. All work runs on the calling thread.
 */
package com.evbevex.clover.plugin;

import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.Logger;
import com.evbevex.clover.ProgressListener;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.reporting.jfc.CoverageSession;
import com.evbevex.clover.util.BackupUtil;
import com.evbevex.clover.util.PathList;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple synchronous CoverageManager. Results are cached. URL,
 * timeout and context changes cause the cache to be flushed. Cache can
 * also be flushed explicitly by calling refresh(true).
 */
public class DefaultCoverageManager implements CoverageManager {

    private final Logger log = Logger.getLogger("DefaultCoverageManager");

    /**
     * Cached tree. Null means it was never built or was dropped by reset; getProject rebuilds it
     * on demand.
     */
    private CoverageSession view = null;
    private String coveragePath;
    private long timeout = 0;
    private ContextFilter contextSet = ContextFilter.UNFILTERED;

    private final List dataListeners = new ArrayList();
    private final List projectListeners = new ArrayList();

    /**
     * hasCoverage reports coverage as available while this is true. reset and notifyListeners
     * clear it, and no shown code sets it.
     */
    private boolean dirty = false;
    private PathList filter = null;

    public DefaultCoverageManager(File coverageFile) throws IOException {
        this.coveragePath = coverageFile.getCanonicalPath();
    }

    public DefaultCoverageManager(String coveragePath){
        this.coveragePath = coveragePath;
    }

    public DefaultCoverageManager(URL url){
        setUrl(url);
    }

    /**
     * Throws IllegalArgumentException for a null URL. The URL's file part becomes an absolute
     * path, and the cached tree is dropped even when the path is unchanged.
     */
    public void setUrl(URL url) {
        if (url == null || url.getFile() == null) {
            throw new IllegalArgumentException("Coverage URL can not be 'null'.");
        }
        this.coveragePath = new File(url.getFile()).getAbsolutePath();
        reset();
    }

    /**
     * Returns null instead of throwing when the stored path cannot be expressed as a file URL.
     */
    public URL getUrl() {
        try {
            return new File(coveragePath).toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Only a real change drops the cache, so setting the same timeout twice keeps the loaded tree.
     */
    public void setTimeout(long timeout) {
        if (this.timeout != timeout) {
            this.timeout = timeout;
            reset();
        }
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Uses equals against the current filter, so passing an equal filter keeps the cached tree.
     */
    public void setContextSet(ContextFilter filter) {
        if (!contextSet.equals(filter)) {
            contextSet = filter;
            reset();
        }
    }

    public void clearCache() {
        // ok no cache facility in the DefaultCoverageManager
    }

    public ContextFilter getContextSet() {
        return contextSet;
    }

    /**
     * Only discards the cached tree and does not tell listeners, which is why load notifies them
     * afterwards.
     */
    private void reset() {
        view = null;
        dirty = false;
    }

    /**
     * Calls getProject first so the tree is built if the file exists. Returns null while no tree
     * can be built.
     */
    public CoverageModel getCoverageData() {
        getProject();
        if (view != null) {
            return view.getCoverageData();
        } else {
            return null;
        }
    }

    /**
     * Builds the tree only when none is cached and the path is non-empty and exists on disk;
     * otherwise it returns the cached tree or null. The current timeout, context filter and
     * coverage filter are fixed into the tree when it is built.
     */
    public CoverageSession getProject() {
        if (view == null && coveragePath != null && coveragePath.length() > 0) {
            if (new File(coveragePath).exists()) {
              view = new CoverageSession("Project", coveragePath, timeout, contextSet, true, ProgressListener.NONE, false, filter);
            }
        }
        return view;
    }

    /**
     * Duplicates are detected with equals, so a listener is called only once per notification.
     */
    public void addListener(CoverageDataListener l) {
        if (!dataListeners.contains(l)) {
            dataListeners.add(l);
        }
    }

    public void removeListener(CoverageDataListener l) {
        if (!dataListeners.remove(l)) {
            // log this
        }
    }

    public void addProjectListener(ProjectListener l) {
        if (!projectListeners.contains(l)) {
            projectListeners.add(l);
        }
    }

    public void removeProjectListener(ProjectListener l) {
        if (!projectListeners.remove(l)) {
            // log this
        }
    }

    /**
     * Each getCoverageData or getProject call here may build a missing tree, so every listener
     * receives the same cached objects, or null when nothing could be loaded.
     */
    private void notifyListeners() {
        for (int i = 0; i < dataListeners.size(); i++) {
            CoverageDataListener l = (CoverageDataListener) dataListeners.get(i);
            l.onCoverageData(getCoverageData());
        }

        for (int i = 0; i < projectListeners.size(); i++) {
            ProjectListener l = (ProjectListener) projectListeners.get(i);
            l.onProjectChanged(getProject());
        }

        dirty = false;
    }

    /**
     * With force, the cache is dropped first, so load builds a fresh tree with the current
     * settings. Without it, the cached tree is reloaded in place.
     */
    public void refresh(boolean force) {
        if (force) {
            reset();
        }
        load();
    }

    /**
     * Loading failures that surface as IllegalStateException are logged and clear the cache
     * instead of propagating. Listeners are notified on every path, with null data when nothing is
     * loaded.
     */
    public void load() {
        try {
            if (!CoverageModel.fileExists(coveragePath)) {
                reset();
            } else {
                CoverageSession view = getProject();
                view.reload();
            }
        } catch (IllegalStateException e) {
            log.error(e);
            reset();
        }
        notifyListeners();
    }

    /**
     * Without loaded data, coverage counts as available when the database file exists, which lets
     * a polling caller trigger the first load. With data loaded, the result follows the dirty flag
     * or the model's isStale.
     */
    public boolean hasCoverage() {
        if (getCoverageData() == null) {
            return (coveragePath != null && coveragePath.length() > 0) && new File(coveragePath).exists();
        } else {
            return dirty || getCoverageData().isStale();
        }
    }

    /**
     * Passes true to BackupUtil.recover, where recoverFromOriginal passes false. Only a successful
     * recovery forces a fresh load and notifies listeners.
     */
    public boolean recoverFromBackup() {
        if (!BackupUtil.recover(coveragePath, true)) {
            return false;
        }
        refresh(true);
        return true;
    }

    public boolean recoverFromOriginal() {
        if (!BackupUtil.recover(coveragePath, false)) {
            return false;
        }
        refresh(true);
        return true;
    }

    /**
     * A different filter drops the cached tree, so the next load builds one with it.
     */
    public void setFilter(PathList filter) {
        if (this.filter != filter) {
            this.filter = filter;
            reset();
        }
    }

    /**
     * Returns -1f when no tree could be built, so callers can tell missing data apart from zero
     * coverage.
     */
    public float getPercentCovered() {
        CoverageModel model = getCoverageData();
        if (model!=null) {
            return model.getProjectSummary().getPcElementsCovered();
        } else {
            return -1f;
        }
    }
}
