/*
 * Check-box action that flips the plugin's working-set mode preference, saves the plugin
 * preferences and reruns the view's project task. Each call builds a fresh preferences wrapper
 * over the plugin's shared preference store.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;

public class ToggleWorkingSetAction extends CloverProgressAction
{
    private final CloverView view;

    public ToggleWorkingSetAction(CloverView view)
    {
        super(view.getSite(), IAction.AS_CHECK_BOX);
        this.view = view;

        setText("Use Clover WorkingSet");
        setToolTipText("Use the Clover WorkingSet to include/exclude " +
                "files from instrumentation (useful for large projects");
        // At construction the check mark matches the stored preference.
        setChecked(new com.evbevex.clover.eclipse.CloverPreferences(CloverPlugin.getInstance().getPreferenceStore()).getWorkingSetMode());
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        com.evbevex.clover.eclipse.CloverPreferences prefs = new com.evbevex.clover.eclipse.CloverPreferences(CloverPlugin.getInstance().getPreferenceStore());
        // The mode is read and written back inverted, then savePluginPreferences persists the
        // change.
        prefs.setWorkingSetMode(!prefs.getWorkingSetMode());
        CloverPlugin.getInstance().savePluginPreferences();
        // The check mark is reread from the preference rather than flipped locally, so the two
        // stay in step.
        setChecked(prefs.getWorkingSetMode());

        view.runProjectTask(monitor, getStatusCollector());
    }
}
