/*
 * Runs the plugin as a singleton that, at startup, installs an Eclipse-backed logger, loads a
 * license from a file in the install directory, shows a dialog when the license checks fail, and
 * publishes the single runtime library as a Java class path variable. It keeps one CloverProject
 * per IProject in a map guarded by its own lock. getProjectData creates these entries lazily and
 * reschedules a shared daemon timer that runs RefreshTask at the frequency set in the preferences.
 * reloadPreferences reapplies the refresh schedule and the debug log level after the preference
 * page saves. License error state is kept in static fields so static callers can check it or show
 * it again.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.Logger;
import com.evbevex.clover.CloverStartup;
import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.License;
import com.evbevex.clover.util.format.RawTextExtractor;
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

/**
 * Clover's Eclipse Plugin
 *
 */
public class CloverPlugin extends AbstractUIPlugin {
    public static final String COVERAGE_MARKER_ID = "com.evbevex.clover.eclipse.coveragemarker";
    /**
     * Name of the class path variable that startup points at the plugin's runtime library.
     */
    public static final String runtimeVariable = "CLOVER_RUNTIME";
    public static final String pluginId = "com.evbevex.clover.eclipse";
    /**
     * Shared by every instance; created lazily as a daemon timer in scheduleRefresh and cancelled
     * in shutdown.
     */
    private static Timer refreshTimer;
    /**
     * Set by showLicenseError; nothing in this class clears it, so once set, isLicenseValid stays
     * false and scheduleRefresh does nothing.
     */
    private static boolean licenseInvalid = false;
    private static String licenseErrorTitle;
    private static String licenseErrorMessage;

    /** CloverProject instances keyed by IProject, one per project */
    private final Map projects = new HashMap();

    /** singleton instance of this plugin */
    private static CloverPlugin instance;

    /**
     * Registered with the workbench only when startEditorTracking is called, but stopped
     * unconditionally in shutdown.
     */
    private final EditorMarkerManager editorTracker = new EditorMarkerManager();

    /**
     * The task currently on the timer, or null when auto refresh is off; read and replaced only
     * inside the synchronized scheduleRefresh and cancelRefresh.
     */
    private RefreshTask refreshTask;
    /**
     * Set by configureLogging from the debug preference.
     */
    public static boolean debug = false;
    private CloverWorkingSet workingSets;

    public CloverPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        // The static helpers below all reach the plugin through this field, so they need the
        // constructor to have run first.
        instance = this;
    }

    /**
     * For the Eclipse 2.1 and 3 entry classes CloverPlugin2 and CloverPlugin3. This plug-in
     * behaves the same on both, so the flag is not used.
     */
    public CloverPlugin(IPluginDescriptor descriptor, boolean eclipse21) {
        this(descriptor);
    }

    public void startup() throws CoreException {
        super.startup();

        // The logger is installed before configureLogging, which writes its first message through
        // the plugin log.
        final EclipseLogger logger = new EclipseLogger(getLog());
        Logger.setInstance(logger);
        configureLogging();
        // The loader must be registered before initializeOrFail below, which is given only the
        // logger.
        CloverStartup.setLicenseLoader(new CloverStartup.LicenseLoader() {
            public License loadLicense(Logger log) {
                log.info("loading version 1.2.1 (build-593)");
                try {
                    // The license file is resolved relative to the plugin install URL.
                    final URL url = new URL(getDescriptor().getInstallURL(), "clover.license");
                    log.info("loading from: " + url);
                    final InputStream is = url.openStream();
                    try {
                        return new License(LicenseReader.read(is));
                    } finally {
                        // The stream is closed even when reading or parsing throws.
                        is.close();
                    }
                } catch (IOException e) {
                    // Only IOException is caught; it is logged and reported as a null license,
                    // while other exceptions propagate out of the loader.
                    log.error("Invalid license: " + e.getMessage());
                    return null;
                }
            }
        });
        CloverStartup.initializeOrFail(logger, false);
        // Three cases: the initialized flag records a license error, which also blocks refreshing;
        // debugEnabled only shows a warning dialog and leaves the license marked valid; otherwise
        // a failed feature check records an error with its own text.
        if (CoverageOptions.initialized) {
            showLicenseError("Invalid Clover License", RawTextExtractor.extractText(CoverageOptions.filter)
                + "\n"
                + RawTextExtractor.extractText(CoverageOptions.name)
                + "\n"
                + RawTextExtractor.extractText(CoverageOptions.key));
        } else if (CoverageOptions.debugEnabled) {
            showMessage("Clover License Warning", RawTextExtractor.extractText(CoverageOptions.filter)
                + "\n"
                + RawTextExtractor.extractText(CoverageOptions.name)
                + "\n"
                + RawTextExtractor.extractText(CoverageOptions.key));
        } else if (!CloverStartup.isFeatureLicensed(1L)) {
            showLicenseError("Invalid Clover License",
                "Sorry, you are not licensed to use the Clover Plugin. "
                    + RawTextExtractor.extractText(CoverageOptions.key));
        }

        /** acquire the runtime library and create a Java class path variable */
        final IPluginDescriptor descriptor = getDescriptor();
        final ILibrary[] libraries = descriptor.getRuntimeLibraries();
        final IPath root = getPluginDirectory();
        // The variable is set only when there is exactly one runtime library and the install
        // location resolves to a file URL, because getPluginDirectory returns null for anything
        // else.
        if (libraries.length == 1 && root != null) {
            // install a Java class path var so other apps can reference it
            JavaCore.setClasspathVariable(
                runtimeVariable,
                root.append(libraries[0].getPath()),
                null);
        }
    }

    protected void initializeDefaultPluginPreferences() {
        // Uses the same CloverPreferences.initDefaults call as the preference page's Restore
        // Defaults.
        final CloverPreferences prefs = new CloverPreferences(getPreferenceStore());
        prefs.initDefaults();
    }

    public void startEditorTracking() {
        try {
            // A failure is logged and the plugin carries on without editor tracking.
            editorTracker.register(getWorkbench());
        } catch (Exception e) {
            CloverPlugin.logError("could not start editor tracking, disabled in this instance", e);
        }
    }

    public void shutdown() throws CoreException {
        super.shutdown();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (editorTracker != null) {
            editorTracker.stopTracking();
        }
    }

    public void reloadPreferences() {
        final CloverPreferences prefs = new CloverPreferences(getPreferenceStore());
        // Called by the preference page after a successful OK, so a new frequency or a changed
        // auto-refresh flag takes effect at once.
        scheduleRefresh(prefs.getAutoRefresh(), prefs.getAutoRefreshFreq());
        configureLogging();
    }

    private void configureLogging() {
        // Debug is on only when the stored string is exactly "debug"; calling equals on the
        // literal also makes a null preference count as off.
        debug = "debug".equals(new CloverPreferences(getPreferenceStore()).getDebug());
        Logger.setDebugMode(debug);
        Logger.setVerboseMode(debug);
        logMessage(Status.INFO, "log level debug=" + debug, null);
    }

    /**
     * Records a license error and shows it to the user.
     */
    private void showLicenseError(String title, String message) {
        // The flag is set before showPendingLicenseError runs, so its validity check fails and the
        // dialog is shown.
        licenseInvalid = true;
        licenseErrorTitle = title;
        URL url = getDescriptor().getInstallURL();
        try {
            // If the URL cannot be resolved to a local one, the unresolved install URL is used in
            // the message instead.
            url = Platform.resolve(url);
        } catch (IOException e) {
        }
        licenseErrorMessage = message + "\n"
            + "A valid license file needs to be copied to the plugin directory:\n"
            + url;
        showPendingLicenseError();
    }

    public static boolean isLicenseValid() {
        // Both conditions must hold: no error recorded and the feature check passes.
        return !licenseInvalid && CloverStartup.isFeatureLicensed(1L);
    }

    /**
     * Shows the recorded license error, if there is one.
     */
    public static void showPendingLicenseError() {
        if (!isLicenseValid()) {
            showMessage(licenseErrorTitle, licenseErrorMessage);
        }
    }

    private static void showMessage(final String title, final String message) {
        // Wrap inside a asyncExec to force running inside the UI thread.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                MessageDialog.openInformation(
                    null,
                    title,
                    message);
            }
        });
    }

    /**
     * Synchronized so that concurrent first calls create only one CloverWorkingSet.
     */
    public synchronized CloverWorkingSet getWorkingSets() {
        if (workingSets == null) {
            workingSets = new CloverWorkingSet(getWorkbench().getWorkingSetManager());
        }
        return workingSets;
    }

    public void toggleCoverage() {
        final CloverPreferences prefs = new CloverPreferences(getInstance().getPreferenceStore());
        // Flips the stored flag and saves it, then notifies each project from a snapshot, so
        // listeners run without holding the projects lock.
        prefs.setShowCoverageData(!prefs.getShowCoverageData());
        savePluginPreferences();
        for (Iterator i = getProjects().iterator(); i.hasNext();) {
            final CloverProject project = (CloverProject) i.next();
            project.notifyListeners();
        }
    }

    public boolean isCoverageEnabled() {
        return new CloverPreferences(getInstance().getPreferenceStore()).getShowCoverageData();
    }

    /**
     * Returns a snapshot of all known CloverProject instances.
     */
    public Collection getProjects() {
        synchronized (projects) {
            // The copy is made under the lock; callers iterate it freely, and projects added
            // afterwards are not in it.
            return new ArrayList(projects.values());
        }
    }

    protected void initializeImageRegistry(ImageRegistry registry) {
        // These keys are how images are looked up in the registry.
        registerImage(registry, "compile", "icons/clovercompile_sml.gif");
        registerImage(registry, "show", "icons/cloverview_sml.gif");
        registerImage(registry, "package_obj", "icons/package_obj.gif");
        registerImage(registry, "scrub", "icons/scrubdata.gif");
        registerImage(registry, "cloverproject_ovr", "icons/cloverproject_ovr.gif");
        registerImage(registry, "logo", "icons/logo.gif");
    }

    private void registerImage(ImageRegistry registry, String imageKey, String imageLocation) {
        try {
            registry.put(imageKey, ImageDescriptor.createFromURL(new URL(
                getDescriptor().getInstallURL(), imageLocation)));
        } catch (MalformedURLException e) {
            // A bad location is logged and that key is simply left unregistered.
            logError("Could not find image", e);
        }
    }


    /** only used by library stuff */
    private IPath getPluginDirectory() throws CoreException {
        try {
            final URL url = Platform.resolve(getDescriptor().getInstallURL());
            final String file = "file";
            // Example: "file:/opt/eclipse/plugins/x/" has its first five characters ("file" plus
            // the colon) removed, giving "/opt/eclipse/plugins/x/". Other protocols return null,
            // so no class path variable is set.
            if (url.getProtocol().equalsIgnoreCase(file)) {
                String path = url.toExternalForm();
                return new Path(path.substring(file.length() + 1));
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, getPluginId(), 0,
                "Could not determine plugin directory",
                e));
        }
    }

    public String getPluginId() {
        return getDescriptor().getUniqueIdentifier();
    }

    /*
    * Static methods
    */

    /**
     * Returns the singleton instance of the Plugin.
     */
    public static CloverPlugin getInstance() {
        return instance;
    }

    public static IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     * Retrieves the CloverProject instance for a project. Creates it if it is not
     * there already.
     *
     */
    public static CloverProject getProjectData(IProject project) {
        final Map projects = CloverPlugin.getInstance().projects;
        // Lock order here is the projects map first, then the plugin monitor inside
        // scheduleRefresh.
        synchronized (projects) {
            CloverProject projectData;
            projectData = (CloverProject) projects.get(project);
            if (projectData == null) {
                final CloverProject spd = new CloverProject(project);
                projects.put(project, spd);
                projectData = spd;
            }
            // This runs on every call, even when the project already exists; scheduleRefresh
            // returns early when the settings are unchanged.
            getInstance().rescheduleRefresh();
            return projectData;
        }
    }

    private void rescheduleRefresh() {
        CloverPreferences prefs = new CloverPreferences(getPreferenceStore());
        scheduleRefresh(prefs.getAutoRefresh(), prefs.getAutoRefreshFreq());
    }

    /**
     * With an invalid license nothing happens. If a task exists and auto refresh is now off, the
     * task is cancelled; if the frequency changed, it is cancelled and recreated; if nothing
     * changed, the method returns. Example: for freq 10, the first run comes after 5000 ms, then
     * one every 10000 ms.
     */
    private synchronized void scheduleRefresh(boolean autoRefresh, long freq) {
        if (!isLicenseValid()) {
            return;
        }
        if (refreshTimer == null) {
            refreshTimer = new Timer(true);
        }
        if (refreshTask != null) {
            if (!autoRefresh) {
                cancelRefresh();
            } else if (freq != refreshTask.getPeriod()) {
                cancelRefresh();
            } else {
                return; // do nothing
            }
        }
        if (autoRefresh) {
            // freq is in seconds, and Timer needs milliseconds.
            long interval = freq * 1000L;
            long initDelay = 5 * 1000L; // start polling after 5 seconds from now
            refreshTask = new RefreshTask(freq);
            refreshTimer.schedule(refreshTask, initDelay, interval);
        }
    }

    private synchronized void cancelRefresh() {
        if (refreshTask != null) {
            // Only the task is cancelled; the shared timer keeps running for the next schedule.
            refreshTask.cancel();
            refreshTask = null;
        }
    }


    public static void logStatus(IStatus status) {
        // Requires the constructor to have set the instance.
        CloverPlugin.getInstance().getLog().log(status);
    }

    public static void logError(String message, Throwable exception) {
        logMessage(Status.ERROR, message, exception);
    }

    public static void logMessage(int level, String message, Throwable exception) {
        logStatus(new Status(level, CloverPlugin.pluginId, 0, message, exception));
    }

    public static void resumeRefresh() {
        // A static flag shared by all RefreshTask instances, checked at the start of each run.
        RefreshTask.suspended = false;
    }

    public static void suspendRefresh() {
        RefreshTask.suspended = true;
    }

    /**
     * Helper to run an operation
     */
    public static void runOperation(boolean fork, boolean cancelable, WorkspaceModifyOperation op) {
        IRunnableContext ctx = CloverPlugin.getInstance().getWorkbench().getActiveWorkbenchWindow();
        // getActiveWorkbenchWindow is null when there is no active window or when called off the
        // UI thread; a modeless progress dialog is used then.
        if (ctx == null) {
            CloverPlugin.logMessage(Status.INFO,
                "NOTE: could not get active workbench window, creating modless dialog",
                null);
            ctx = new ProgressMonitorDialog(null);
        }
        try {
            ctx.run(fork, cancelable, op);
        } catch (Exception e) {
            logError("problem running updater", e);
        }
    }

}
