/*
 * Manages coverage for one Eclipse project. It lazily builds a single CoverageSession whose data
 * path comes from the project settings, reloads that session on demand, and tells registered
 * listeners after a reload or a context change. It can also insert or remove the coverage builder
 * in the project's build spec, placing it right after the Java builder, and add a CLOVER_RUNTIME
 * classpath variable; both changes run inside a workspace-modify operation. Warning markers are
 * placed on source lines from the session's coverage model, which is looked up by canonical file
 * path. Most operations return early when the project is closed.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.Logger;
import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.PrefixFileDeleter;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.eclipse.actions.StatusCollector;
import com.evbevex.clover.eclipse.views.ProjectDecorator;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.reporting.jfc.CoverageSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Clover implementation of plugin per-project methods and logic.
 *
 */
public class CloverProject {

    private static final Logger log = Logger.getInstance();
    private final IProject project;
    /**
     * Created lazily by getCoverageSession and then kept for the life of this object;
     * runInstrumentation updates its data path and interval instead of replacing it.
     */
    private CoverageSession coverageSession;

    public interface Listener {
        /**
         * called when coverage, or other important stats about
         * this project (or Workspace) has changed
         */
        public void onChange();
    }

    /**
     * Registered listeners in registration order; addListener keeps out duplicates by equals, so
     * each listener is called at most once per notification.
     */
    private final List listeners = new LinkedList();


    /**
     * Reads the browser span from the plugin preference store on every call, so a changed
     * preference takes effect at the next session creation or reload.
     */
    private long getFlushInterval() {
        CloverPreferences preferences = new CloverPreferences(CloverPlugin.getInstance().getPreferenceStore());
        return preferences.getBrowserSpanMillis();
    }

    /**
     * Reloads the coverage session for this project and notifies the listeners.
     */
    public void runInstrumentation(final IProgressMonitor pm, final StatusCollector statusCollector) {
        // Path and interval are reset before reload so an existing session picks up settings
        // changed since it was created. Progress goes through the session's monitor.
        final CoverageProgressMonitor coverageProgressMonitor = new CoverageProgressMonitor(pm);
        final CoverageSession session = getCoverageSession();
        session.setDataDir(getCoverageDataFile().getAbsolutePath());
        session.setTimestamp(getFlushInterval());
        session.setCloverModel(coverageProgressMonitor);
        coverageProgressMonitor.onWorkspaceUpdate();
        session.reload();
        // Listeners run only after the reload has returned, and notifyListeners itself does
        // nothing once the project is closed.
        notifyListeners();
    }


    public void notifyListeners() {
        // A closed project notifies nobody, so listeners are skipped while its resources can't be
        // read.
        if (!project.isOpen()) {
            return;
        }
        // Listeners are called in registration order on the calling thread; one that throws stops
        // the rest from being called.
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            Listener listener = (Listener) iterator.next();
            listener.onChange();
        }
    }

    /**
     * Adds the given listener to this Clover project
     * @param listener Listener a listener to be notified when Clover data changes.
     */
    public void addListener(Listener listener) {
        // contains compares with equals, so adding the same listener twice leaves a single entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the given listener from this Clover project
     * @param listener Listener
     */
    public void removeListener(Listener listener) {
        // Matches by identity and removes only the first match; because addListener rejects equal
        // duplicates, there is at most one.
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            Listener listener1 = (Listener) iterator.next();
            if (listener1 == listener) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Package-private, so instances are created only within this package; it holds nothing but the
     * project handle.
     */
    CloverProject(IProject project) {
        this.project = project;
    }

    public File getSourceDirectory() {
        // Resolves to .clover/src under the project location; mkdirs creates any missing parents
        // on each call and its result is ignored, so a failure shows up only when the directory is
        // used.
        File f = new File(getCloverDirectory(), "src");
        // make sure it is available
        f.mkdirs();
        return f;
    }

    /**
     * Returns the file or dir where coverage data will be stored for this project
     */
    public File getCoverageDataFile() {
        // A user location is used only when the project is open, automatic mode is off and a user
        // string is set; every other case falls through to the default .clover/coverage.db.
        if (getProject().isOpen()) {
            ProjectSettings settings = getSettings();
            if (!settings.isInitStringAuto()) {
                String uiText = settings.getInitStringUser();
                if (uiText != null) {
                    File outf = null;
                    // Relative mode resolves against the project's file-system location, so
                    // "out/cov" becomes <project>/out/cov; otherwise the text is taken as given,
                    // and a non-absolute path then resolves against the process working directory.
                    if (settings.isInitStringUserRel()) {
                        outf = new File(getProject().getLocation().toFile(), uiText);
                    } else {
                        outf = new File(uiText);
                    }

                    // An existing directory gets coverage.db appended; a path that doesn't exist
                    // yet is returned unchanged and treated as the file itself.
                    if (outf.isDirectory()) {
                        outf = new File(outf, "coverage.db");
                    }

                    return outf;
                }
            }
        }

        return new File(getCloverDirectory(), "coverage.db");
    }

    /**
     * Computed from the project location on each call; nothing is created on disk here.
     */
    public final File getCloverDirectory() {
        File f = project.getLocation().toFile();
        f = new File(f, ".clover");
        return f;
    }

    public CoverageSession getCoverageSession() {
        // Built once; later settings changes are not applied here but by runInstrumentation, which
        // resets the data path and interval on the existing session.
        if (coverageSession == null) {
            boolean testOnlyDuringReporting = true;
            long flushIntervalMillis = getFlushInterval();
            coverageSession = new CoverageSession(getProject().getName(),
                    getCoverageDataFile().getAbsolutePath(),
                    flushIntervalMillis,
                    new BlockContextFilter(65535),
                    testOnlyDuringReporting,
                    null,
                    false);

            // The run-info filter from the plugin's working sets is set only when the session is
            // first created.
            FilterChain filterSet = CloverPlugin.getInstance().getWorkingSets().getRunInfoFilter();
            coverageSession.setFilter(filterSet);
        }
        return coverageSession;
    }


    public IProject getProject() {
        return project;
    }

    /**
     * Applies the given context filter to the coverage session.
     * @param contextFilter
     */
    public void applyContext(ContextFilter contextFilter) {
        // The context is applied only to an open project, but notifyListeners is called either way
        // and returns at once for a closed one.
        if (project.isOpen()) {
            getCoverageSession().setContext(contextFilter);
        }
        notifyListeners();
    }

    /**
     * Sets the clover build state.
     * Updates the Java classpath for the project if required.
     */
    public void setBuilderEnabled(final boolean enabled) {
        if (!project.isOpen()) return;
        CloverPlugin.runOperation(false, false, new WorkspaceModifyOperation() {
            public void execute(IProgressMonitor pm) throws CoreException {
                // The classpath entry is added when enabling but is not removed when disabling;
                // only the build spec changes in that direction.
                if (enabled) updateClasspath(true);
                updateBuildSpec(enabled);
                // Runs after both the classpath and the build spec updates, so decorations reflect
                // the new state.
                ProjectDecorator.refreshDecorations();
            }
        });
    }

    /**
     * Toggles the clover build state.
     * Updates the Java classpath for the project if required.
     */
    public void toggleBuilder() {
        // Reads the current state from the build spec; on a closed project this does nothing,
        // because isBuilderEnabled returns false and setBuilderEnabled returns early.
        setBuilderEnabled(!isBuilderEnabled());
    }

    /**
     * @return true if the clover builder has been added to the java project build process, false otherwise
     */
    public boolean isBuilderEnabled() {
        if (!project.isOpen()) return false;
        IProjectDescription desc;
        try {
            desc = project.getDescription();
        } catch (CoreException e) {
            // A failure to read the description is logged and reported as disabled rather than
            // thrown.
            log.error("problem getting description", e);
            return false;
        }
        ICommand[] commands = desc.getBuildSpec();
        List commandList = new ArrayList(Arrays.asList(commands));
        for (int i = 0; i < commandList.size(); i++) {
            ICommand command = (ICommand) commandList.get(i);
            // The builder is recognised by its id alone; the command's arguments are not checked.
            if (command.getBuilderName().equals("com.evbevex.clover.eclipse.cloverjavabuilder")) {
                return true;
            }
        }

        return false;
    }

    /**
     * With add true, the CLOVER_RUNTIME variable entry is put first unless an entry with that
     * variable path already exists, in which case nothing is written. With add false, every
     * matching variable entry is removed and the classpath is rewritten even if none matched.
     */
    private void updateClasspath(boolean add) throws CoreException {
        // fix classpath
        IClasspathEntry cloverClasspathEntry = JavaCore.newVariableEntry(
                new Path("CLOVER_RUNTIME"), null, null, true);
        IJavaProject jp = JavaCore.create(project);
        List list = new ArrayList(Arrays.asList(jp.getRawClasspath()));
        for (Iterator it = list.iterator(); it.hasNext();) {
            IClasspathEntry cpe = (IClasspathEntry) it.next();
            if (cpe.getEntryKind() == IClasspathEntry.CPE_VARIABLE &&
                    cpe.getPath().equals(cloverClasspathEntry.getPath())) {
                if (!add)
                    it.remove();
                else
                    return;
            }
        }
        // Index 0 places the runtime ahead of every other classpath entry.
        if (add) list.add(0, cloverClasspathEntry);
        jp.setRawClasspath((IClasspathEntry[])
                list.toArray(new IClasspathEntry[list.size()]), null);
    }

    private void updateBuildSpec(boolean buildEnabled) throws CoreException {
        IProjectDescription desc = project.getDescription();
        ICommand[] commands = desc.getBuildSpec();
        // Stays -1 unless a Java builder is seen before the loop stops.
        int javaBuilderIndex = -1;
        boolean modified = false;

        List commandList = new ArrayList(Arrays.asList(commands));
        for (int i = 0; i < commandList.size(); i++) {
            ICommand command = (ICommand) commandList.get(i);
            // The scan stops at the first coverage builder entry: when enabling, it returns with
            // no change; when disabling, it removes that entry and breaks.
            if (command.getBuilderName().equals("com.evbevex.clover.eclipse.cloverjavabuilder")) {
                if (!buildEnabled) {
                    commandList.remove(i);
                    modified = true;
                } else {
                    // already in the wanted state
                    return;
                }
                break;
            } else if (command.getBuilderName().equals("org.eclipse.jdt.core.javabuilder")) {
                // Only Java builders met before any coverage builder are recorded, and the last
                // one met wins.
                javaBuilderIndex = i;
            }
        }

        // When enabling with no Java builder, nothing is added and the spec is left untouched. For
        // example, spec [javabuilder, X] gives index 0, so the new command lands at index 1,
        // between the Java builder and X.
        if (buildEnabled && javaBuilderIndex != -1) {
            ICommand newCommand = desc.newCommand();
            newCommand.setBuilderName("com.evbevex.clover.eclipse.cloverjavabuilder");
            commandList.add(javaBuilderIndex + 1, newCommand);
            modified = true;
        }

        // The description is written back only when something changed.
        if (modified) {
            commands = (ICommand[]) commandList.toArray(new ICommand[commandList.size()]);
            desc.setBuildSpec(commands);
            project.setDescription(desc, null);
        }
    }


    /**
     * Clears all the Clover markers for the given file.
     *
     * @param fileResource IResource
     */
    public void clearMarkers(IFile fileResource) throws CoreException {
        // skip if we are closed
        if (!getProject().isOpen()) return;
        // The true flag includes marker subtypes; DEPTH_INFINITE also clears markers on the
        // resource's children.
        fileResource.deleteMarkers("com.evbevex.clover.eclipse.coveragemarker", true, IResource.DEPTH_INFINITE);
    }

    /**
     * Create markers for the supplied file.
     * @param fileResource IFile
     * @throws CoreException
     */
    public void createMarkers(IFile fileResource) throws CoreException {
        log.debug("creating markers for " + fileResource);
        // skip if we are closed
        if (!getProject().isOpen()) {
            log.debug(" project closed");
            return;
        }
        CoverageSession session = getCoverageSession();
        CoverageModel model = session.getCoverageData();
        // With no model loaded in the session, no markers are created.
        if (model == null) {
            log.info(" no model");
            return;
        }
        String canonPath; // the coverage model is keyed by canonical paths
        try {
            canonPath = fileResource.getLocation().toFile().getCanonicalPath();
        } catch (IOException e) {
            log.warn("could not get canonical name for file", e);
            return;
        }
        // A file missing from the model gets no markers.
        FileCoverage fi = model.getFile(canonPath);
        if (fi == null) {
            log.info(" no fi for " + canonPath);
            return;
        }

        for (int j = 0; j < fi.getLineCount(); j++) {
            if (fi.needsHilight(j)) {
                String msg = fi.getMsg(j);
                // Existing markers are not removed here, so clearMarkers must run first or a
                // second call would duplicate every marker.
                IMarker marker = fileResource.createMarker("com.evbevex.clover.eclipse.coveragemarker");
                marker.setAttributes(new String[]{
                            IMarker.MESSAGE,
                            IMarker.SEVERITY,
                            IMarker.LINE_NUMBER},

                        new Object[]{msg,
                            new Integer(IMarker.SEVERITY_WARNING),
                            new Integer(j + 1)});
            }
        }
    }

    public ProjectSettings getSettings() {
        // A new settings wrapper is built on each call; nothing is cached.
        return new ProjectSettings(this);
    }

    public void clearCoverageData() {
        // Passes the current coverage data path, as resolved from the settings, to
        // PrefixFileDeleter as the prefix.
        PrefixFileDeleter.deleteWithPrefix(getCoverageDataFile().getPath(), false);
    }

    public String toString() {
        return "CloverProject[" + project.getName() + "]";
    }
}
