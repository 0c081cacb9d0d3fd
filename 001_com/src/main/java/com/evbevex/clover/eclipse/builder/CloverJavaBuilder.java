/*
 * Runs a coverage-instrumenting build as an Eclipse incremental builder for one Java project.
 * build checks the license and pauses plugin refreshes around performBuild. performBuild turns
 * project settings, plugin preferences and the working set into a configured CoverageBuild and
 * runs it. That configuration covers the javac class loader, include and exclude patterns, source
 * level, flush flags, context filters, source roots and classpath. Classpath collection walks
 * resolved entries recursively into referenced projects, using the shared workspaceRoot and
 * visitedEntries fields, so performBuild must set workspaceRoot before any path is resolved.
 * Errors collect in an EclipseBuildListener; if any are recorded, its messages go to a process
 * console and a CoreException is thrown.
 */
package com.evbevex.clover.eclipse.builder;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.Logger;
import com.evbevex.clover.FileUtil;
import com.evbevex.clover.ant.CompilerLoader;
import com.evbevex.clover.ant.JavacLocator;
import com.evbevex.clover.builder.BuildListener;
import com.evbevex.clover.builder.BuildMessageEvent;
import com.evbevex.clover.builder.CoverageBuild;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverPreferences;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.CloverWorkingSet;
import com.evbevex.clover.eclipse.ProjectSettings;
import com.evbevex.clover.eclipse.actions.StatusCollector;
import com.evbevex.clover.eclipse.launching.LaunchedProcess;
import com.evbevex.clover.eclipse.launching.ProcessFactory;
import com.evbevex.clover.eclipse.widgets.CheckboxMessageDialog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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
    private static final Logger logger = Logger.getInstance();

    private final CloverPlugin plugin = CloverPlugin.getInstance();
    private final CloverPreferences preferences = new CloverPreferences(plugin.getPreferenceStore());
    /**
     * Assigned at the start of each performBuild; resolveEntryPath and addClasspathEntry read it,
     * so they are only valid after that assignment.
     */
    private IWorkspaceRoot workspaceRoot;
    /**
     * Classpath entries already handled in the current collectClasspath pass. Project entries are
     * added too, so a project reached twice, including through a reference cycle, is not walked
     * again.
     */
    private final Set visitedEntries = new HashSet();

    protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
        // Returning null here and below means the builder asks the platform for no other projects'
        // deltas.
        if (!CloverPlugin.isLicenseValid()) {
            CloverPlugin.showPendingLicenseError();
            return null;
        }

        // The finally block resumes refreshing even when performBuild throws the CoreException
        // raised for build errors.
        CloverPlugin.suspendRefresh();
        try {
            return performBuild(kind, monitor);
        } finally {
            CloverPlugin.resumeRefresh();
        }
    }

    private IProject[] performBuild(int kind, IProgressMonitor monitor) throws CoreException {
        logger.info("STARTING CLOVER BUILD @ " + new Date() + " kind=" + kind);

        // Only FULL_BUILD counts as a rebuild; incremental and auto builds keep old coverage data
        // and do not clean the source base.
        boolean rebuildmode = kind == FULL_BUILD;
        IProject myproject = getProject();

        IJavaProject jproj = JavaCore.create(myproject);

        workspaceRoot = jproj.getProject().getWorkspace().getRoot();

        CloverProject clproj = CloverPlugin.getProjectData(myproject);
        ProjectSettings settings = clproj.getSettings();
        CloverWorkingSet workingSet = plugin.getWorkingSets();

        EclipseBuildListener buildlistener = new EclipseBuildListener(monitor);
        boolean local_deleteoldcoverage = false;

        // On a rebuild, the user or the stored preference decides whether old coverage is deleted,
        // and every filter rule's index is reset so addRegexpFilters assigns fresh ones.
        if (rebuildmode) {
            local_deleteoldcoverage = confirmDeleteCoverage();

            resetFilters(settings);
        }
        final boolean local_forkjavac = settings.isBuildFork();

        try {
            String src = clproj.getSourceDirectory().getAbsolutePath();
            String outpath = clproj.getCoverageDataFile().getAbsolutePath();

            CoverageBuild b = new CoverageBuild(buildlistener, src, outpath, myproject.getLocation().toFile(), local_deleteoldcoverage);
            b.setCleanSrcBase(rebuildmode);
            // Cleared first so a loader chosen by an earlier build is not reused when none is
            // found this time.
            CompilerLoader.setClassLoader(null);

            File vmHome = null;

            // use the project's JRE if it has one
            IVMInstall install = JavaRuntime.getVMInstall(jproj);
            if (install != null) {
                vmHome = install.getInstallLocation();
                logger.info("using project's JRE of "+vmHome);
            }

            // Checked after the project's JRE, so a non-empty override always wins.
            String override_jdkhome = settings.getJdkHome();
            if ( override_jdkhome != null && override_jdkhome.length() > 0)
            {
                vmHome = new File(override_jdkhome);
                logger.info("using JDKHOME override of "+override_jdkhome);
            }

            if (vmHome == null) {
                // A missing JRE is only recorded; configuration continues, and the recorded error
                // causes the throw after the build.
                buildlistener.onError("Could not determine your JRE. Perhaps specify a JDK_HOME override in the Clover section of your Project Properties", null);
            }
            else {
                final ClassLoader newLoader = findJavacClassLoader(vmHome, buildlistener);
                if (newLoader != null) CompilerLoader.setClassLoader(newLoader);
            }

            // Includes start from the configured filter; in working set mode, comma-separated
            // patterns from the selection are appended after it.
            StringBuffer local_includes = new StringBuffer();
            if (settings.getFilteringInc() != null)
                local_includes.append(settings.getFilteringInc());
            b.setExcludes(settings.getFilteringExc());
            b.setForkJavac(local_forkjavac);

            b.setEnabled(false);

            if (preferences.getWorkingSetMode()) {
                boolean no_files_from_selection_were_found = true;

                List c_list = workingSet.getCompilationUnitFiles();
                for ( int i = 0; i < c_list.size(); i++)
                {
                    File file = (File)c_list.get(i);
                    appendFileToBuffer(local_includes, file, null);
                    no_files_from_selection_were_found = false;
                }

                List p_list = workingSet.getPackageFiles();
                for ( int i = 0; i < p_list.size(); i++)
                {
                    File file = (File)p_list.get(i);
                    appendFileToBuffer(local_includes, file, "/*.java");
                    no_files_from_selection_were_found = false;
                }

                List j_list = workingSet.getProjectFiles();
                for ( int i = 0; i < j_list.size(); i++)
                {
                    File file = (File)j_list.get(i);
                    appendFileToBuffer(local_includes, file, "/*.java");
                    appendFileToBuffer(local_includes, file, "/**/*.java");
                    no_files_from_selection_were_found = false;
                }

                // An empty selection excludes every Java file, so nothing is instrumented instead
                // of everything.
                if (no_files_from_selection_were_found) {
                    b.setExcludes("**/*.java,*.java");
                }
            }

            b.setIncludes(local_includes.toString());

            final Integer opt = settings.getBuildHeapSize();
            if (opt != null) b.setMaxMemory(opt.intValue());

            String compilerSourceMode = jproj.getOption(JavaCore.COMPILER_SOURCE, true);
            // Example: source level "1.5" gives jdk15 true and jdk14 false, yet setJdk14 receives
            // true. "1.4" sets only the 1.4 flag, and any other level sets neither.
            boolean jdk15 = JavaCore.VERSION_1_5.equals(compilerSourceMode);
            boolean jdk14 = JavaCore.VERSION_1_4.equals(compilerSourceMode);
			logger.info("compiler mode 1.4/1.5 is " + jdk14 + " " + jdk15);
            b.setJdk15(jdk15);
            b.setJdk14(jdk14 || jdk15);

            // The plugin's debug switch drives both debug info and forced recompilation.
            b.setDebugInfo(CloverPlugin.debug);
            b.setRecompile(CloverPlugin.debug);
            b.setJavacVerbose(false);

            b.setJavacDebug(true);

            // flag 1: interval flushing, flag 2: threaded flushing
            if (settings.isFlushIsInterval()) {
                if (settings.getFlushInterval() != null)
                    b.setFlags(1, settings.getFlushInterval().intValue());
            } else if (settings.isFlushIsThreaded()) {
                if (settings.getFlushInterval() != null)
                    b.setFlags(2, settings.getFlushInterval().intValue());
            }

            addRegexpFilters(settings, b);

            // Resolves paths through workspaceRoot, which was set above.
            addClasspathSourceRoots(jproj, b);

            b.runBuild();
        }

        catch (Exception e) {
            // Any failure while configuring or running is turned into a recorded error, so it
            // reaches the same reporting path as listener errors.
            buildlistener.onError("Problem with Clover builder", e);
        }

        if (buildlistener.hasErrors()) {
            // Before throwing, every buffered message is written to a new process console, which
            // is then marked terminated so it shows as finished.
            LaunchedProcess proc = ProcessFactory.launchProcess("Clover build");
            for (String s : (List<String>) buildlistener.getMessages()) {
                proc.getOutputMonitor().appendLine(s);
            }
            proc.markTerminated(0);

            buildlistener.throwIfErrored();
            return null;
        } else {
            return null;
        }

    }

    private void addRegexpFilters(ProjectSettings settings, CoverageBuild b) {
        // A fresh registry is built each time from the settings' rules, so contexts from earlier
        // builds do not carry over.
        ContextRegistry registry = new ContextRegistry(false);
        final List regexps = settings.getRegexpFilters();
        for (ContextRule rule : (List<ContextRule>) regexps) {
            try {
                // Changed rules are skipped; resetFilters clears this flag on a rebuild for rules
                // that validate.
                if (rule.isChanged()) {
                    continue;
                }

                // type 0: method context, type 1: simple context; index -1 means not yet assigned
                switch (rule.getType()) {
                    case 0:
                        // A rule that already has an index is re-registered at that same index; an
                        // unassigned rule is appended, and the index the registry gave it is
                        // stored back on the rule.
                        if (rule.getIndex() != -1) {
                            registry.addMethodContextAt(rule.getName(), rule.getRegexp(), rule.getIndex());
                        } else {
                            registry.addMethodContext(rule.getName(), rule.getRegexp());
                            rule.setIndex(registry.getIndexOf(rule.getName()));
                        }
                        break;
                    case 1:
                        if (rule.getIndex() != -1) {
                            registry.addSimpleContextAt(rule.getName(), rule.getRegexp(), rule.getIndex());
                        } else {
                            registry.addSimpleContext(rule.getName(), rule.getRegexp());
                            rule.setIndex(registry.getIndexOf(rule.getName()));
                        }
                        break;
                }
            } catch (CloverException e) {
                // A failing rule is logged and skipped, and the remaining rules are still
                // registered.
                CloverPlugin.logError("Error initialising regexp filters.", e);
            }
        }
        // Store the list again to reflect changes in index numbers
        settings.setRegexpFilters(regexps);

        b.setContextFilter(registry);
    }

    private void resetFilters(ProjectSettings settings) {
        // Runs only on full builds. Each index goes back to -1, and rules whose isValid returns
        // null lose their changed mark; rules returning non-null keep their current mark.
        final List regexps = settings.getRegexpFilters();
        for (ContextRule rule : (List<ContextRule>) regexps) {
            rule.setIndex(-1);
            if (rule.isValid() == null) {
                rule.setChanged(false);
            }
        }
        // Written back so the cleared indexes and flags persist in the project settings.
        settings.setRegexpFilters(regexps);
    }

    // if javac is already loadable from our classloader, use that;
    // otherwise look for tools.jar under the given JDK home.
    private ClassLoader findJavacClassLoader(File vmhome, EclipseBuildListener buildlistener) throws MalformedURLException {
        // If either javac entry class loads through this class's own loader, that loader is used
        // and vmhome is not searched.
        boolean jdk15_exists = false;
        try {
            Class.forName("com.sun.tools.javac.Main");
            jdk15_exists = true;
        }
        catch (Exception ee) {
            try {
                Class.forName("sun.tools.javac.Main");
                jdk15_exists = true;
            } catch (Exception e) {
            }
        }
        if (jdk15_exists) return this.getClass().getClassLoader();

        // JavacLocator's static JDK home is set before tools.jar is searched for.
        JavacLocator.jdkHome = vmhome.getAbsolutePath();
        File tjar = findToolsJar(vmhome);
        if (tjar == null) {
            buildlistener.onError("Could not find tools.jar (or javac). You need to have a JDK set up as the JRE, or specify a JDK_HOME override in the Clover section of your Project Properties.", null);
            return null;
        } else {
            final URL url = tjar.toURL();
            // The new loader delegates to the plugin's loader as its parent and adds tools.jar for
            // classes the parent cannot find.
            URLClassLoader result = new URLClassLoader(new URL[]{url}, this.getClass().getClassLoader());
            return result;
        }
    }

    private void appendFileToBuffer(StringBuffer local_includes, File file, String filepattern) {
        // Example: file /src/a/B.java with a null pattern becomes src/a/B.java on a system whose
        // separator is /. A comma is placed first only when the buffer already holds something.
        String fp = file.getAbsolutePath();
        if (filepattern != null) fp = fp + filepattern;
        fp = FileUtil.normalizeSeparators(fp);
        if (fp.startsWith(File.separator))
            fp = fp.substring(File.separator.length());
        if (local_includes.length() > 0) local_includes.append(",");
        local_includes.append(fp);
    }

    private File findToolsJar(File vmHome) {
        final String toolsJar = "tools.jar";
        // Tries <home>/lib/tools.jar first, then <home>/../lib/tools.jar, which covers a JRE
        // directory nested inside a JDK, such as jdk/jre resolving to jdk/lib/tools.jar.
        File tjar = findJarIn(vmHome, "lib", toolsJar);
        if (tjar == null) tjar = findJarIn(vmHome, "../lib", toolsJar);
        return tjar;
    }

    /**
     * Returns null when either the child directory or the jar inside it is missing.
     */
    private File findJarIn(File tjar, String childdir, String jarname) {
        tjar = new File(tjar, childdir);
        if (tjar.isDirectory()) {
            tjar = new File(tjar, jarname);
            if (tjar.exists()) {
                return tjar;
            }
        }
        return null;
    }


    // on a rebuild, ask whether to delete old coverage data unless the prompt is turned off

    private boolean confirmDeleteCoverage() {
        // With prompting turned off, the stored delete preference alone decides.
        if (!preferences.getPromptOnBuild()) {
            return preferences.getDeleteOnBuild();
        }
        CheckboxMessageDialog.Result result = new CheckboxMessageDialog.Result();
        // syncExec runs the dialog on the UI thread and blocks the build thread until it closes,
        // so result is filled before it is read.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                CheckboxMessageDialog.openWithCheckbox(null,
                        "Delete existing Clover coverage data?",
                        "You are doing a rebuild, do you want delete the old coverage data?",
                        preferences.getDeleteOnBuild(),
                        "Display this prompt again?",
                        true,
                        result);

            }
        });

        // Unticking "Display this prompt again?" turns prompting off and saves preferences, so
        // later rebuilds take the early return above.
        if (!result.isChecked()) {
            preferences.setPromptOnBuild(false);
            plugin.savePluginPreferences();
        }
        return result.isConfirmed();
    }

    /*
    * Given an IJavaProject, add project and source paths to the CoverageBuild.
    */
    private void addClasspathSourceRoots(IJavaProject jproj, CoverageBuild b) throws Exception {
        // Only source entries are handled here. Each contributes its canonical source directory,
        // its own output location or else the project default, and any exclusion patterns as
        // strings.
        List classpathlist = new ArrayList();
        List sourcepathlist = new ArrayList();
        final File cloverdir = CloverPlugin.getProjectData(jproj.getProject()).getCloverDirectory();

        IClasspathEntry[] entries = jproj.getResolvedClasspath(true);
        for (int i = 0; i < entries.length; i++) {
            IClasspathEntry cpe = entries[i];
            IPath cpeoutpath;
            IPath cpepath = resolveEntryPath(cpe.getPath());

            if (cpe.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                File srcpath = cpepath.toFile().getCanonicalFile();
                cpeoutpath = cpe.getOutputLocation();
                if (cpeoutpath == null) cpeoutpath = jproj.getOutputLocation();
                File srcoutput = resolveEntryPath(cpeoutpath).toFile().getCanonicalFile();
                // The output directory goes on the classpath before the coverage directory check,
                // so even a skipped root's output is still on the classpath.
                classpathlist.add(srcoutput.getPath());

                CoverageBuild.SourceRootInfo sinfo;
                IPath[] ipatterns = cpe.getExclusionPatterns();
                if (ipatterns != null && ipatterns.length > 0) {
                    String[] patterns = new String[ipatterns.length];
                    for (int j = 0; j < ipatterns.length; j++) {
                        patterns[j] = ipatterns[j].toString();
                    }
                    sinfo = new CoverageBuild.SourceRootInfo(srcpath, srcoutput, patterns);
                } else {
                    sinfo = new CoverageBuild.SourceRootInfo(srcpath, srcoutput);
                }
                // Source roots equal to or inside this project's coverage directory are never
                // added as source roots.
                if (FileUtil.isAncestor(cloverdir, sinfo.getSrc()) || cloverdir.equals(sinfo.getSrc())) continue;
                sourcepathlist.add(sinfo);
            }
        }

        // Appends libraries and referenced projects' outputs; this project's own source entries
        // are skipped there because the call passes isInitialProject as true.
        collectClasspath(jproj, classpathlist);
        logger.info("classpath list is : " + classpathlist);

        StringBuffer cpbuffer = new StringBuffer();
        // Example: entries a and b join as a:b where the path separator is ":".
        String pathsep = System.getProperty("path.separator");
        String sep = "";
        for (String e : (List<String>) classpathlist) {
            cpbuffer.append(sep);
            cpbuffer.append(e);
            sep = pathsep;
        }
        String cp = cpbuffer.toString();
        logger.info("build classpath now: " + cp);
        CoverageBuild.SourceRootInfo[] sourcearr = (CoverageBuild.SourceRootInfo[]) sourcepathlist.toArray(new CoverageBuild.SourceRootInfo[sourcepathlist.size()]);
        b.setSourceRoots(sourcearr, null, cp);
    }

    private void collectClasspath(IJavaProject jproj, List classpathlist) throws CoreException {
        // Cleared so each build walks the classpath fresh, with no entries left over from a
        // previous build.
        visitedEntries.clear();

        IClasspathEntry[] entries = jproj.getResolvedClasspath(true);
        for (int i = 0; i < entries.length; i++) {
            addClasspathEntry(entries[i], jproj, classpathlist, true);
        }

    }

    private void addClasspathEntry(IClasspathEntry cpe, IJavaProject project, List classpathlist, boolean isInitialProject) throws JavaModelException {
        logger.info("addtoclasspath: adding " + cpe + " isInitialProject=" + isInitialProject);
        // Duplicates are detected with IClasspathEntry equality, so an entry shared by several
        // projects is handled once.
        if (visitedEntries.contains(cpe)) {
            logger.info(" skipping");
            return;
        }
        visitedEntries.add(cpe);

        if (cpe.getEntryKind() == IClasspathEntry.CPE_LIBRARY) {
            // A library is added when it belongs to the built project or is exported by a
            // referenced one. A non-exported library is removed from the visited set again, so a
            // later encounter through the built project or an exporting project can still add it.
            if (cpe.isExported() || isInitialProject) {
                final IPath resolvedPath = resolveEntryPath(cpe.getPath());
                final String srclocn = resolvedPath.toFile().getAbsolutePath();
                classpathlist.add(srclocn);
                logger.info(" added to classpath: " + srclocn);
            } else {
                visitedEntries.remove(cpe);
            }
        } else if (cpe.getEntryKind() == IClasspathEntry.CPE_SOURCE && !isInitialProject) {
                IPath path2 = cpe.getOutputLocation();
                if (path2 == null) path2 = project.getOutputLocation();
                final String locn2 = resolveEntryPath(path2).toFile().getAbsolutePath();
                if (!classpathlist.contains(locn2)) {
                    classpathlist.add(locn2);
                    logger.info(" added to classpath: " + locn2);
                }
        }

        else if (cpe.getEntryKind() == IClasspathEntry.CPE_PROJECT) {
            Object rsrc = JavaModel.getTarget(workspaceRoot, cpe.getPath(), true);

            // Targets that are not projects, or lack the Java nature, contribute nothing.
            if (rsrc == null || !(rsrc instanceof IProject))
                return;

            IProject jproj = (IProject) rsrc;
            if (!JavaProject.hasJavaNature(jproj))
                return;

            IJavaProject descendent = JavaCore.create(jproj);
            IClasspathEntry[] childEntries = descendent.getResolvedClasspath(true);

            for (int i = 0; i < childEntries.length; i++) {
                // Recursion passes false, so everything below the first project level goes through
                // the export rule.
                addClasspathEntry(childEntries[i], descendent, classpathlist, false);
            }
            return;
        }
    }

    private IPath resolveEntryPath(IPath path) {
        // see if it is a local absolute file
        if (path.toFile().exists()) return path;

        // see if it is a workspace-relative path
        final IResource member = workspaceRoot.findMember(path);
        if (member != null) {
            return member.getLocation();
        }

        // claim it is a path relative to this project
        IPath projectRelative = path.removeFirstSegments(1);
        return getProject().getLocation().append(projectRelative);
    }

    /**
     * Splits build feedback in two: messages is a bounded text log shown in the console, and
     * status collects error entries used for hasErrors and the thrown CoreException.
     */
    private static class EclipseBuildListener implements BuildListener {
        private final StatusCollector status = new StatusCollector();
        private final List messages = new LinkedList();
        private final IProgressMonitor progressMonitor;

        public EclipseBuildListener(IProgressMonitor progr) {
            this.progressMonitor = progr;
            // The progress label is set at construction, before the build reports anything.
            progressMonitor.subTask("Clovering");
        }

        public void buildStarted(BuildMessageEvent event) {
            logger.verbose("Build started: " + event.getMessage(), event.getCause());
            handleEvent(event);
        }

        public void messageReceived(BuildMessageEvent event) {
            logger.verbose("build message: " + event.getMessage(), event.getCause());
            handleEvent(event);
        }

        public void outputReceived(String arg) {
            // Raw build output only updates the progress label and is not buffered.
            progressMonitor.subTask(arg);
        }

        public void buildFinished(BuildMessageEvent event) {
            logger.verbose("Build done: " + event.getMessage(), event.getCause());
            handleEvent(event);
        }

        private void reportEvent(BuildMessageEvent e) {
            // Events at levels 0 to 2 go to the log, their cause text included; other levels are
            // logged only through the verbose logger.
            switch (e.getLevel()) {
                case 0:
                case 1:
                case 2: {
                    if (e.getMessage() != null)
                        addMessage(e.getMessage(), false);
                    if (e.getCause() != null)
                        addMessage(e.getCause().getMessage(), true);
                }
            }
        }

        private void addMessage(String msg, boolean ignoreLimits) {
            final int MAX_MESSAGE_LINES = 1000;
            // Cause texts always bypass the limit. Other messages are kept while the list holds
            // fewer than 1000 entries; at exactly 1000 a marker line is added instead, and past
            // that they are dropped. For example, size 1000 adds the marker and size 1001 adds
            // nothing.
            if (ignoreLimits) {
                messages.add(msg);
            } else {
                if (messages.size() == MAX_MESSAGE_LINES) {
                    messages.add("TOO MANY LINES. The rest may not have been buffered");
                } else if (messages.size() < MAX_MESSAGE_LINES) {
                    messages.add(msg);
                }
            }
        }

        public void throwIfErrored() throws CoreException {
            if (hasErrors()) {
                throw status.toCoreException();
            }
        }

        public boolean hasErrors() {
            return status.hasErrors();
        }

        private void handleEvent(BuildMessageEvent e) {
            reportEvent(e);
            // A level-0 event, or any event carrying a cause, is recorded as an error, which later
            // makes hasErrors true.
            if (e.getLevel() == 0) {
                recordError(IStatus.ERROR, e.getMessage(), e.getCause());
            } else if (e.getCause() != null) {
                recordError(IStatus.ERROR, e.getMessage(), e.getCause());
            }
        }

        public void onError(String s, Throwable e) {
            recordError(IStatus.ERROR, s, e);
        }

        private void recordError(int severity, String s, Throwable cause) {
            // A null text is replaced by a default for the status entry only and is not added to
            // the message log.
            if (s == null) {
                s = "Clover build error.";
            } else {
                addMessage(s, false);
            }

            if (cause != null) {
                addMessage(cause.getMessage(), true);
            }

            status.addEntry(severity, s, cause);
        }

        public List getMessages() {
            // Returns the live list, which performBuild reads after the build to fill the console.
            return messages;
        }
    }


}
