/*
 * Runs Clover instrumentation and compilation as an Eclipse incremental builder for one Java
 * project. A build turns the project's Clover settings, working sets, JRE/JDK location, compiler
 * source level, regexp context filters, source roots and transitive classpath into a configured
 * CoverageBuilder, then runs it with its output going to a temporary log file. Progress and
 * problems reach an EclipseBuildListener, which gathers console messages and an error status. If
 * that status has problems, the messages and up to 1000 log lines go to a build console and a
 * CoreException is thrown. Otherwise the log is deleted. The workspaceRoot and classpathEntries
 * fields are reset during each build, and the classpath helpers depend on them.
 */
package com.evbevex.clover.eclipse.builder;

import com.evbevex.clover.ant.JdkLocator;
import com.evbevex.clover.ant.AntTaskLoader;
import com.evbevex.clover.builder.BuildEvent;
import com.evbevex.clover.builder.BuildListener;
import com.evbevex.clover.builder.CoverageBuilder;
import com.evbevex.clover.context.RegexpContext;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.BuildPreferences;
import com.evbevex.clover.eclipse.actions.StatusCollector;
import com.evbevex.clover.eclipse.BuildSettings;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.launching.BuildConsole;
import com.evbevex.clover.eclipse.launching.BuildConsoleFactory;
import com.evbevex.clover.eclipse.CloverWorkingSet;
import com.evbevex.clover.eclipse.widgets.CheckboxMessageDialog;
import com.evbevex.clover.Logger;
import com.evbevex.clover.CloverException;
import com.evbevex.clover.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JavaModel;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Display;

public class CloverJavaBuilder extends IncrementalProjectBuilder {

    /**
     * Shared with EclipseBuildListener through getCloverLog, because that nested class is static.
     */
    private static final Logger cloverLog = Logger.getDefaultLogger();

    /**
     * Set at the start of every doBuild; resolveLocation and project-entry lookup in
     * addClasspathEntry read it, so neither may run before a build has begun.
     */
    private IWorkspaceRoot workspaceRoot;
    private final CloverPlugin plugin = CloverPlugin.getDefault();
    private final BuildPreferences buildPrefs = new BuildPreferences(plugin.getPreferenceStore());
    /**
     * Classpath entries already handled during the current collectClasspath pass.
     * addClasspathEntry checks it to skip duplicates and to stop cycles between projects that
     * require each other.
     */
    private final Set classpathEntries = new HashSet();

    protected IProject[] build(int kind, Map map, IProgressMonitor monitor)
        throws CoreException {
        // With an invalid licence no build work is done, and null tells Eclipse there are no extra
        // projects to track.
        if (!CloverPlugin.isLicenseValid()) {
            CloverPlugin.showPendingError();
            return null;
        }

        // Refresh stays enabled only while doBuild runs; the finally block disables it again even
        // when doBuild throws.
        CloverPlugin.enableRefresh();
        try {
            return doBuild(kind, monitor);
        } finally {
            CloverPlugin.disableRefresh();
        }
    }

    private IProject[] doBuild(int kind, IProgressMonitor monitor) throws CoreException {
        cloverLog.verbose("STARTING CLOVER BUILD @ " + new Date() + " kind=" + kind);
        // Only FULL_BUILD counts as fresh. It drives the coverage prompt, the reset of regexp
        // contexts, and cleaning of previously instrumented output.
        boolean freshBuild = kind == FULL_BUILD;
        IProject project = getProject();
        IJavaProject jproject = JavaCore.create(project);

        // cache the workspace root for subsequent methods that call it.
        workspaceRoot = jproject.getProject().getWorkspace().getRoot();

        CloverProject cprojData = CloverPlugin.getProjectData(project);
        final BuildSettings settings = cprojData.getSettings();

        final CloverWorkingSet workingSets = plugin.getWorkingSets();

        EclipseBuildListener listener = new EclipseBuildListener(monitor);

        boolean preserveCoverage = false;
        // On a full build the answer from confirmDeleteCoverage goes to CoverageBuilder as its
        // coverage flag, and the regexp contexts are reset so they are registered again with new
        // indexes.
        if (freshBuild) {
            preserveCoverage = confirmDeleteCoverage();
            resetRegexpContexts(settings);
        }

        boolean fork = settings.isFork();


        File tmpFile = null;

        try {
            String srcdirs = cprojData.getSourceDir().getAbsolutePath();
            String instrinfofile = cprojData.getCoverageFile().getAbsolutePath();

            CoverageBuilder cb = new CoverageBuilder(listener, srcdirs, instrinfofile, project.getLocation().toFile(), preserveCoverage);
            // Instrumented files are cleaned only on a full build; incremental builds keep what is
            // already there.
            cb.setCleanInstrumented(freshBuild);

            // Clears any loader left by an earlier build. If no JDK classes are found, the build
            // then runs without a custom loader instead of reusing a stale one.
            AntTaskLoader.setLoader(null);


            File javaHome = null;
            IVMInstall vmInstall = JavaRuntime.getVMInstall(jproject);

            if (vmInstall != null) {
                javaHome = vmInstall.getInstallLocation();
                cloverLog.verbose("using project's JRE of " + javaHome);
            }
            // the JDK home setting overrides the Java Home specified by the project.
            String jdkHome = settings.getJdkHome();
            // A JDK home from the project settings replaces the project's VM install. An empty
            // string counts as no override.
            if (jdkHome != null && jdkHome.length() > 0) {
                javaHome = new File(jdkHome);
                cloverLog.verbose("using JDKHOME override of " + jdkHome);
            }

            // With no Java home the error is only recorded and the build still goes ahead. The
            // collected error then makes the build fail at the end.
            if (javaHome == null) {
                listener.reportError("Could not determine your JRE. Perhaps specify a JDK_HOME override in the Clover section of your Project Properties", null);
            } else {
                ClassLoader buildloader = findBuildClassLoader(javaHome, fork, listener);
                if (buildloader != null) {
                    AntTaskLoader.setLoader(buildloader);
                }
            }

            // The include list starts with the user's own includes. Working-set paths are appended
            // to it, separated by commas, by appendSourcePath.
            StringBuffer sb = new StringBuffer();

            if (settings.getIncludes() != null) {
                sb.append(settings.getIncludes());
            }

            cb.setExcludes(settings.getExcludes());
            cb.setFork(fork);
            cloverLog.verbose("fork compiler=" + fork);
            cb.setCopyUnchanged(false);

            if (buildPrefs.isAutoIncludeSources()) {
                boolean isTotalEmpty = true;
                List srcfilepaths = workingSets.getSourceFiles();
                for (int i = 0; i < srcfilepaths.size(); i++) {
                    appendSourcePath(sb, (File) srcfilepaths.get(i), null);
                    isTotalEmpty = false;
                }
                List packageDirs = workingSets.getPackageDirs();
                for (int i = 0; i < packageDirs.size(); i++) {
                    appendSourcePath(sb, (File) packageDirs.get(i), "/*.java");
                    isTotalEmpty = false;
                }
                List projectPaths = workingSets.getProjectDirs();
                for (int i = 0; i < projectPaths.size(); i++) {
                    File prjdir = (File) projectPaths.get(i);
                    appendSourcePath(sb, prjdir, "/*.java");
                    appendSourcePath(sb, prjdir, "/**/*.java");
                    isTotalEmpty = false;
                }
                // If no working set supplied any path, every Java file is excluded. This replaces
                // the excludes set from the settings earlier, so nothing is instrumented.
                if (isTotalEmpty) {
                    cb.setExcludes("**/*.java,*.java");
                }
            }
            cb.setIncludes(sb.toString());

            Integer memInt = settings.getMaxMemory();
            if (memInt != null) {
                cb.setMaxMemory(memInt.intValue());
            }

            // handle the java version magic, basically if jdk1.4 turn off 1.5 constructs
            String ver = jproject.getOption(JavaCore.COMPILER_SOURCE, true);
            if (ver != null) {
                boolean allow16 = ver.startsWith("1.6") || ver.startsWith("6");
                boolean allow15 = ver.startsWith("1.5") || ver.startsWith("5");
                boolean allow14 = ver.startsWith("1.4");

                cloverLog.verbose("compiler mode 1.4/1.5/1.6 is " + allow14 + " " + allow15 + " " + allow16);

                cb.setTargetJava15(allow15 || allow16);
                cb.setTargetJava14(allow14 || allow15 || allow16);
            }

            cb.setVerbose(CloverPlugin.debugEnabled);
            cb.setDebugOn(false);
            cb.setShowWarnings(true);
            cb.setDebug(true);

            // "Position first" maps to 1 and "position last" to 2. The position is set only when a
            // position value exists.
            if (settings.isPositionFirst()) {
                if (settings.getPositionValue() != null) {
                    cb.setPosition(1, settings.getPositionValue().intValue());
                }
            } else if (settings.isPositionLast()) {
                if (settings.getPositionValue() != null) {
                    cb.setPosition(2, settings.getPositionValue().intValue());
                }
            }

            // Filters and source roots must be configured before cb.build runs;
            // configureSourceRoots also sets the build classpath.
            applyRegexpFilters(settings, cb);
            configureSourceRoots(jproject, cb);

            java.io.OutputStream os = null;
            try {
                // The log is created in the project's Clover directory so the user can find it if
                // it is kept after a truncated failure.
                tmpFile = File.createTempFile("cloverbuild", ".log", cprojData.getCloverDir());
                os = new FileOutputStream(tmpFile);
                cb.build(os);
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        } catch (Exception e) {
            // Any failure during setup or the build is turned into a listener error instead of
            // being thrown. The reporting below therefore always runs, and tmpFile may still be
            // null.
            listener.reportError("Problem with Clover builder", e);
        }
        // On failure, buffered listener messages are printed first, then the build log.
        if (listener.hasErrors()) {
            BuildConsole console = BuildConsoleFactory.createConsole("Clover build");
            for (Iterator it = listener.getMessages().iterator(); it.hasNext();) {
                String s = (String) it.next();
                console.getOutput().print(s);
            }
            if (tmpFile != null) {
                try {
                    LineNumberReader lnr = new LineNumberReader(new FileReader(tmpFile));
                    console.getOutput().print("Clover builder output follows:");

                    int i = 0;
                    String line = null;
                    int maxlines = 1000;
                    // Prints at most maxlines lines. The extra readLine afterwards only checks
                    // whether anything is left: if so, the file is kept and its path is shown;
                    // otherwise it is closed and deleted.
                    while (i++ < maxlines && (line = lnr.readLine()) != null) {
                        console.getOutput().print(line);
                    }
                    if (lnr.readLine() != null) {
                        console.getOutput().print("Output truncated. Full Clover build log at " + tmpFile.getAbsolutePath());
                        lnr.close(); // the full log is kept
                    } else {
                        try {
                            if (lnr != null) {
                                lnr.close();
                            }
                            tmpFile.delete();
                        } catch (IOException e) {
                            // ignore
                        }

                    }
                } catch (IOException e) {
                    cloverLog.error("Exception accessing Clover build log at " + tmpFile.getAbsolutePath());
                }
            }
            // The console exit code is set to 0 even on failure. The failure itself is reported by
            // the CoreException that throwIfFailed raises next.
            console.setExitCode(0);
            listener.throwIfFailed();
        } else {
            // delete the build log
            tmpFile.delete();
        }

        return null;
    }

    /**
     * Builds a new ContextRegistry from the settings' regexp contexts, skipping those still marked
     * changed. Case 0 registers an include and case 1 an exclude. A context with index -1 is
     * appended, and its resulting index is stored so later builds insert it at the same slot. The
     * contexts are written back to the settings to keep those indexes.
     */
    private void applyRegexpFilters(BuildSettings settings, CoverageBuilder cb) {
        final ContextRegistry contextRegistry = new ContextRegistry(false);
        final List contexts = settings.getRegexpContexts();
        for (Iterator it = contexts.iterator(); it.hasNext();) {
            RegexpContext context = (RegexpContext) it.next();
            try {
                if (!context.isChanged()) {
                    switch (context.getType()) {
                        case 0:
                            if (context.getIndex() != -1) {
                                contextRegistry.addIncludeAt(context.getName(), context.getRegexp(), context.getIndex());
                            } else {
                                contextRegistry.addInclude(context.getName(), context.getRegexp());
                                context.setIndex(contextRegistry.indexOfName(context.getName()));
                            }
                            break;
                        case 1:
                            if (context.getIndex() != -1) {
                                contextRegistry.addExcludeAt(context.getName(), context.getRegexp(), context.getIndex());
                            } else {
                                contextRegistry.addExclude(context.getName(), context.getRegexp());
                                context.setIndex(contextRegistry.indexOfName(context.getName()));
                            }
                            break;
                    }
                }
            } catch (CloverException e) {
                // A bad regexp is logged and skipped, so one faulty context does not stop the
                // others or the build.
                CloverPlugin.logError("Error initialising regexp filters.", e);
            }
        }
        settings.setRegexpContexts(contexts);
        cb.setContext(contextRegistry);
    }

    /**
     * Runs before applyRegexpFilters on a full build. Every index is cleared to -1 so contexts are
     * appended again in list order. Only valid contexts, where isValid returns null, lose their
     * changed flag, so invalid ones stay excluded from the registry.
     */
    private void resetRegexpContexts(BuildSettings settings) {
        final List contexts = settings.getRegexpContexts();
        for (Iterator it = contexts.iterator(); it.hasNext();) {
            RegexpContext context = (RegexpContext) it.next();
            context.setIndex(-1);
            if (context.isValid() != null) {
                continue;
            }
            context.setChanged(false);
        }
        settings.setRegexpContexts(contexts);
    }

    /**
     * Returns the loader Ant should use to find javac, or null. If a javac Main class is already
     * visible and the compiler is not forked, the builder's own loader is enough. Otherwise
     * tools.jar is searched for under javaHome and wrapped in a URLClassLoader whose parent is the
     * builder's loader. The checked exception comes from File.toURL.
     */
    private ClassLoader findBuildClassLoader(File javaHome, boolean fork, EclipseBuildListener listener)
        throws MalformedURLException {
        // check whether javac is already visible; we might return null.
        // when forking, a missing tools.jar is not reported
        boolean isvisible = false;
        try {
            Class.forName("com.sun.tools.javac.Main");
            isvisible = true;
        } catch (Exception e) {
            try {
                Class.forName("sun.tools.javac.Main");
                isvisible = true;
            } catch (Exception e2) {
            }
        }

        if (isvisible && !fork) {
            return this.getClass().getClassLoader();
        }

        // Handed to JdkLocator whenever the visible-javac shortcut does not apply, including in
        // the fork case.
        JdkLocator.jdkHome = javaHome.getAbsolutePath();

        File tj = findToolsJar(javaHome);
        // A missing tools.jar is reported only for in-process compilation; a forked compiler does
        // not need it loaded here.
        if (tj == null) {
            if (!fork) {
                listener.reportError("Could not find tools.jar (or javac). You need to have a JDK set up as the JRE, or specify a JDK_HOME override in the Clover section of your Project Properties.", null);
            }
            return null;
        } else {
            return new URLClassLoader(new URL[]{tj.toURL()}, this.getClass().getClassLoader());
        }
    }

    private void appendSourcePath(StringBuffer sb, final File srcfilepath, String pathmatcher) {
        String fil = srcfilepath.getAbsolutePath();
        if (pathmatcher != null) {
            fil += pathmatcher;
        }
        fil = PathUtil.normalizePath(fil);
        if (fil.startsWith(File.separator)) {
            fil = fil.substring(File.separator.length());
        }
        if (sb.length() > 0) sb.append(",");
        sb.append(fil);
    }

    /**
     * Looks in home/lib first, then home/../lib. The second path covers a Java home that points at
     * the jre directory inside a JDK.
     */
    private File findToolsJar(File home) {
        final String JAR = "tools.jar";
        File toolsjar = findJarIn(home, "lib", JAR);
        if (toolsjar == null) {
            toolsjar = findJarIn(home, "../lib", JAR);
        }
        return toolsjar;
    }

    private File findJarIn(File javahome, String libPath, String jarname) {
        File f = new File(javahome, libPath);
        if (f.isDirectory()) {
            File tf = new File(f, jarname);
            if (tf.exists()) return tf;
        }
        return null;
    }

    /**
     * Without a prompt the stored delete-on-rebuild preference is returned. Otherwise the dialog
     * runs on the display thread through syncExec, which blocks the build thread until the user
     * answers. Unticking "Display this prompt again" turns the prompt off and saves the
     * preferences right away.
     */
    private boolean confirmDeleteCoverage() {
        if (!buildPrefs.isPromptEnabled()) {
            return buildPrefs.isDeleteOnRebuild();
        }
        final CheckboxMessageDialog.Result result = new CheckboxMessageDialog.Result();
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                CheckboxMessageDialog.showDialog(null, "Delete existing Clover coverage data?",
                    "You are doing a rebuild, do you want delete the old coverage data?",
                    buildPrefs.isDeleteOnRebuild(),
                    "Display this prompt again?", true, result);
            }
        });
        if (!result.isChecked()) {
            buildPrefs.setPromptEnabled(false);
            plugin.savePluginPreferences();
        }
        return result.getValue();
    }

    /**
     * Adapts CoverageBuilder callbacks to Eclipse. Text lines are buffered for the console, and
     * error entries are collected in a StatusCollector; hasErrors and throwIfFailed read that
     * collector.
     */
    private static class EclipseBuildListener implements BuildListener {
        private final StatusCollector status = new StatusCollector();
        private final List messages = new LinkedList();
        private final IProgressMonitor monitor;

        public EclipseBuildListener(IProgressMonitor monitor) {
            this.monitor = monitor;
            // The progress sub-task is set as soon as the listener exists, before any build event
            // arrives.
            monitor.subTask("Clovering");
        }

        public void onBuildStarted(BuildEvent event) {
            getCloverLog().debug("Build started: " + event.getMessage(), event.getError());
            handleEvent(event);
        }

        public void onBuildMessage(BuildEvent event) {
            getCloverLog().debug("build message: " + event.getMessage(), event.getError());
            handleEvent(event);
        }

        public void setSubTask(String taskName) {
            this.monitor.subTask(taskName);
        }

        public void onBuildDone(BuildEvent event) {
            getCloverLog().debug("Build done: " + event.getMessage(), event.getError());
            handleEvent(event);
        }

        /**
         * Every event is logged. An event of kind 0, or any event that carries an error, is also
         * recorded as an ERROR status, which will fail the build.
         */
        private void handleEvent(BuildEvent event) {
            logEvent(event);
            if (event.getKind() == 0) {
                reportStatus(IStatus.ERROR, event.getMessage(), event.getError());
            } else if (event.getError() != null) {
                reportStatus(IStatus.ERROR, event.getMessage(), event.getError());
            }
        }

        public void reportError(String message, Throwable e) {
            reportStatus(IStatus.ERROR, message, e);
        }

        /**
         * A null message is replaced by a generic text for the status only and is not added to the
         * console buffer. An error's own message is always buffered as an error line.
         */
        private void reportStatus(int severity, String message, Throwable error) {
            if (message == null) message = "Clover build error.";
            else addMessage(message, false);

            if (error != null) {
                addMessage(error.getMessage(), true);
            }
            status.addEntry(severity, message, error);
        }

        private void logEvent(BuildEvent event) {
            switch (event.getKind()) {
                case 0:
                case 1:
                case 2:
                    if (event.getMessage() != null) {
                        addMessage(event.getMessage(), false);
                    }
                    if (event.getError() != null) {
                        addMessage(event.getError().getMessage(), true);
                    }
                    break;
            }
        }

        /**
         * Error lines are always kept. Plain lines are kept while fewer than MAX_LINES are
         * buffered. A truncation notice is added only when the size is exactly MAX_LINES, so once
         * error lines push the size past that, later plain lines are dropped without a notice.
         */
        private void addMessage(String message, boolean isError) {
            final int MAX_LINES = 1000;
            if (isError) {
                messages.add(message);
            } else if (messages.size() == MAX_LINES) {
                messages.add("TOO MANY LINES. The rest may not have been buffered");
            } else if (messages.size() < MAX_LINES) {
                messages.add(message);
            }
        }

        /**
         * Throws the collected status as a CoreException; when there are no problems it does
         * nothing.
         */
        public void throwIfFailed() throws CoreException {
            if (hasErrors()) {
                throw status.toException();
            }
        }

        public boolean hasErrors() {
            return status.hasProblems();
        }

        public List getMessages() {
            return messages;
        }
    }

    /**
     * Sets up the source roots of the project and the build classpath,
     * including the outputs and exported libraries of required projects.
     *
     * @param project the java project being built
     * @param cb the coverage builder to configure
     */
    private void configureSourceRoots(IJavaProject project, CoverageBuilder cb) throws Exception {
        // The classpath starts with each source root's output directory, without duplicates, so
        // the project's own classes come before entries added by collectClasspath.
        List classpath = new ArrayList();
        List srcinfos = new ArrayList();
        IClasspathEntry[] classpathEntries;
        IClasspathEntry entry;
        File cloverDir = CloverPlugin.getProjectData(project.getProject()).getCloverDir();

        // produce a list of source roots
        classpathEntries = project.getResolvedClasspath(true);
        for (int j = 0; j < classpathEntries.length; j++) {
            entry = classpathEntries[j];
            IPath cpPath = resolveLocation(entry.getPath());
            if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                // Canonical files make the Clover-directory check and the output-directory
                // duplicate check compare real paths.
                File srcdir = cpPath.toFile().getCanonicalFile();
                IPath outputLoc = entry.getOutputLocation();
                // A source entry without its own output location compiles into the project's
                // default output folder.
                if (outputLoc == null) {
                    outputLoc = project.getOutputLocation();
                }
                File destdir = resolveLocation(outputLoc).toFile().getCanonicalFile();
                String cp = destdir.getPath();
                if (!classpath.contains(cp)) {
                    classpath.add(cp);
                }
                IPath[] exclusions = entry.getExclusionPatterns();
                CoverageBuilder.SourceRootInfo srcInfo;
                if (exclusions != null && exclusions.length > 0) {
                    List pt = new ArrayList();
                    for (int i = 0; i < exclusions.length; i++) {
                        IPath exclusion = exclusions[i];
                        String excl = exclusion.toString();
                        pt.add(excl);
                        if (exclusion.hasTrailingSeparator()) {
                            excl += "**"; //exclude contents recursively too
                            pt.add(excl);
                        }
                    }
                    srcInfo = new CoverageBuilder.SourceRootInfo(srcdir, destdir, (String[]) pt.toArray(new String[pt.size()]));
                } else {
                    srcInfo = new CoverageBuilder.SourceRootInfo(srcdir, destdir);
                }
                // Source roots inside or equal to the Clover directory are left out, because that
                // directory is passed separately as an additional source path.
                if (!PathUtil.isWithin(cloverDir, srcInfo.getSrcDir()) && !cloverDir.equals(srcInfo.getSrcDir())) {
                    srcinfos.add(srcInfo);
                }
            }
        }
        // produce a list of classpath elements
        collectClasspath(project, classpath);
        cloverLog.verbose("classpath list is : " + classpath);

        StringBuffer sb = new StringBuffer();
        String sep = "";
        String psep = System.getProperty("path.separator");
        // Joins the entries with the platform path separator, for example "a:b" on Unix or "a;b"
        // on Windows.
        for (Iterator iter = classpath.iterator(); iter.hasNext();) {
            String entryPath = (String) iter.next();
            sb.append(sep).append(entryPath);
            sep = psep;
        }
        String sbClasspatg = sb.toString();
        cloverLog.verbose("build classpath now: " + sbClasspatg);

        File[] additionalSrcPaths = new File[]{cloverDir};

        cb.setSourceRootInfos((CoverageBuilder.SourceRootInfo[]) srcinfos.toArray(new CoverageBuilder.SourceRootInfo[srcinfos.size()]),
            additionalSrcPaths, sbClasspatg);
    }

    /**
     * Clears the shared classpathEntries set before walking this project's resolved classpath, so
     * duplicate tracking starts fresh for each build. The local array declared next hides that
     * field within this method.
     */
    private void collectClasspath(IJavaProject jproject, List classpath) throws CoreException {
        // reset
        classpathEntries.clear();

        IClasspathEntry[] classpathEntries;
        IClasspathEntry entry;
        classpathEntries = jproject.getResolvedClasspath(true);
        for (int j = 0; j < classpathEntries.length; j++) {
            entry = classpathEntries[j];
            addClasspathEntry(entry, jproject, classpath, true);
        }
    }

    private void addClasspathEntry(IClasspathEntry entry, IJavaProject prj, List classpath, boolean isInitialProject)
        throws JavaModelException {
        cloverLog.verbose("addtoclasspath: adding " + entry + " isInitialProject=" + isInitialProject);
        /* already processed this one? */
        if (classpathEntries.contains(entry)) {
            cloverLog.verbose(" skipping");
            return;
        }

        // Libraries of the project being built are always added. Libraries of required projects
        // are added only if that project exports them.
        if (entry.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {

            // libraries of the initial project are added even if not exported
            if (entry.isExported() || isInitialProject) {
                String classpathelem = resolveLocation(entry.getPath()).toFile().getAbsolutePath();
                classpath.add(classpathelem);
                classpathEntries.add(entry);
                cloverLog.verbose(" added to classpath: " + classpathelem);
            }
        } else if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && !isInitialProject) {
            /* add the output location of a required project's source entry, */
            /* ensuring it doesnt appear twice. */
            IPath outputLocation = entry.getOutputLocation();
            if (outputLocation == null) {
                outputLocation = prj.getOutputLocation();
            }
            String classpathelem = resolveLocation(outputLocation).toFile().getAbsolutePath();
            if (!classpath.contains(classpathelem)) {
                classpath.add(classpathelem);
                classpathEntries.add(entry);
                cloverLog.verbose(" added to classpath: " + classpathelem);
            }
        } else if (entry.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
            IPath absolutePrjPath = entry.getPath();
            // The path of a project entry is resolved in the workspace. Targets that are not
            // projects, or projects without a Java nature, add nothing.
            Object target = JavaModel.getTarget(workspaceRoot, absolutePrjPath, true);

            if (!(target instanceof IProject)) {
                return;
            } else {
                IProject otherProject = (IProject) target;
                if (!JavaProject.hasJavaNature(otherProject)) {
                    /* ignore */
                    return;
                } else {
                    IJavaProject jjProject = JavaCore.create(otherProject);
                    IClasspathEntry[] extclspe = jjProject.getResolvedClasspath(true);
                    // The entry is marked before recursing, so a project that leads back to it
                    // stops the walk instead of looping forever.
                    classpathEntries.add(entry);
                    for (int i = 0; i < extclspe.length; i++) {
                        addClasspathEntry(extclspe[i], jjProject, classpath, false);
                    }
                }
            }
        }
    }

    /**
     * Resolve workspace relative path to OS location. If the passed path
     * doesn't exist as an absolute path, then it is attempted to resolve as workspace relative
     * path. If this also fails, then it is just removed the first path segment
     * (the project), and appended to the project root location.
     *
     * @param path project relative path
     * @return location
     */
    private IPath resolveLocation(IPath path) {
        // Example: "/proj/bin" that does not exist as a file is looked up in the workspace. If no
        // member is found, "proj" is dropped and "bin" is appended to the location of the project
        // being built, even when the path belongs to another project.
        if (path.toFile().exists()) {
            // we already have an absolute path
            return path;
        }
        IResource res = workspaceRoot.findMember(path);
        if (res != null) {
            IPath location = res.getLocation();
            return location;
        } else {
            IPath relPath = path.removeFirstSegments(1);
            return getProject().getLocation().append(relPath);
        }
    }

    /**
     * Lets the static nested listener log through the builder's shared logger.
     */
    static Logger getCloverLog() {
        return cloverLog;
    }
}
