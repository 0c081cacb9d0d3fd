/*
 * Wraps one workspace project and keeps its coverage state: a lazily built CoverageTree reporter,
 * a listener list, and the locations of the .clover directory and coverage database.
 * generateReport and recordContext push new data or a context filter into the reporter, then
 * notify listeners through fireChanged. setCloverEnabled edits the raw classpath and build spec
 * inside a workspace operation, and the coverage markers are built from the reporter's model. Most
 * operations return early when the project is closed.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.Logger;
import com.evbevex.clover.ProgressListener;
import com.evbevex.clover.context.BlockContextSet;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.eclipse.actions.StatusCollector;
import com.evbevex.clover.eclipse.views.ProjectDecorator;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.reporting.jfc.CoverageTree;
import com.evbevex.clover.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
 * Wraps a project, doing much of the work associated with a clover enabled
 * project. It holds state (settings, reporter, model, etc).
 */
public class CloverProject {
    private static final Logger logger = Logger.getDefaultLogger();

    private final IProject project;
    /**
     * Built on the first getReporter call and reused afterwards, so every method here shares one
     * reporter per project.
     */
    private CoverageTree reporter;
    /**
     * Notified in insertion order by fireChanged; addListener uses contains, so an equal listener
     * is never stored twice.
     */
    private final List listeners = new LinkedList();

    CloverProject(IProject project) {
        this.project = project;
    }

    /**
     * Read from the plugin preference store on every call; it is the interval given when the
     * reporter is built and the timestamp set before each report update.
     */
    private long getPreferenceValue() {
        return new BuildPreferences(CloverPlugin.getDefault().getPreferenceStore()).getValue();
    }

    /**
     * The data path is reset here on every report because the reporter keeps the path it was built
     * with, while getCoverageFile may now resolve elsewhere.
     */
    public void generateReport(final IProgressMonitor monitor, StatusCollector statusCollector) {
        ProgressMonitorAdapter progressListener = new ProgressMonitorAdapter(monitor);

        CoverageTree reporter = getReporter();
        reporter.setDataPath(getCoverageFile().getAbsolutePath());
        reporter.setTimestamp(getPreferenceValue());

        reporter.updateSettings(progressListener);

        progressListener.start();
        reporter.setSettings(ProgressListener.NO_OP);

        // Listeners are notified only after the update, so they see the new data.
        fireChanged();
    }


    /**
     * Calls listeners synchronously; adding or removing a listener from inside onChanged would
     * disturb the live LinkedList iterator and raise ConcurrentModificationException.
     */
    public void fireChanged() {
        // don't fire off event if project is closed
        if (!project.isOpen()) return;

        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            ((Listener) iter.next()).onChanged();
        }
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Matches by identity rather than equals and stops at the first match; addListener keeps at
     * most one equal entry.
     */
    public void removeListener(Listener listener) {
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            Listener other = (Listener) iter.next();
            if (other == listener) {
                iter.remove();
                return;
            }
        }
    }

    /**
     * Creates .clover/src and any missing parents on each call; the mkdirs result is ignored, so a
     * failure to create shows up only when the directory is used.
     */
    public File getSourceDir() {
        File root = new File(getCloverDir(), "src");
        root.mkdirs(); // ensure it exists
        return root;
    }

    /**
     * A configured location is used only for an open project with a non-default, non-null
     * location; it is resolved against the project root when marked relative. Every other case
     * falls back to .clover/coverage.db. Example: relative location build/cov that exists as a
     * directory gives <project>/build/cov/coverage.db.
     */
    public File getCoverageFile() {
        if (getProject().isOpen()) {
            BuildSettings settings = getSettings();
            if (!settings.isDefaultLocation()) {
                String location = settings.getLocation();
                if (location != null) {
                    File dbfile = null;
                    if (settings.isRelativeToProject()) {
                        File top = getProject().getLocation().toFile();
                        dbfile = new File(top, location);
                    } else {
                        dbfile = new File(location);
                    }

                    // isDirectory is false for a path that does not yet exist, so a missing path
                    // is taken as the database file itself.
                    if (dbfile.isDirectory()) {
                        dbfile = new File(dbfile, "coverage.db");
                    }
                    return dbfile;
                }
            }
        }
        return new File(getCloverDir(), "coverage.db");
    }

    /**
     * Derived from the project's file-system location each time; the directory is not created
     * here.
     */
    public final File getCloverDir() {
        File projectRoot = project.getLocation().toFile();
        return new File(projectRoot, ".clover");
    }

    /**
     * The name, coverage path and interval are captured only at construction; generateReport later
     * overrides the data path and timestamp before each update.
     */
    public CoverageTree getReporter() {
        if (this.reporter == null) {
            boolean wholeTree = true;
            long interval = getPreferenceValue();
            this.reporter = new CoverageTree(getProject().getName(), getCoverageFile().getAbsolutePath(), interval, new BlockContextSet(0xffff), wholeTree, null, false);


            // The working-set filter is read only here, when the reporter is first built.
            FilterChain filterChain = CloverPlugin.getDefault().getWorkingSets().getFilter();
            this.reporter.setFilter(filterChain);
        }
        return this.reporter;
    }

    public IProject getProject() {
        return project;
    }

    /**
     * The filter is applied only to an open project, but fireChanged is still called; it returns
     * at once for a closed project.
     */
    public void recordContext(ContextFilter contextFilter) {
        if (project.isOpen()) {
            getReporter().setContext(contextFilter);
        }
        fireChanged();
    }

    /**
     * Enabling adds the CLOVER_RUNTIME classpath entry before inserting the builder; disabling
     * removes only the builder and leaves the classpath entry in place.
     */
    public void setCloverEnabled(final boolean enable) {
        if (!project.isOpen()) return;

        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            public void execute(IProgressMonitor pm) throws CoreException {
                if (enable) {
                    applyClasspath(CloverProject.this, true);
                }
                applyBuildSpec(CloverProject.this, enable);
                ProjectDecorator.refresh();
            }
        };
        CloverPlugin.runOperation(false, false, op);
    }

    /**
     * The current state is judged from the build spec alone, not from the classpath entry.
     */
    public void toggleClover() {
        setCloverEnabled(!hasCloverBuilder());
    }

    /**
     * Returns false for a closed project or when the description cannot be read, logging the error
     * in that case.
     */
    public boolean hasCloverBuilder() {
        if (!project.isOpen()) return false;

        IProjectDescription description = null;
        try {
            description = project.getDescription();
        } catch (CoreException e) {
            logger.error("problem getting description", e);
            return false;
        }
        ICommand[] cmds = description.getBuildSpec();

        List al = new ArrayList(Arrays.asList(cmds));

        for (int i = 0; i < al.size(); i++) {
            ICommand command = (ICommand) al.get(i);
            if (command.getBuilderName().equals("com.evbevex.clover.eclipse.cloverjavabuilder")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Variable entries are matched by path against CLOVER_RUNTIME. With include true an existing
     * match returns early with no write, otherwise the entry is prepended at index 0. With include
     * false every match is removed and the classpath is written back even when nothing matched.
     */
    private void updateClasspath(final boolean include) throws CoreException {
        IClasspathEntry cloverpath = JavaCore.newVariableEntry(new Path("CLOVER_RUNTIME"), null, null, true);
        IJavaProject project = JavaCore.create(this.project);
        List al = new ArrayList(Arrays.asList(project.getRawClasspath()));
        for (Iterator i = al.iterator(); i.hasNext();) {
            IClasspathEntry entry = (IClasspathEntry) i.next();
            if (entry.getEntryKind() == IClasspathEntry.CPE_VARIABLE && entry.getPath().equals(cloverpath.getPath())) {

                if (include) {
                    return;
                }
                i.remove();
            }
        }
        if (include) {
            al.add(0, cloverpath);
        }
        project.setRawClasspath((IClasspathEntry[]) al.toArray(new IClasspathEntry[al.size()]), null);
    }

    /**
     * When adding, the loop returns if the Clover builder is already present and otherwise records
     * the last Java builder index; the new command goes directly after it, so [javabuilder, other]
     * becomes [javabuilder, clover, other]. With no Java builder nothing is added. When removing,
     * only the first Clover builder is dropped. The description is written back only when the list
     * changed.
     */
    private void updateBuildSpec(boolean toadd) throws CoreException {
        IProjectDescription description = project.getDescription();
        ICommand[] cmds = description.getBuildSpec();
        List al = new ArrayList(Arrays.asList(cmds));
        boolean changed = false;
        int binderIndex = -1;
        for (int i = 0; i < al.size(); i++) {
            ICommand command = (ICommand) al.get(i);
            if (command.getBuilderName().equals("com.evbevex.clover.eclipse.cloverjavabuilder")) {
                if (toadd) {
                    return;
                }
                al.remove(i);
                changed = true;
                // Stopping here also avoids stepping over the element that shifted into index i
                // after the removal.
                break;
            }
            if (command.getBuilderName().equals("org.eclipse.jdt.core.javabuilder")) {
                binderIndex = i;
            }
        }
        if (toadd && binderIndex != -1) {
            ICommand newcmd = description.newCommand();
            newcmd.setBuilderName("com.evbevex.clover.eclipse.cloverjavabuilder");
            al.add(binderIndex + 1, newcmd); // place it after java builder
            changed = true;
        }
        if (changed) {
            description.setBuildSpec((ICommand[]) al.toArray(new ICommand[al.size()]));
            project.setDescription(description, null);
        }
    }

    /**
     * The true flag also removes subtypes of each marker type, and nothing is touched for a closed
     * project.
     */
    public void deleteMarkers(IFile uifile) throws CoreException {
        if (!getProject().isOpen()) return;

        uifile.deleteMarkers("com.evbevex.clover.eclipse.coveragemarker.prob",
                true,
                IResource.DEPTH_INFINITE);
        uifile.deleteMarkers("com.evbevex.clover.eclipse.coveragemarker.gutter",
                true,
                IResource.DEPTH_INFINITE);

    }

    /**
     * Returns quietly, with a verbose or info log, when the project is closed, no model is loaded,
     * the path cannot be made canonical, or the model has no entry for it. Existing markers are
     * not removed first.
     */
    public void createMarkers(IFile uifile) throws CoreException {
        logger.verbose("creating markers for " + uifile);
        if (!getProject().isOpen()) {
            logger.verbose(" project closed");
            return;
        }
        CoverageModel model = getReporter().getCoverageData();
        if (model == null) {
            logger.verbose(" no model");
            return; // no model - no annotations
        }
        String filename = null;
        try {
            // The model is keyed by canonical path, so the lookup below needs this exact form.
            filename = uifile.getLocation().toFile().getCanonicalPath();
        } catch (IOException e) {
            logger.info("could not get canonical name for file", e);
            return;
        }
        FileCoverage fi = model.getFile(filename);
        if (fi == null) {
            logger.verbose(" no fi for " + filename);
            return; // no coverage data for this file - no annotations
        }

        // Coverage lines are indexed from 0 here; the marker helpers add 1 because marker line
        // numbers start at 1. Gutter markers are skipped when isEclipse21 is true, while problem
        // markers are made for every highlighted line.
        for (int i = 0; i < fi.getLineCount(); i++) {
            if (fi.needsHilight(i)) {
                if (!CloverPlugin.getDefault().isEclipse21()) {
                    createGutterMarker(fi, i, uifile);
                }
                createProblemMarker(fi, i, uifile);
            }
        }
    }

    /**
     * Shown as a warning at line + 1 with the coverage message for that line.
     */
    private void createProblemMarker(FileCoverage fi, int line, IFile uifile)
            throws CoreException {
        String message = fi.getMsg(line);
        IMarker marker = uifile.createMarker("com.evbevex.clover.eclipse.coveragemarker.prob");
        marker.setAttributes(
                new String[]{IMarker.MESSAGE, IMarker.SEVERITY, IMarker.LINE_NUMBER},
                new Object[]{message, new Integer(IMarker.SEVERITY_WARNING), new Integer(line + 1)}
        );
    }

    private void createGutterMarker(FileCoverage fi, int line, IFile uifile)
            throws CoreException {
        String message = fi.getMsg(line);
        IMarker marker = uifile.createMarker("com.evbevex.clover.eclipse.coveragemarker.gutter");
        HashMap map = new HashMap();
        map.put(IMarker.LINE_NUMBER, new Integer(line + 1));
        map.put(IMarker.MESSAGE, message);
        // The gutter marker carries a transient attribute set to true, which the problem marker
        // does not.
        map.put("transient", new Boolean(true));
        marker.setAttributes(map);
    }

    /**
     * A new BuildSettings is built on each call, so settings are never cached here.
     */
    public BuildSettings getSettings() {
        return new BuildSettings(this);
    }

    /**
     * Package-level static entry points through which the anonymous operation in setCloverEnabled
     * reaches the private updates.
     */
    static void applyClasspath(CloverProject cp, boolean include) throws CoreException {
        cp.updateClasspath(include);
    }

    static void applyBuildSpec(CloverProject cp, boolean enable) throws CoreException {
        cp.updateBuildSpec(enable);
    }

    /**
     * Deletes the database at the currently resolved location; the reporter and any markers are
     * left as they are.
     */
    public void refreshCoverageDb() {
        FileUtils.delete(getCoverageFile().getPath(), false);
    }

    public String toString() {
        return "CloverProject[" + project.getName() + "]";
    }

    /**
     * Implemented by anything that must react when fireChanged runs after a report or context
     * change.
     */
    public static interface Listener {
        void onChanged();
    }
}
