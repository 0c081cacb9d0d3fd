/*
 * Plugin singleton that sets up Clover inside the Eclipse workbench. The constructor stores the
 * instance for getDefault. startup installs the logger and a license loader that reads
 * clover.license from the install directory, then validates the license. After that it points the
 * CLOVER_RUNTIME classpath variable at the bundled jar and compares the running Eclipse major
 * version with the eclipse21 flag passed by the subclass. A license failure is held in static
 * fields; it stops refresh scheduling and can be shown again through showPendingError. projectData
 * maps each project to a lazily created CloverProject. Every lookup re-reads the saved
 * auto-refresh preferences and reschedules the shared daemon Timer only when the schedule changed.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.License;
import com.evbevex.clover.Logger;
import com.evbevex.clover.util.format.TextFormat;
import com.evbevex.license.LicenseReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILibrary;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public abstract class CloverPlugin extends AbstractUIPlugin {
    /** problem marker id */
    public static final String PROBLEM_MARKER_ID = "com.evbevex.clover.eclipse.coveragemarker.prob";

    /** gutter marker id */
    public static final String GUTTER_MARKER_ID = "com.evbevex.clover.eclipse.coveragemarker.gutter";

    /** classpath variable pointing at the clover runtime jar */
    public static final String RUNTIME_VARIABLE = "CLOVER_RUNTIME";

    /** plugin ID */
    public static final String PLUGIN_ID = "com.evbevex.clover.eclipse";

    /**
     * Shared by all instances; created lazily as a daemon timer by scheduleRefresh and cancelled
     * in shutdown.
     */
    private static Timer refreshTimer;
    /**
     * Set to true only by setLicenseError and never cleared; isLicenseValid returns its negation.
     */
    private static boolean licenseError = false;
    private static String licenseErrorTitle;
    private static String licenseErrorMessage;

    /** projects monitored by this plugin */
    private final Map /*<IProject,CloverProject>*/ projectData = new HashMap();

    /**
     * Set by the constructor, so getDefault returns null until a plugin has been constructed, and
     * every static helper that calls getDefault depends on this.
     */
    private static CloverPlugin instance;
    final private EditorTrackerState editorTracker = new EditorTrackerState();
    /**
     * The currently scheduled refresh, or null when none is scheduled; it is read and replaced
     * only inside the synchronized scheduleRefresh and cancelRefresh.
     */
    private ProjectRefreshTask refreshTask;
    /**
     * True when constructed by CloverPlugin2 and false when constructed by CloverPlugin3; used for
     * the version warning and the license log line.
     */
    private final boolean eclipse21;
    /**
     * True only when the log level preference is exactly "debug".
     */
    public static boolean debugEnabled = false;
    /**
     * Created on first use by getWorkingSets under the plugin lock.
     */
    private CloverWorkingSet workingSets;


    /**
     * Records this object as the singleton before anything else can call getDefault.
     */
    public CloverPlugin(IPluginDescriptor oDescriptor, boolean eclipse21) {
        super(oDescriptor);
        instance = this;
        this.eclipse21 = eclipse21;
    }

    public boolean isEclipse21() {
        return eclipse21;
    }

    /**
     * The order matters. The logger must be installed before CloverStartup logs anything, and the
     * license loader must be registered before initializeOrFail, which is what triggers loading.
     */
    public void startup() throws CoreException {
        super.startup(); 
        EclipseLogger logger = new EclipseLogger(getLog());
        Logger.setInstance(logger);
        configureLogging();
        CloverStartup.setLicenseLoader(new CloverStartup.LicenseLoader() {
            public License loadLicense(Logger logger) {
                logger.info("loading version 1.2.12 (build-667) (intended for "+(isEclipse21()?"eclipse2.1.x":"eclipse3.0+")+")");             
                try {
                    // The license file is looked up relative to the plugin install URL, so it must
                    // sit directly in the plugin directory.
                    URL url = new URL(getDescriptor().getInstallURL(), "clover.license");
                    logger.info("loading from: " + url);
                    InputStream s = url.openStream();
                    // The finally block closes the stream even when the license cannot be parsed.
                    try {
                        return new License(LicenseReader.read(s));
                    } finally {
                        s.close();
                    }
                } catch (IOException e) {
                    logger.error("Invalid license: "+e.getMessage());
                    return null;
                }
            }
        });
        CloverStartup.initializeOrFail(logger, false);
        // Three exclusive outcomes. An invalid license records a blocking error. A warning only
        // shows a dialog and leaves the license valid. Otherwise a failed isFeatureLicensed(1L)
        // check also records a blocking error.
        if (com.evbevex.clover.CloverOptions.licenseInvalid) {
            setLicenseError("Invalid Clover License", TextFormat.format(com.evbevex.clover.CloverOptions.licenseStatusMessage)+"\n"+TextFormat.format(com.evbevex.clover.CloverOptions.licenseDetailMessage)+"\n"+TextFormat.format(com.evbevex.clover.CloverOptions.licenseInfoMessage));
        } else if (com.evbevex.clover.CloverOptions.licenseWarning) {
            showErrorDialog("Clover License Warning", TextFormat.format(com.evbevex.clover.CloverOptions.licenseStatusMessage)+"\n"+TextFormat.format(com.evbevex.clover.CloverOptions.licenseDetailMessage)+"\n"+TextFormat.format(com.evbevex.clover.CloverOptions.licenseInfoMessage));
        } else if (!CloverStartup.isFeatureLicensed(1L)) {
            setLicenseError("Invalid Clover License", "Sorry, you are not licensed to use the "+"Clover Plugin. "+
                             TextFormat.format(com.evbevex.clover.CloverOptions.licenseInfoMessage));
        }
        // The runtime variable and the version check run whatever the license outcome was.
        setRuntimeVariable(logger);
        checkEclipseVersion();
    }

    /**
     * Reads the major version of org.eclipse.core.runtime. For example, 2.1.3 gives 2 and counts
     * as 2.x, while 3.0.1 gives 3 and counts as 3.0+. A warning is shown when that disagrees with
     * eclipse21. If the runtime descriptor is missing, it returns silently.
     */
    private void checkEclipseVersion() {
        IPluginDescriptor runtime = Platform.getPluginRegistry().getPluginDescriptor("org.eclipse.core.runtime");
        if (runtime == null) {
            return;
        }
        boolean is20 = runtime.getVersionIdentifier().getMajorComponent() == 2;
        if (is20) {
            if (!isEclipse21()) {
                showErrorDialog("Clover Version Warning", "NOTE: the Clover Plugin you have installed is intended for Eclipse 3.0+, but you are running 2.1.x. Please download and install the correct Clover Plugin.");
            }
        } else {
            if (isEclipse21()) {
                showErrorDialog("Clover Version Warning", "NOTE: the Clover Plugin you have installed is intended for Eclipse 2.1.x, but you are running 3.0+. Please download and install the correct Clover Plugin.");
            }
        }
    }

    /**
     * Finds the first runtime library whose path ends with clover-eclipse.jar and sets
     * CLOVER_RUNTIME to the plugin directory plus that path. For example, /opt/eclipse/plugins/p/
     * with lib/clover-eclipse.jar gives /opt/eclipse/plugins/p/lib/clover-eclipse.jar. It logs an
     * error and leaves the variable unset when the directory is null or no jar matches.
     */
    private void setRuntimeVariable(EclipseLogger logger) throws CoreException {
        IPath pluginDir = getPluginDirectory();
        if (pluginDir == null) {
            logger.error("Problem setting " + RUNTIME_VARIABLE + ", homedir was null");
            return;
        }

        ILibrary[] libs = getDescriptor().getRuntimeLibraries();
        for (int i = 0; i < libs.length; i++) {
            ILibrary lib = libs[i];
            if (lib.getPath().toString().endsWith("clover-eclipse.jar")) {
                // A null progress monitor is passed to JavaCore; the return stops the search at
                // the first match.
                JavaCore.setClasspathVariable(RUNTIME_VARIABLE, pluginDir.append(lib.getPath()), null);
                return;
            }
        }

        logger.error("Problem setting " + RUNTIME_VARIABLE + ", could not find clover-eclipse.jar");
    }

    /**
     * Called by the platform to register default preference values through BuildPreferences.
     */
    protected void initializeDefaultPluginPreferences() {
        BuildPreferences m_oBuildPreferences = new BuildPreferences(getPreferenceStore());
        m_oBuildPreferences.setDefaults();
    }

    /** Starts editor tracking. Has no effect if already started, i.e. can be called multiple times. */
    public void startTracking() {
        // Any exception from hooking the workbench is logged. Because addListeners sets its flag
        // before hooking, later calls do not retry.
        try {
            editorTracker.addListeners(getWorkbench());
        } catch (Exception e) {
            logError("could not start editor tracking, disabled in this instance", e);
        }
    }

    public void shutdown() throws CoreException {
        super.shutdown();

        // The timer is static, so cancelling it stops refreshes for every instance; it stays null
        // if no refresh was ever scheduled.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }

        if (editorTracker != null) {
            editorTracker.onStart();
        }
    }

    /**
     * Applies saved preferences after the preference page stores them. The refresh schedule is
     * rebuilt from the saved values, then logging is reconfigured.
     */
    public void reloadPreferences() {
        BuildPreferences props = new BuildPreferences(getPreferenceStore());
        scheduleRefresh(props.isAutoRefreshSaved(), props.getFrequencySaved());

        configureLogging();
    }

    private void configureLogging() {
        String logLevel = new BuildPreferences(getPreferenceStore()).getLogLevel();
        // Any other value, including an empty string, turns debug off.
        debugEnabled =  ("debug".equals(logLevel));
        // clover logging
        Logger.setDebugDisabled(!debugEnabled);
        Logger.setSilent(!debugEnabled);
        // Writes the resulting flag to the Eclipse log at INFO level.
        logErrorWithLevel(IStatus.INFO, "log level debug="+debugEnabled,null);
    }


    /**
     * Records the failure in the static fields and shows it at once. The message ends with the
     * plugin install URL, resolved to a platform URL when possible; if resolving throws, the
     * unresolved URL is used.
     */
    private void setLicenseError(String title, String message) {
        licenseError = true;
        licenseErrorTitle = title;
        URL url = getDescriptor().getInstallURL();
        try {
            url = Platform.resolve(url);
        } catch (IOException e) {
            // ignore
        }
        licenseErrorMessage = message + "\n" + "A valid license file needs to be copied to the plugin directory:\n" + url;
        showPendingError();
    }

    public static boolean isLicenseValid() {
        return !licenseError;
    }

    /**
     * Does nothing while the license is valid; otherwise it shows the stored title and message
     * again.
     */
    public static void showPendingError() {
        if (!isLicenseValid()) {
            showErrorDialog(licenseErrorTitle, licenseErrorMessage);
        }
    }

    /**
     * asyncExec queues the dialog on the display thread and returns immediately, so this can be
     * called from startup or from any thread; the dialog has no parent shell.
     */
    private static void showErrorDialog(final String title, final String message) {
        Display.getDefault ().asyncExec (new Runnable () {
            public void run () {
                MessageDialog.openInformation(null, title, message);
            }});
    }

    /**
     * Synchronized on the plugin so two threads cannot each create a working set wrapper.
     */
    public synchronized CloverWorkingSet getWorkingSets() {
        if (workingSets == null) {
            workingSets = new CloverWorkingSet(getWorkbench().getWorkingSetManager());
        }
        return workingSets;
    }

    /**
     * Flips the auto-refresh preference, saves the plugin preferences, and then fires a change on
     * every monitored project so their views update.
     */
    public void toggleAutoRefresh() {
        BuildPreferences props = new BuildPreferences(getDefault().getPreferenceStore());

        props.setAutoRefresh(!props.isAutoRefresh());
        this.savePluginPreferences();
        // refresh all projects
        for (Iterator iterator = getProjectCoverages().iterator(); iterator.hasNext();) {
            CloverProject project = (CloverProject) iterator.next();
            project.fireChanged();
        }
    }

    public boolean isAutoRefresh() {
        return new BuildPreferences(getDefault().getPreferenceStore()).isAutoRefresh();
    }

    /**
     * Returns all projects currently monitored by this plugin
     *
     * @return list of projects
     */
    public Collection getProjectCoverages() {
        // Returns a copy taken under the map lock, so callers can iterate it while other threads
        // add projects.
        synchronized (projectData) {
            return new ArrayList(projectData.values());
        }
    }

    protected void initializeImageRegistry(ImageRegistry registry) {
        putImage(registry, "compile", "icons/clovercompile_sml.gif");
        putImage(registry, "show", "icons/cloverview_sml.gif");
        putImage(registry, "package_obj", "icons/package_obj.gif");
        putImage(registry, "scrub", "icons/scrubdata.gif");
        putImage(registry, "cloverproject_ovr", "icons/cloverproject_ovr.gif");
        putImage(registry, "logo", "icons/logo.gif");
    }

    /**
     * Image paths resolve against the install URL; a malformed URL is logged and that key is
     * simply left out of the registry.
     */
    private void putImage(ImageRegistry registry, String key, String path) {
        try {
            registry.put(key,
                         ImageDescriptor.createFromURL(new URL(getDescriptor().getInstallURL(), path)));
        } catch (MalformedURLException e) {
            logError("Could not find image", e);
        }
    }

    /**
     * Returns a filesystem path only for file URLs. For example, file:/opt/eclipse/plugins/p/
     * becomes /opt/eclipse/plugins/p/ after dropping the five characters of "file:". Any other
     * protocol gives null, and a resolve failure becomes a CoreException.
     */
    private IPath getPluginDirectory() throws CoreException {
        try {
            URL root = Platform.resolve(getDescriptor().getInstallURL());
            String protocol = "file";
            if (!root.getProtocol().equalsIgnoreCase(protocol)) {
                return null;
            }
            return new Path(root.toExternalForm().substring(protocol.length() + 1));
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, getPluginId(), 0, "Could not determine plugin directory", e));
        }
    }

    /** Returns the plugin id of this plugin.
     */
    public String getPluginId() {
        return getDescriptor().getUniqueIdentifier();
    }

    public static CloverPlugin getDefault() {
        return instance;
    }

    public static IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }


    /**
     * Returns the data of the given project, creating it on first use.
     *
     * @param project the project
     * @return the project's data
     */
    public static CloverProject getProjectData(IProject project) {
        // The project entry is created under the map lock. The refresh check runs on every call,
        // even for existing projects, and it takes the plugin lock inside scheduleRefresh while
        // the map lock is still held.
        Map map = getDefault().projectData;
        synchronized (map) {
            CloverProject data = (CloverProject) map.get(project);
            if (data == null) {
                data = new CloverProject(project);
                map.put(project, data);
            }
            getDefault().restartRefreshTimer();
            return data;
        }
    }

    /** Restarts the refresh timer if the schedule changed; called every time a project is touched. */
    private void restartRefreshTimer() {
        // Uses the saved values, so unsaved edits on the preference page do not change the
        // schedule.
        BuildPreferences props = new BuildPreferences(getPreferenceStore());
        scheduleRefresh(props.isAutoRefreshSaved(), props.getFrequencySaved());
    }

    /**
     * Does nothing while the license is invalid, and in that case does not even create the timer.
     * An existing task is kept when auto-refresh is on and its period matches. For example, a 10 s
     * task stays when the saved frequency is 10, but is replaced when it is 20. When auto-refresh
     * is off, the task is only cancelled.
     */
    private synchronized void scheduleRefresh(boolean isAutoRefresh, long delayInSecs) {
        if (!isLicenseValid()) {
            return;
        }

        if (refreshTimer == null) {
            // true makes the timer thread a daemon, so it never keeps the JVM alive.
            refreshTimer = new Timer(true);
        }

        if (refreshTask != null) {
            if (!isAutoRefresh) {
                cancelRefresh();
            } else if (delayInSecs != refreshTask.getPeriod()) {
                cancelRefresh();
            } else {
                // nothing has changed. dont restart timer
                return;
            }
        }


        if (isAutoRefresh) {
            // The first run waits 5000 ms. Later runs repeat every delayInSecs times 1000 ms, for
            // example 10 s gives 10000 ms. A zero frequency would make Timer.schedule throw
            // IllegalArgumentException; the preference page only offers 5, 10 or 20.
            long delay = 5000; // wait 5s to start
            long period = delayInSecs * 1000;
            refreshTask = new ProjectRefreshTask(delayInSecs);
            refreshTimer.schedule(refreshTask, delay, period);
        }

    }

    /**
     * Cancels only the task; the timer is kept so a new task can be scheduled on it.
     */
    private synchronized void cancelRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /** log a status to the plugin log */
    public static void logStatus(IStatus x) {
        // Needs getDefault to be non-null, so logging before construction fails.
        CloverPlugin.getDefault().getLog().log(x);
    }

    /** log an error */
    public static void logError(String s, Throwable e) {
        logErrorWithLevel(IStatus.ERROR, s, e);
    }

    /** log a message
     * @param level ERROR, INFO, etc
     */
    public static void logErrorWithLevel(int level,String s, Throwable e) {
        // Every message is wrapped as a Status with PLUGIN_ID and code 0.
        logStatus(new Status(level, PLUGIN_ID, 0, s, e));
    }

   public static void disableRefresh() {
        ProjectRefreshTask.disabled = false;
    }

    public static void enableRefresh() {
        ProjectRefreshTask.disabled = true;
    }

    /** run an operation reusing or creating a monitor
     * @see WorkspaceModifyOperation */
    public static void runOperation(boolean fork, boolean canBeCancelled,final WorkspaceModifyOperation runnable) {
        // The active workbench window serves as the runnable context and supplies the progress UI.
        // Without an active window, a parentless ProgressMonitorDialog is used instead.
        Object context = getDefault().getWorkbench().getActiveWorkbenchWindow();
        if (context == null) {
            logErrorWithLevel(IStatus.INFO,"NOTE: could not get active workbench window, creating modless dialog",null);
            context = new ProgressMonitorDialog(null);
        }
        try {
            ((IRunnableContext) context).run(fork, canBeCancelled, runnable);
        } catch (Exception e) {
            // Any failure, including an interrupted or failing operation, is logged rather than
            // passed to the caller.
            logError("problem running updater", e);
        }

    }
}
